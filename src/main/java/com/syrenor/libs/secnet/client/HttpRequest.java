/*
 * Builds one HTTP request and sends it with HttpURLConnection. An I/O error never throws: it gives
 * a response with status -1.
 */
package com.syrenor.libs.secnet.client;

import android.content.Context;
import android.util.Base64;

import com.syrenor.libs.core.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The with* methods fill these fields in any order, and only post reads them. A null content type
 * or authorization sends no such header, and a null body sends zero bytes.
 */
public class HttpRequest {

    private String url;
    private String contentType;
    private String body;
    private String authorization;

    private HttpRequest() {

    }

    public static HttpRequest create(Context context) {
        return new HttpRequest();
    }

    public HttpRequest withUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest withContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * The JSON text is taken at once, so later changes to the object are not sent; a null body
     * throws NullPointerException here.
     */
    public HttpRequest withBody(JSONObject body) {
        this.body = body.toString();
        return this;
    }

    /**
     * The header value is built up front. For user "a" and pass "b", the UTF-8 bytes of "a:b" are
     * Base64-encoded without line breaks, which gives "Basic YTpi".
     */
    public HttpRequest withBasicAuth(String user, String pass) {
        byte[] credentials = (user + ":" + pass).getBytes(StandardCharsets.UTF_8);
        this.authorization = "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
        return this;
    }

    public HttpResponse post() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Waits at most 10 s to connect and 30 s for each read; a timeout is an IOException
            // and so ends in the -1 response.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("POST");
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            connection.setDoOutput(true);
            // try-with-resources closes the output stream, ending the upload before the status is
            // asked for.
            try (OutputStream out = connection.getOutputStream()) {
                out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream. getInputStream throws
            // IOException for them, which would turn a server answer into -1.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(status, read(in));
        } catch (IOException e) {
            Logger.warn(this, "Request to %s failed", url, e);
            return new HttpResponse(-1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null when there is no stream, since getErrorStream can give none. Otherwise it reads
     * to the end in 1 KB chunks and decodes the whole buffer as UTF-8 at once, so a multi-byte
     * character split across chunks stays intact.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = input.read(buffer)) >= 0; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
