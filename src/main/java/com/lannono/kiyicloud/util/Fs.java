/*
 * File helpers for the bridge: deleting a file, resolving the one supported named path, listing a
 * folder on external storage as JSON, creating cache folders and copying demo images out of the
 * app's assets. getPath resolves "sybj" through App.shared, while listSDCardDir and the demo image
 * methods build the folder from the external storage root. Failures are signalled with
 * RuntimeException messages that Executor forwards to the page.
 */
package com.lannono.kiyicloud.util;

import android.os.Environment;

import com.lannono.kiyicloud.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fs {
    /**
     * The existence check separates "not found" from a failed delete; File.delete also returns
     * false for a non-empty directory, which lands in the second error.
     */
    public static void deleteFile(String path) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            throw new RuntimeException("要删除的文件不存在:" + path);
        }
        if (!file.delete()) {
            throw new RuntimeException("文件删除失败:" + path);
        }
    }

    public static String getPath(String name) {
        // Only "sybj" is accepted; any other name throws instead of returning a path.
        if (!name.equals("sybj")) {
            throw new RuntimeException("暂时不支持的路径：" + name);
        }
        return App.shared.getExternalSybjDirFile().getAbsolutePath();
    }

    public static JSONArray listSybjDir() throws Exception {
        return listSDCardDir("sybj");
    }

    public static File getCacheFolderWithAutoCreate(String name) throws Exception {
        File folder = new File(App.shared.getCacheDir(), name);
        createFolderIfNotExist(folder.getAbsolutePath());
        return folder;
    }

    /**
     * Tries mkdirs, then mkdir, then creating just the parent and retrying mkdir; it throws only
     * if the folder still does not exist, so a folder created meanwhile by someone else counts as
     * success.
     */
    public static void createFolderIfNotExist(String absolutePath) throws Exception {
        File file = new File(absolutePath);
        if (file.exists()) {
            return;
        }
        if (file.mkdirs()) {
            return;
        }
        if (file.mkdir()) {
            return;
        }
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdir();
        }
        if (file.mkdir()) {
            return;
        }
        if (!file.exists()) {
            throw new RuntimeException("文件夹创建失败3th:" + absolutePath);
        }
    }


    public static JSONArray listSDCardDir(String dir) throws Exception {
        File parentDir = new File(Environment.getExternalStorageDirectory(), dir);
        // listFiles returns null when the folder is missing or not a directory, which yields an
        // empty array rather than an error; the listing is not recursive.
        File[] files = parentDir.listFiles();
        JSONArray jsonArray = new JSONArray();
        if (files == null) {
            return jsonArray;
        }
        for (File file : files) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", file.getName());
            jsonObject.put("key", file.getName());
            // size_kb divides by 1000, not 1024, e.g. 2500 bytes gives 2.5.
            jsonObject.put("size_kb", file.length() / 1000.0);
            jsonObject.put("size", file.length());
            jsonObject.put("path", file.getAbsolutePath());
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    public static void createDemoImage() {
        File dir = new File(Environment.getExternalStorageDirectory(), "sybj");
        Assert.equal(dir.exists(), true);
        for (int i = 0; i < 5; ++i) {
            // Names follow yyMMdd_HHmmss followed by the loop index 0 to 4 and ".jpg", so the five
            // copies made within the same second stay distinct.
            String filename = new SimpleDateFormat("yyMMdd_HHmmss").format(new Date()) + String.valueOf(i) + ".jpg";
            File outputFile = new File(dir, filename);
            try {
                copyFileUsingStream(App.shared.getAssets().open("停泊/demo.jpg"), outputFile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static String createDemoImageV2() {
        File dir = new File(Environment.getExternalStorageDirectory(), "sybj");
        Assert.equal(dir.exists(), true);
        // Without an index, two calls in the same second write the same file, and the second copy
        // overwrites the first.
        String filename = new SimpleDateFormat("yyMMdd_HHmmss").format(new Date()) + ".jpg";
        File outputFile = new File(dir, filename);
        try {
            copyFileUsingStream(App.shared.getAssets().open("demo.jpg"), outputFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return filename;
    }

    /**
     * Takes ownership of the input stream: both it and the output are closed even when the copy
     * fails, and the copy stops once read returns zero or less.
     */
    public static void copyFileUsingStream(InputStream is, File dest) throws IOException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            is.close();
            if (os != null) {
                os.close();
            }
        }
    }
}
