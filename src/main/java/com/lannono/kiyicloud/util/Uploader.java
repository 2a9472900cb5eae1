/*
 * Uploads one local file to an OSS bucket with temporary STS credentials and blocks until the
 * transfer ends. The SDK call is asynchronous, so its result and error are carried out of the
 * callback through one-element arrays and checked after the wait. The method returns normally only
 * if no error was recorded and the result reports HTTP 200.
 */
package com.lannono.kiyicloud.util;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.lannono.kiyicloud.App;

public class Uploader {
    /**
     * 同步执行
     */
    public static void upload_sync(String region, String access_key_id, String access_key_secret, String sessionToken, String bucket, String object_key, String local_file_path, boolean is_public_read) throws Exception {
        // java.lang is written out because this package's own System class hides it. The region
        // replaces hangzhou in the endpoint, so region beijing gives the oss-cn-beijing host, and
        // an oss.endpoint property without hangzhou keeps its own host.
        String endpoint = java.lang.System.getProperty("oss.endpoint", "https://oss-cn-hangzhou.aliyuncs.com").replace("hangzhou", region);

        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(access_key_id, access_key_secret, sessionToken);

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
        conf.setSocketTimeout(15 * 1000); // socket超时，15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次

        // 创建OSSClient实例
        OSS oss = new OSSClient(App.shared, endpoint, credentialProvider, conf);

        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucket, object_key, local_file_path);

        // 如果是公共读
        if (is_public_read) {
            // Sends the object ACL header so the stored object is public-read.
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setHeader("x-oss-object-acl", "public-read");
            put.setMetadata(metadata);
        }

        // Arrays are used because the anonymous callback can capture only effectively final
        // locals; each callback writes its own array.
        final PutObjectResult[] the_result = new PutObjectResult[1];
        final Exception[] exception = new Exception[1];

        // waitUntilFinished blocks the calling thread until the request completes, so the arrays
        // hold the outcome when they are read below.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // 记录 result
                the_result[0] = result;
            }

            // When both exceptions are present, the client exception, such as a network failure,
            // is kept.
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 记录 exception
                exception[0] = clientException != null ? clientException : serviceException;
            }
        }).waitUntilFinished();

        PutObjectResult result = the_result[0];

        if (exception[0] != null) {
            throw exception[0];
        }

        // Covers the case where neither callback stored anything, then requires status 200.
        Assert.notNull(result);

        Assert.equal(result.getStatusCode(), 200);
    }

    /**
     * Builds readable text from either exception. When both are given, the service exception's
     * code and raw message replace the client text; with neither, it returns the literal "null".
     */
    private static String getMsg(ClientException clientException, ServiceException serviceException) {
        String info = "null";

        // 请求异常
        if (clientException != null) {
            // 客户端异常，如网络异常等
            clientException.printStackTrace();
            info = "Request exception:" + clientException.getMessage() + "\n" + clientException.toString();
        }

        if (serviceException != null) {
            // 服务异常
            info = "Service exception:" + serviceException.getErrorCode() + "\n"
                    + serviceException.getRawMessage();
        }

        return info;
    }
}
