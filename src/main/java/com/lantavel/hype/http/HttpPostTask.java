/*
 * Sends the stored body as an HTTP POST to the stored URL on an AsyncTask background thread and
 * turns the reply into an HttpResponse. Headers come from the inherited list as string pairs, and
 * the whole reply body is read into memory. Any exception along the way makes the task return null
 * instead of a response.
 */
package com.lantavel.hype.http;

import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public final class HttpPostTask extends HttpTask {

    // Constructor
    public HttpPostTask(URL url, List headers, byte[] body) {
        super(url, headers, body);
    }

    // Posts a request
    private HttpResponse sendPost() {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // Initiates the HTTP connection
            connection = (HttpURLConnection) getUrl().openConnection();

            // Set up the HTTP POST content
            connection.setFixedLengthStreamingMode(getBody().length);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // Both limits are in milliseconds, so connecting and each read may take 10 * 1000 = 10
            // seconds before a timeout exception ends the request with null.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);

            // Set up the HTTP headers
            if (getHeaders() != null) {
                for (Object entry : getHeaders()) {
                    // Each list element must be a Pair of strings; any other element type fails
                    // this cast, and the catch below turns that into a null result.
                    @SuppressWarnings("unchecked")
                    Pair<String, String> header = (Pair<String, String>)entry;
                    connection.setRequestProperty(header.first, header.second);
                }
            }

            // Connects and sends the request
            connection.connect();
            OutputStream stream = connection.getOutputStream();
            stream.write(getBody());

            // Creates a response
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();

            // Retrieves the HTTP response
            int status = connection.getResponseCode();
            // Only 2xx codes read the normal input stream; every other code, such as 404, reads
            // the body from the error stream instead.
            if (status >= 200 && status <= 299) {
                in = new BufferedInputStream(connection.getInputStream());
            } else {
                in = new BufferedInputStream(connection.getErrorStream());
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int b = 0;
            // The loop reads one byte at a time until read returns -1 at end of stream.
            while ((b = in.read()) >= 0) {
                buffer.write(b);
            }

            // Creates the response object
            return new HttpResponse(responseCode, responseMessage, buffer.toByteArray());
        } catch (Exception e) {
            // Timeouts, IO errors and bad headers all end here, so callers must treat a null
            // result as a failed request.
            return null;
        } finally {
            // Closes the response stream and the connection, on failure too
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
            if (connection != null) connection.disconnect();
        }
    }

    // Overrides AsyncTask
    @Override
    protected final Object doInBackground(Object[] params) {
        // The params are ignored, because the URL, headers and body all come from the constructor.
        return sendPost();
    }

}
