/*
 * Runs the crop library on an existing image file, writes the crop to a chosen output file and
 * reports through a callback. The host activity must forward onActivityResult, and the result is
 * matched by the library's own request code. done receives null on success and a text for every
 * other outcome.
 */
package com.lannono.kiyicloud.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public class Cropper {

    Activity mainActivity;
    TheCallback callback;

    public Cropper(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * width > 0 requires height > 0 and locks the crop to width:height; width <= 0 leaves the crop free.
     */
    public void crop(String origImagePath,int width, int height,String resultImagePath,TheCallback callback){
        this.callback = callback;

        Uri origUri = Uri.fromFile(new File(origImagePath));
        Uri resultUri = Uri.fromFile(new File(resultImagePath));
        CropImage.ActivityBuilder activity = CropImage.activity(origUri).setOutputUri(resultUri)
                .setGuidelines(CropImageView.Guidelines.ON);
        // Example: 3,4 locks the crop to 3:4; 0 with any height crops freely; 3,0 fails the
        // assertion and throws.
        if(width>0) {
            Assert.assertTrue(height>0);
            activity = activity.setAspectRatio(width,height);
        }
        activity.start(mainActivity);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) return;

        if (resultCode == Activity.RESULT_CANCELED){
            callback.done("CANCELED");
            return;
        }
        // Any result other than OK or CANCELED is reported as "Error:" plus the code, for instance
        // "Error:5".
        if (resultCode != Activity.RESULT_OK) {
            callback.done("Error:" + resultCode);
            return;
        }
        CropImage.ActivityResult result = CropImage.getActivityResult(data);
        // A missing result yields a message instead of a null dereference.
        if(result==null){
            callback.done("未获得结果");
            return;
        }
        Exception error = result.getError();
        // The crop can report OK and still carry an exception, so the error field is checked
        // before reporting success.
        if (error != null) {
            callback.done(error.getMessage());
        } else {
            callback.done(null);
        }
    }

}
