/*
 * Extends Driver with access to its Browser and Advertiser parts.
 */
package com.lantavel.hype.drivers;

public interface DriverComponents extends Driver {
    Browser getBrowser();
    Advertiser getAdvertiser();
}
