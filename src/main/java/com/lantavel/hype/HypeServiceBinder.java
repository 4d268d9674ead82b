/*
 * HypeServiceConnection casts the received IBinder to this type and reads service directly.
 */
package com.lantavel.hype;

import android.os.Binder;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class HypeServiceBinder extends Binder
{
    final HypeService service;

    public HypeServiceBinder(HypeService service)
    {
        this.service = service;
    }
}
