/*
 * Carries the status code, body bytes, id and callback from HttpTask's background work to its
 * completion step.
 */
package com.galreto.httpHelper;

public class HttpResponse {

    /**
     * HttpTask treats only 200 as success; any other value leads to OnFail.
     */
    private int responseCode;
    private byte[] response;

    private HttpRequest.RequestCallback callback;
    private  int id;

    /**
     * Left with code 0 and a null body when HttpTask fails before reading a status, which the
     * completion step treats as a failure.
     */
    public HttpResponse(){}

    public HttpResponse(int responseCode, byte[] response, HttpRequest.RequestCallback callback, int id) {
        this.responseCode = responseCode;
        this.response = response;
        this.callback = callback;
        this.id = id;
    }

    public HttpRequest.RequestCallback getCallback() {
        return callback;
    }

    public int getId() {
        return id;
    }

    public byte[] getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setCallback(HttpRequest.RequestCallback callback) {
        this.callback = callback;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
