/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.NanoHTTPD, which no registry serves.
 * Only the members the app calls, each handed on to the same server in nanohttpd 2.3.1
 * (package fi.iki.elonen).
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.Map;

import org.nanohttpd.protocols.http.response.Response;

public abstract class NanoHTTPD {

    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                // inside this class the simple names are nanohttpd 2.3.1's own nested types
                org.nanohttpd.protocols.http.response.Response response =
                        NanoHTTPD.this.serve(new org.nanohttpd.protocols.http.IHTTPSession() {
                    public String getUri() {
                        return session.getUri();
                    }

                    @SuppressWarnings("deprecation")
                    public Map<String, String> getParms() {
                        return session.getParms();
                    }

                    public void parseBody(Map<String, String> files) throws IOException {
                        try {
                            session.parseBody(files);
                        } catch (fi.iki.elonen.NanoHTTPD.ResponseException e) {
                            throw new IOException(e);
                        }
                    }

                    public String getRemoteIpAddress() {
                        return session.getRemoteIpAddress();
                    }
                });
                return response == null ? null : response.response;
            }
        };
    }

    public void start(int timeout, boolean daemon) throws IOException {
        server.start(timeout, daemon);
    }

    /** Stops the server, so that its port is free again. */
    public void closeAllConnections() {
        server.stop();
    }

    public abstract Response serve(IHTTPSession session);
}
