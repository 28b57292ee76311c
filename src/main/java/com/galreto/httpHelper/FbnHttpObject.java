/*
 * Keeps one shared object that collects headers and file paths through the static add calls, then
 * turns them into a GET or POST request run by HttpTask when GetJNI or PostJNI is called. Each
 * request takes the collections gathered so far and fresh ones are made afterwards, so headers and
 * files must be added just before the call they belong to. Results come back through a callback
 * that hands the body or the failure, with the caller's id, to the native Response and Fail
 * methods.
 */
package com.galreto.httpHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FbnHttpObject {

    private static FbnHttpObject ourInstance = new FbnHttpObject();

    private HashMap<String,String> headers;
    private ArrayList<String> files;

    public static FbnHttpObject getInstance() {
        return ourInstance;
    }

    private FbnHttpObject() {
        headers = new HashMap<String, String>();
        files = new ArrayList<String>();
    }

    public static void addHeader(String key, String value) {
        getInstance().headers.put(key,value);
    }

    public static void addFileName(String fileName){
        getInstance().files.add(fileName);
    }

    public static void GetJNI(int id, String path) {
        FbnHttpObject.getInstance().get(path, id);
    }

    public static void PostJNI(int id, String path, String data) {
        // The string is turned into bytes with the platform default charset.
        getInstance().post(path, data.getBytes(), id);
    }

    public void get(String path, int id) {
        HttpRequest req = new HttpRequest(HttpRequest.Method.GET, path);
        req.setHeaders(headers);
        req.setCallback(onResponseCallback());
        req.setFileNames(files);
        req.setId(id);

        HttpTask task = new HttpTask();
        task.execute(req);
        // New collections are created instead of clearing the old ones, since the queued request
        // still holds references to them and reads them on the background thread.
        headers = new HashMap<String, String>();
        files = new ArrayList<String>();
    }


    public void post(String path, byte[] data, int id) {

        HttpRequest request = new HttpRequest(HttpRequest.Method.POST, path);
        request.setHeaders(headers);
        request.setPostData(data);
        request.setFileNames(files);
        request.setCallback(onResponseCallback());
        request.setId(id);

        HttpTask task = new HttpTask();
        task.execute(request);

        headers = new HashMap<String, String>();
        files = new ArrayList<String>();

    }

    private HttpRequest.RequestCallback onResponseCallback(){
        return new HttpRequest.RequestCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                getInstance().Response(response.getResponse(),response.getId());
            }

            @Override
            public void OnFail(int id) {
                FbnHttpObject.this.Fail(id);
            }
        };
    }

    public  native void Fail(int id);

    public native void Response(byte[] bytes, int id);


    public interface ResponseCallback {
        void onResponse(int id);
        void onFail(int id);
    }

}
