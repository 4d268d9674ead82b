/*
 * Base for background HTTP requests on AsyncTask. It keeps the URL, raw header list and body bytes
 * given at construction and exposes them through final getters, while subclasses implement
 * doInBackground to send the request.
 */
package com.lantavel.hype.http;

import android.os.AsyncTask;

import java.net.URL;
import java.util.List;

public abstract class HttpTask extends AsyncTask {

    // Private state
    private URL url;
    private List headers;
    private byte[] body;

    // Constructor
    HttpTask(URL url, List headers, byte[] body) {
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    // Properties
    public final URL getUrl() {
        return url;
    }

    public final List getHeaders() {
        return headers;
    }

    public final byte[] getBody() {
        return body;
    }

}
