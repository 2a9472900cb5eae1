/*
 * Crops a picked image to a fixed aspect ratio with the crop library, shrinks the cropped file in
 * place and reports its path. takeCover and takeAvatar set the target size and ratio, store the
 * callback and start the crop under Code.REQ_COVER. The host activity must forward
 * onActivityResult to this class. Cancellation and failures go to error, and success goes to done.
 */
package com.lannono.kiyicloud.util;

import android.app.Activity;
import android.content.Intent;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

public class Cover {

    /**
     * done receives the path of the resized file; error receives "CANCELED" or a message.
     */
    interface Callback{
        public void done(String coverPath);
        public void error(String errorMessage);
    }

    Callback callback;
    Activity activity;

    /**
     * 图片将按照这个大小变换
     */
    int width = 120;
    int height = 120;

    public Cover(Activity activity){
        this.activity = activity;
    }

    public void takeCover(Callback callback) {
        // 200x270 matches the 20:27 crop ratio, so the resize keeps the proportions.
        width = 200;
        height = 270;

        this.callback = callback;
        Intent intent = CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(20,27)
                .getIntent(activity);
        activity.startActivityForResult(intent, Code.REQ_COVER);
    }

    public void takeAvatar(Callback callback) {
        width = 120;
        height = 120;

        this.callback = callback;
        Intent intent = CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1,1)
                .getIntent(activity);
        activity.startActivityForResult(intent, Code.REQ_COVER);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode != Code.REQ_COVER) return;

        if (resultCode == Activity.RESULT_CANCELED){
            callback.error("CANCELED");
            return;
        }

        // The result is parsed before the error check because the error case reads its exception
        // from it.
        CropImage.ActivityResult result = CropImage.getActivityResult(data);
        if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Exception error =  result.getError();
            callback.error( error.getMessage());
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            callback.error("裁剪RESULT_CODE:"+resultCode);
            return;
        }

        // The resize overwrites this file, so done receives the same path that the crop produced.
        String imagePath = result.getUri().getPath();
        try {
            ImageUtil.resizeImageInPlace(imagePath,width,height);
        } catch (Exception e) {
            e.printStackTrace();
            callback.error("图片处理失败:"+e.getMessage());
            return;
        }
        callback.done(imagePath);
    }
}
