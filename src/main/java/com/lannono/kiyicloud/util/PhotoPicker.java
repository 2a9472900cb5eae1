/*
 * Chains three helpers through TheCallback. The camera or the gallery writes the source image to
 * orig.jpg in the crop cache folder, and every call uses that same file. The cropper then turns it
 * into save_path. A resize follows only when both max sizes are positive. MainActivity forwards
 * every activity result to all three helpers.
 */
package com.lannono.kiyicloud.util;

import android.content.Intent;

import com.lannono.kiyicloud.MainActivity;

import java.io.File;

/**
 * Takes a photo (Camera) or picks one (Gallery), crops it (Cropper) into save_path, then fits it to the
 * max size when one is given.
 */
public class PhotoPicker {
    Camera camera;
    Gallery gallery;
    Cropper cropper;

    public PhotoPicker(MainActivity mainActivity) {
        camera = new Camera(mainActivity);
        gallery = new Gallery(mainActivity);
        cropper = new Cropper(mainActivity);
    }

    /**
     * callback.done gets null on success, else the error of the step that failed.
     */
    public void takePicture(boolean is_camera, int ratio_x, int ratio_y, int max_height, int max_width, String save_path, TheCallback callback) {
        String origPath;
        try {
            // If the cache folder cannot be had, the call ends here with an Error: message, before
            // any camera or gallery is started.
            origPath = new File(Fs.getCacheFolderWithAutoCreate("crop"), "orig.jpg").getAbsolutePath();
        } catch (Exception e) {
            callback.done("Error:" + e.getMessage());
            return;
        }
        // Runs after the source step; a non-null message, such as CANCELED for a cancelled camera,
        // skips the crop and goes straight to the caller.
        TheCallback crop = (String errorMessage) -> {
            if (errorMessage != null) {
                callback.done(errorMessage);
                return;
            }
            cropper.crop(origPath, ratio_x, ratio_y, save_path, (String cropError) -> {
                // A zero or negative size on either axis skips the resize; for example, a gallery
                // call without ratio or max sizes keeps a 400x300 photo at 400x300.
                if (cropError == null && max_width > 0 && max_height > 0) {
                    try {
                        ImageUtil.resizeImageInPlace(save_path, max_width, max_height);
                    } catch (Exception e) {
                        // A failed resize replaces the null success value, so the caller sees it
                        // in the same way as a crop error.
                        cropError = "Error:" + e.getMessage();
                    }
                }
                callback.done(cropError);
            });
        };
        if (is_camera) {
            camera.takePicture(origPath, crop);
        } else {
            gallery.selectImage(origPath, crop);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        camera.onActivityResult(requestCode, resultCode, data);
        gallery.onActivityResult(requestCode, resultCode, data);
        cropper.onActivityResult(requestCode, resultCode, data);
    }
}
