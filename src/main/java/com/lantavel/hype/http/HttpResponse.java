/*
 * Holds the outcome of one HTTP request: its status code, status message and raw body bytes. The
 * constructor is package-private, and the getters return the stored values as they are, including
 * the body array itself.
 */
package com.lantavel.hype.http;

public class HttpResponse {

    // Private state
    private int statusCode;
    private String statusCodeMsg;
    private byte[] responseBody;

    // Constructor
    HttpResponse(int statusCode, String statusCodeMsg, byte[] responseBody) {
        this.statusCode = statusCode;
        this.statusCodeMsg = statusCodeMsg;
        this.responseBody = responseBody;
    }

    // Public interface
    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusCodeMsg() {
        return statusCodeMsg;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

}
