/*
 * Launches the system camera to write a photo to a given path and reports the outcome through a
 * callback. takePicture prepares the file, stores the callback and starts the capture under
 * Code.CAMERA. The hosting MainActivity must forward its onActivityResult so that the stored
 * callback fires. A second call before the result arrives replaces the stored callback.
 */
package com.lannono.kiyicloud.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.lannono.kiyicloud.MainActivity;

import java.io.File;

public class Camera {

    MainActivity mainActivity;
    String tmpImagePath;
    TheCallback callback;

    public Camera(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void takePicture(String imagePath,TheCallback callback) {
        File imageFile = new File(imagePath);
        if(!imageFile.getParentFile().exists()) {
            imageFile.getParentFile().mkdirs();
        }
        //如果文件存在 先删除
        if(imageFile.exists()) {
            imageFile.delete();
        }

        this.callback = callback;

        Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        tmpImagePath = imageFile.getAbsolutePath();
        // The camera app writes through a content URI, and getUriForFile throws unless this
        // authority matches a declared FileProvider.
        takeIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(mainActivity,"com.shiyibiji.fileprovider1", imageFile));
        mainActivity.startActivityForResult(takeIntent, Code.CAMERA);
    }

    /**
     * callback gets null on success, "CANCELED" for RESULT_CANCELED, otherwise "Error:" plus
     * the code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results for other request codes belong to other helpers and are ignored.
        if (requestCode != Code.CAMERA) return;

        if (resultCode == Activity.RESULT_CANCELED){
            callback.done("CANCELED");
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            callback.done("Error:" + resultCode);
        } else {
            callback.done(null);
        }
    }
}
