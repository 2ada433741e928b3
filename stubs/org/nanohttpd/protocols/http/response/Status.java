/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.response.Status, which no registry
 * serves: the statuses the app names, as nanohttpd 2.3.1 holds them.
 */
package org.nanohttpd.protocols.http.response;

public enum Status {
    OK(fi.iki.elonen.NanoHTTPD.Response.Status.OK),
    NOT_FOUND(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND);

    final fi.iki.elonen.NanoHTTPD.Response.Status status;

    Status(fi.iki.elonen.NanoHTTPD.Response.Status status) {
        this.status = status;
    }
}
