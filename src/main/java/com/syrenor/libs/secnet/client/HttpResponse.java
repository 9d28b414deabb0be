/*
 * The status code and body text of one HTTP exchange; the status is -1 when the request could not
 * be made, and the body is null then.
 */
package com.syrenor.libs.secnet.client;

public class HttpResponse {

    private final int statusCode;
    private final String body;

    HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
