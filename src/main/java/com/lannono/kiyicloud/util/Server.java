/*
 * Runs a local HTTP server on the loopback address that serves image files, picking a handler by
 * URI prefix and reading all inputs from query parameters. Each handler is split into a wrapper
 * and a core. The wrapper pulls the parameters and reports failures. The core resolves a file on
 * disk, downloads it first when it is absent, then streams it back. Every name taken from a
 * request passes through fileInside, and the caller-supplied folder also passes through
 * relativeFolder, before any file is opened or written. Cached files are reused on later requests
 * with the same key, and nothing here expires or deletes them.
 */
package com.lannono.kiyicloud.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.lannono.kiyicloud.App;
import com.orhanobut.logger.Logger;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class Server extends NanoHTTPD {
    private final static int PORT = 8089;
    Context context;

    public Server(Context context) {
        super("127.0.0.1", PORT);
        this.context = context;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Only the path prefix selects a handler; the rest of the path is ignored and all
        // arguments come from query parameters. Any other path makes serve return null.
        String uri = session.getUri();

        if (uri.startsWith("/image_sybj_thumb/")) {
            return handleImageSybjThumb(session.getParameters());
        } else if (uri.startsWith("/image_sybj/")) {
            return handleImageSybj(session.getParameters());
        } else if (uri.startsWith("/image_cache_first/")) {
            return handleImageCacheFirst(session.getParameters());
        } else if (uri.startsWith("/onenote_image/")) {
            return handleOnenoteImage(session.getParameters());
        } else if (uri.startsWith("/evernote_image/")) {
            return handleEvernoteImage(session.getParameters());
        }

        return null;
    }

    private Response handleOnenoteImage(Map<String, List<String>> params) {
        String url = params.get("url").get(0);
        String access_token = params.get("access_token").get(0);
        String cache_key = params.get("cache_key").get(0);
        try {
            Assert.stringNotEmpty(url);
            Assert.stringNotEmpty(access_token);
            Assert.stringNotEmpty(cache_key);

            return handleOnenoteImage(url, access_token, cache_key);
        } catch (Exception e) {
            // Only exact timeout messages are dropped silently here, while the Evernote handler
            // matches substrings. Every other failure is printed and sent through SentryHandler,
            // and the request gets null.
            if ("timeout".equals(e.getMessage()) || "Read timed out".equals(e.getMessage())) {

            } else {
                e.printStackTrace();
                SentryHandler.sendMsgOrJustAlert("handleOnenoteImage:" + e.getMessage());
            }
        }

        return null;
    }

    private Response handleOnenoteImage(String url, String access_token, String cache_key) throws Exception {
        File external_cache_folder = Fs.getCacheFolderWithAutoCreate("onenote_image");
        // The cache key becomes the file name inside the onenote_image cache folder. A key such as
        // ../x resolves outside it, so fileInside throws before any download starts.
        File cache_file = fileInside(external_cache_folder, cache_key);

        // A download happens only on a cache miss, with the token passed to Downloader. Once the
        // file is saved, later requests with the same key skip the network.
        if (!cache_file.exists()) {
            Downloader.DownloadResult downloadResult = Downloader.downloadWithTokenHeader(url, access_token);
            Downloader.saveDownloadResult(downloadResult, cache_file);
        }

        // Rechecked because the save may leave no file; the caller then receives null rather than
        // an exception.
        if (!cache_file.exists()) {
            return null;
        }

        return imgfile2response(cache_file);
    }

    private Response handleEvernoteImage(Map<String, List<String>> params) {
        String url = params.get("url").get(0);
        String en_oauth_token = params.get("en_oauth_token").get(0);
        String cache_key = params.get("cache_key").get(0);
        try {
            Assert.stringNotEmpty(url);
            Assert.stringNotEmpty(en_oauth_token);
            Assert.stringNotEmpty(cache_key);

            return handleEvernoteImage(url, en_oauth_token, cache_key);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.v("error" + e);
            // String.valueOf turns a null message into "null", so the contains checks cannot
            // throw. Messages containing timeout or the SSL read error are logged but not
            // reported.
            if ((String.valueOf(e.getMessage()).contains("timeout")) || (String.valueOf(e.getMessage()).contains("Read error: ssl="))) {

            } else {
                SentryHandler.sendMsgOrJustAlert("handleEvernoteImage:" + e.getMessage());
            }
        }

        return null;
    }

    private Response handleEvernoteImage(String url, String en_oauth_token, String cache_key) throws Exception {
        File external_cache_folder = Fs.getCacheFolderWithAutoCreate("evernote_image");
        File cache_file = fileInside(external_cache_folder, cache_key);

        if (!cache_file.exists()) {
            // Same cache-then-download flow as the OneNote core, but fetched with
            // Downloader.postDownload and kept in the evernote_image folder.
            Downloader.DownloadResult downloadResult = Downloader.postDownload(url, en_oauth_token);
            Downloader.saveDownloadResult(downloadResult, cache_file);
        }

        if (!cache_file.exists()) {
            return null;
        }

        return imgfile2response(cache_file);
    }

    private Response handleImageSybjThumb(Map<String, List<String>> params) {
        String shortKey = params.get("short_key").get(0);
        int maxWidth = Integer.parseInt(params.get("max_width").get(0));
        int maxHeight = Integer.parseInt(params.get("max_height").get(0));

        try {
            Assert.stringNotEmpty(shortKey);

            return handleImageSybjThumbCore(shortKey, maxWidth, maxHeight);
        } catch (Exception e) {
            e.printStackTrace();

            SentryHandler.sendMsgOrJustAlert("handleImageSybjThumb error:" + e.getMessage());
        }

        return null;
    }

    private Response handleImageSybjThumbCore(String shortKey, int maxWidth, int maxHeight) throws Exception {
        // Thumbnails come only from the app's sybj folder. Nothing is downloaded or cached here,
        // and a missing file gives null.
        File external_sybj_dir = App.shared.getExternalSybjDirFile();

        File image_file = fileInside(external_sybj_dir, shortKey);
        if (!image_file.exists()) {
            return null;
        }

        // The source is scaled to fit within maxWidth by maxHeight and re-encoded as JPEG. The
        // response length is whatever the new stream reports as available.
        Bitmap bitmap = ImageUtil.resizeBitmap(image_file.getAbsolutePath(), maxWidth, maxHeight);
        InputStream input_stream = ImageUtil.bitmap2JPEGInputStream(bitmap);
        return newFixedLengthResponse(Response.Status.OK, "image/jpg", input_stream, input_stream.available());
    }

    private Response handleImageSybj(Map<String, List<String>> params) {
        String shortKey = params.get("short_key").get(0);
        String url = params.get("url").get(0);

        try {
            return handleImageSybjCore(shortKey, url);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures whose message names the bucket host are printed but not reported; all
            // others go to SentryHandler.
            if (String.valueOf(e.getMessage()).contains("Failed to connect to notes-bucket.example")) {

            } else {
                SentryHandler.sendMsgOrJustAlert("handleImageSybj error:" + e.getMessage());
            }
        }

        return null;
    }

    private Response handleImageSybjCore(String shortKey, String url) throws Exception {
        // Lookup order is the sybj folder, then the sybj_cache folder, then a download into the
        // cache. Downloads never write into the sybj folder, so files there are only read.
        File external_sybj_dir = App.shared.getExternalSybjDirFile();

        File image_file = fileInside(external_sybj_dir, shortKey);
        if (image_file.exists()) {
            return imgfile2response(image_file);
        }

        File external_cache_folder = Fs.getCacheFolderWithAutoCreate("sybj_cache");

        File image_cache_file = fileInside(external_cache_folder, shortKey);

        if (image_cache_file.exists()) {
            return imgfile2response(image_cache_file);
        }

        // Reached only when both folders miss; the URL is fetched without any token.
        Downloader.DownloadResult downloadResult = Downloader.downloadData(url);
        Downloader.saveDownloadResult(downloadResult, image_cache_file);

        if (!image_cache_file.exists()) {
            return null;
        }

        return imgfile2response(image_cache_file);
    }

    private Response handleImageCacheFirst(Map<String, List<String>> params) {
        String cacheKey = params.get("cache_key").get(0);
        String cacheFolder = params.get("cache_folder").get(0);
        String url = params.get("url").get(0);

        try {
            return handleImageCacheFirstCore(cacheKey, cacheFolder, url);
        } catch (Exception e) {
            e.printStackTrace();

            SentryHandler.sendMsgOrJustAlert("handleImageCacheFirst error:" + e.getMessage());
        }

        return null;
    }

    private Response handleImageCacheFirstCore(String cacheKey, String cacheFolder, String url) throws Exception {
        // The folder name comes from the request, so relativeFolder checks it before it is used
        // under the cache root. fileInside then confines the key to that folder.
        File external_cache_folder = Fs.getCacheFolderWithAutoCreate(relativeFolder(cacheFolder));

        File image_cache_file = fileInside(external_cache_folder, cacheKey);

        if (!image_cache_file.exists()) {
            Downloader.DownloadResult downloadResult = Downloader.downloadData(url);
            Downloader.saveDownloadResult(downloadResult, image_cache_file);
        }

        if (!image_cache_file.exists()) {
            return null;
        }

        return imgfile2response(image_cache_file);
    }

    /**
     * Resolves both paths canonically, which removes .. segments and follows links, then requires
     * the file to sit strictly below base. For base /c/img, the name ../x gives /c/x and throws.
     * The name . gives /c/img itself, which lacks the trailing separator and also throws.
     */
    private static File fileInside(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling such as /c/img2 cannot pass a prefix test
        // for /c/img.
        if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("path outside folder:" + name);
        }
        return file;
    }

    /**
     * Rejects absolute paths and any .. segment, splitting on either slash. For example, a/../b
     * and /abs throw, while photos/v2 is returned unchanged.
     */
    private static String relativeFolder(String folder) throws IOException {
        if (new File(folder).isAbsolute()) {
            throw new IOException("path outside folder:" + folder);
        }
        for (String part : folder.split("[/\\\\]")) {
            if (part.equals("..")) {
                throw new IOException("path outside folder:" + folder);
            }
        }
        return folder;
    }

    /**
     * Declares image/jpg for every file whatever its format. The length is taken from available()
     * on the freshly opened stream, and that open stream becomes the response body.
     */
    private static Response imgfile2response(File javaFile) throws Exception {
        if (!javaFile.exists()) {
            throw new RuntimeException("imgfile2response 文件不存在:" + javaFile.getAbsolutePath());
        }

        FileInputStream fileInputStream = new FileInputStream(javaFile);
        long fileLength = fileInputStream.available();

        // 返回文件
        return newFixedLengthResponse(Response.Status.OK, "image/jpg", fileInputStream, fileLength);
    }
}
