/*
 * Lets the user pick an image and copies it to a chosen path. selectImage stores the target path
 * and callback, then starts a chooser with the Code.GALLERY request code. The activity must
 * forward its onActivityResult here afterwards, so selectImage has to come first. The callback
 * gets null on success, "CANCELED", or "Error:" followed by the exception message. Only one pick
 * can be pending, because a new call replaces the stored path and callback.
 */
package com.lannono.kiyicloud.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lannono.kiyicloud.MainActivity;

import java.io.File;

public class Gallery {
    MainActivity mainActivity;
    private String savePath;
    private TheCallback callback;

    public Gallery(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void selectImage(String savePath, TheCallback callback){
        this.savePath = savePath;
        this.callback = callback;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        this.mainActivity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), Code.GALLERY);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 只处理图库选择的结果
        if(requestCode != Code.GALLERY) {
            // Other request codes belong to other components and are ignored without calling the
            // callback.
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            this.callback.done("CANCELED");
            return;
        }
        try {
            handleGalleryResult(data);
        } catch (Exception e) {
            e.printStackTrace();
            this.callback.done("Error:" + e.getMessage());
            return;
        }
        this.callback.done(null);
    }

    //核心思想:file有权限，直接往file里面copy
    private void handleGalleryResult(Intent data) throws Exception {
        // Any old file at savePath is removed and an empty one created before the copy;
        // data.getData supplies the picked content Uri, read through the content resolver.
        File output = new File(savePath);
        if (!output.getParentFile().exists()) {
            output.getParentFile().mkdirs();
        }
        if (output.exists()) {
            output.delete();
        }
        Uri sourceUri = data.getData();
        if(!output.exists()){
            output.createNewFile();
        }
        Fs.copyFileUsingStream(mainActivity.getContentResolver().openInputStream(sourceUri), output);
    }
}
