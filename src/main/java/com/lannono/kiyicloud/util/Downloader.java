/*
 * Fetches HTTP responses into memory and writes them to files. downloadData uses a plain GET over
 * HttpURLConnection. postDownload and downloadWithTokenHeader build OkHttp requests, the first
 * posting an auth form field and the second sending an Authorization header, and both share
 * httpRequestToDownloadResult. Each returns a DownloadResult whose status is the HTTP code and
 * whose buffer is set only on success; saveDownloadResult writes the buffer only when status is
 * 200.
 */
package com.lannono.kiyicloud.util;

import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Downloader {

    public static class DownloadResult{
        public int status;
        public byte buffer[];
    }

    // 对网络请求后端以下载数据
    public static DownloadResult downloadData(String reqLink) throws Exception {
        URL url = new URL(reqLink);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        int status = connection.getResponseCode();
        DownloadResult result = new DownloadResult();
        result.status = status;
        // Any status other than 200 returns without reading the body, so for example 204 counts as
        // failure here while OkHttp's isSuccessful would accept it.
        if(status != 200) return result;

        int contentLength = connection.getContentLength();
        DataInputStream stream = new DataInputStream(connection.getInputStream());
        try {
            if (contentLength < 0) {
                // no Content-Length (e.g. chunked): read the body to its end
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] part = new byte[8192];
                for (int n; (n = stream.read(part)) > 0; ) body.write(part, 0, n);
                result.buffer = body.toByteArray();
            } else {
                // readFully blocks until exactly contentLength bytes arrive and throws
                // EOFException if the stream ends early.
                byte[] buffer = new byte[contentLength];
                stream.readFully(buffer);
                result.buffer = buffer;
            }
        } finally {
            stream.close();
        }

        return result;
    }

    public static void saveDownloadResult(DownloadResult result,File file) throws Exception {
        Logger.v("saveDownloadResult:"+result.status);
        // For any other status nothing is written and nothing is thrown, so the caller must check
        // status itself.
        if (result.status == 200) saveBuffer(result.buffer,file.getAbsolutePath());
    }

    public static DownloadResult postDownload(String fullURL,String auth) throws Exception {
        Request request=getPostDownloadRequest(fullURL,auth);
        return httpRequestToDownloadResult(request);
    }

    public static DownloadResult downloadWithTokenHeader(String fullURL,String token) throws Exception {
        Request request=getDownloadWithTokenHeaderRequest(fullURL,token);
        return httpRequestToDownloadResult(request);
    }

    private static DownloadResult httpRequestToDownloadResult(Request request) throws Exception {
        OkHttpClient okHttpClient = new OkHttpClient();
        Response response = okHttpClient.newCall(request).execute();
        DownloadResult result=new DownloadResult();
        result.status=response.code();
        // isSuccessful covers 200 to 299; a failed response is closed here because its body is
        // never read.
        if(!response.isSuccessful()) {
            response.close();
            return result;
        }
        // bytes() reads the whole body and closes it.
        result.buffer=response.body().bytes();

        return result;
    }

    private static Request getPostDownloadRequest(String fullURL,String auth) {
        FormBody requestBody = new FormBody.Builder().add("auth", auth).build();
        return new Request.Builder().url(fullURL).post(requestBody).build();
    }

    private static Request getDownloadWithTokenHeaderRequest(String fullURL,String token) {
        return new Request.Builder().url(fullURL).addHeader("Authorization", token).build();
    }

    public static void saveBuffer(byte[] buffer,String filename) throws Exception {
        // Parent folders are created first so that opening the output stream does not fail on a
        // missing directory.
        Fs.createFolderIfNotExist(new File(filename).getParentFile().getAbsolutePath());
        saveBufferCore(buffer,filename);
    }

    public static void saveBufferCore(byte[] buffer,String filename) throws Exception {
        // FileOutputStream truncates an existing file, and the close in finally releases it even
        // if the write throws.
        DataOutputStream os=new DataOutputStream(new FileOutputStream(filename));
        try {
            os.write(buffer);
            os.flush();
        } finally {
            os.close();
        }
    }

}
