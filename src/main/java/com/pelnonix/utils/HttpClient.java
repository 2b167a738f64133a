/*
 * Performs a blocking HTTP GET with a 5 s connect timeout and a 10 s read timeout, reads the whole
 * body into memory and decodes it as UTF-8.
 */
package com.pelnonix.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    /** HTTP GET; the body on 200, else null. IO errors go to the caller. */
    public static String Get(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(5 * 1000);
        con.setReadTimeout(10 * 1000);
        try {
            // Any status other than 200 gives null, and the body is not read.
            if (con.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream is = con.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                // read returns -1 at the end of the stream; with a non-empty buffer it blocks
                // rather than returning 0.
                while ((n = is.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            con.disconnect();
        }
    }
}
