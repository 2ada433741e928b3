/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.response.Response, which no registry
 * serves. Only the members the app calls, each handed on to a response of nanohttpd 2.3.1.
 */
package org.nanohttpd.protocols.http.response;

import java.io.InputStream;

public class Response {

    public final fi.iki.elonen.NanoHTTPD.Response response;

    private Response(fi.iki.elonen.NanoHTTPD.Response response) {
        this.response = response;
    }

    public static Response newFixedLengthResponse(String msg) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(msg));
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status.status, mimeType, data, totalBytes));
    }

    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }
}
