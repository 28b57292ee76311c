/*
 * Holds what HttpTask needs for one request: method, URL, headers, body bytes, file paths, an id
 * and the callback for the outcome. Setters store the given references as they are, without
 * copying.
 */
package com.galreto.httpHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HttpRequest {

    private String URL;
    private byte[] postData;
    private HashMap<String,String> headers;
    private Method method;
    private ArrayList<String> fileNames;
    /**
     * Stays -1 unless set through the constructor or setId; HttpTask hands it back to the
     * callback.
     */
    private int Id = -1;

    private RequestCallback callback;

    /**
     * Leaves headers, body, files and callback null. HttpTask calls isEmpty on the file list, so
     * setFileNames must run before execution.
     */
    public HttpRequest(Method method, String URL) {
        this.method = method;
        this.URL = URL;
    }

    /**
     * Leaves headers and callback null, so setCallback must still run before the request is
     * executed, because HttpTask calls the callback when it finishes.
     */
    public HttpRequest(Method method, String URL, byte[] postData, ArrayList<String> fileNames, int Id) {
        this.method = method;
        this.URL = URL;
        this.postData = postData;
        this.fileNames = fileNames;
        this.Id = Id;
    }

    public RequestCallback getCallback() {
        return callback;
    }

    public ArrayList<String> getFileNames() {
        return fileNames;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public int getId() {
        return Id;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * The enum name is sent as the request method, and HttpTask compares it with "POST" to decide
     * whether the connection allows a body.
     */
    public String getMethodString() {
        return method.toString();
    }

    public byte[] getPostData() {
        return postData;
    }

    public String getURL() {
        return URL;
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public void setFileNames(ArrayList<String> fileNames) {
        this.fileNames = fileNames;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public void setId(int Id) {
        this.Id = Id;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public enum Method {GET, POST, UPDATE, DELETE}

    public interface RequestCallback {
        void onResponse(HttpResponse response);
        void OnFail(int id);
    }

}
