/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.IHTTPSession, which no registry serves.
 * Only the members the app calls; NanoHTTPD hands each one on to a session of nanohttpd 2.3.1.
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.Map;

public interface IHTTPSession {

    String getUri();

    Map<String, String> getParms();

    /** Puts each posted file part's name and the path of the temp file holding its data in files. */
    void parseBody(Map<String, String> files) throws IOException;

    String getRemoteIpAddress();
}
