/*
 * Runs one HttpRequest on a background thread with HttpURLConnection and reports the outcome on
 * the main thread through the request's callback. doInBackground opens the connection, sets
 * timeouts and headers, writes either the raw body or a multipart body built from text pairs and
 * files, then reads the status and the response or error stream. onPostExecute sends a 200 to
 * onResponse and every other outcome, including any exception, to OnFail with the request id.
 */
package com.galreto.httpHelper;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpTask extends AsyncTask<HttpRequest, String, HttpResponse> {

    public HttpTask() {
        super();
    }

    /**
     * Reads until end of stream, 4096 bytes at a time. Closing the reader also closes inputStream.
     * An IOException is passed on, so a body cut short ends as a failure, not as a response.
     */
    private byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            int i = 0;
            byte[] b  = new byte[4096];
            while ((i = inputStream.read(b)) != -1) {
                bo.write(b, 0, i);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bo.toByteArray();
    }

    @Override
    protected HttpResponse doInBackground(HttpRequest... params) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        HttpURLConnection conn = null;
        // A default response carrying the callback and id is prepared first, so if anything below
        // throws, the code stays 0 and onPostExecute still reports the failure for the right id.
        HttpResponse response = new HttpResponse();

        HttpRequest data = params[0];

        int Id = data.getId();
        response.setCallback(data.getCallback());
        response.setId(Id);

        try {

            if (data != null) {
                if (data.getURL() == null) throw new Exception();
                if (data.getMethod() == null) throw new Exception();

                boolean havefile = false;
                List<String> files = data.getFileNames();
                // The file list must be non-null; any entry switches the body to multipart form
                // data.
                if (!files.isEmpty()) havefile = true;

                URL url = new URL(data.getURL());
                conn = (HttpURLConnection) url.openConnection();

                // Both waits are 10 seconds; a timeout throws and ends as a failure.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Only POST enables output, which the body writing below needs.
                if (data.getMethodString().equals("POST")) {
                    conn.setDoOutput(true);
                }

                if (data.getHeaders() != null) {
                    for (Map.Entry<String, String> entry : data.getHeaders().entrySet()) {
                        conn.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                conn.setRequestMethod(data.getMethodString());
                String twoHyphens = "--";
                // Each part starts with "--" plus this fixed boundary and a CRLF, and the body
                // ends with "--", the boundary and "--".
                String boundary = "__---------------";

                if (havefile) {
                    conn.addRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
                }

                // Nothing is written when the post data is null, so files are only sent alongside
                // a non-null body.
                if (data.getPostData() != null) {
                    if (havefile) {
                        // The body is read as "k=v&k=v". "a=1&b=2" gives text parts a and b; a value
                        // keeps any '=' after the first. A pair without '=' throws, so the whole
                        // request fails.
                        String[] text = new String(data.getPostData()).split("&");
                        for(String str : text) {
                            String[] splits = str.split("=", 2);
                            os.write(twoHyphens.getBytes());
                            os.write(boundary.getBytes());
                            os.write("\r\n".getBytes());
                            os.write(("Content-Disposition: form-data; name=\"" + splits[0] + "\"").getBytes());
                            os.write("\r\n".getBytes());
                            os.write(("Content-Type: text/plain").getBytes());
                            os.write("\r\n".getBytes());
                            os.write("\r\n".getBytes());
                            os.write(splits[1].getBytes());
                            os.write("\r\n".getBytes());
                        }

                        // The counter rises for every entry, even empty ones that are skipped, so
                        // field names follow list position: ["", "/sdcard/a.png"] gives
                        // attached_file_2 with filename a.png.
                        int fileNumber = 0;
                        for (String elm : files) {
                            fileNumber++;
                            if (!elm.isEmpty()) {

                                os.write(twoHyphens.getBytes());
                                os.write(boundary.getBytes());
                                os.write("\r\n".getBytes());

                                // With no '/' the index is -1, so the whole path is used as the
                                // filename.
                                int start = elm.lastIndexOf('/');
                                String fieldName = "attached_file_"+fileNumber;
                                String name = elm.substring(start+1);

                                os.write(("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + name + "\"").getBytes());
                                os.write("\r\n".getBytes());
                                os.write(("Content-Type: application/octet-stream").getBytes()); //may be doc or anything
                                os.write("\r\n".getBytes());
                                os.write(("Content-Transfer-Encoding: binary").getBytes());
                                os.write("\r\n".getBytes());
                                os.write("\r\n".getBytes());

                                File file = new File(elm);

                                // A missing or unreadable file throws here and fails the whole
                                // request.
                                FileInputStream fin = new FileInputStream(file);
                                byte[] buffer = new byte[1024];
                                int count = -1;

                                while( (count = fin.read(buffer)) != -1) {
                                    os.write(buffer, 0, count);
                                }
                                fin.close();
                                os.write("\r\n".getBytes());
                            }
                        }

                        os.write(twoHyphens.getBytes());
                        os.write(boundary.getBytes());
                        os.write(twoHyphens.getBytes());
                        // The length is taken after the closing boundary, so it covers the whole
                        // buffered multipart body.
                        String curSize= os.size()+"";
                        conn.addRequestProperty("Content-Length", curSize);
                    } else {
                        // Without files the post data is sent byte for byte.
                        os.write(data.getPostData());
                    }

                    // Errors while writing the body are only logged, so the request still goes on
                    // to read a status code.
                    try{
                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                        dos.write(os.toByteArray());
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                }

                // connect has no effect if getOutputStream already opened the connection; for
                // requests without a body it opens it here.
                conn.connect();

                int responseCode = conn.getResponseCode();

                byte[] resp;
                // Statuses other than 200, such as 201 or 204, are read from the error stream and
                // later reported through OnFail.
                if (responseCode == 200){ // Success
                    resp = readStream(conn.getInputStream());
                } else { //Fail
                    resp = readStream(conn.getErrorStream());
                }

                // Replaces the default response with the status and body read above.
                response = new HttpResponse(responseCode, resp, data.getCallback(), data.getId());
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnects on every path, including after an exception.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        super.onPostExecute(httpResponse);

        // Runs on the main thread; a failure callback receives only the id, not the body or
        // status.
        if(httpResponse.getResponseCode() == 200){
            httpResponse.getCallback().onResponse(httpResponse);
        }else {
            httpResponse.getCallback().OnFail(httpResponse.getId());
        }
    }
}
