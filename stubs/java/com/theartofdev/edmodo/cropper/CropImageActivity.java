/*
 * Stand-in for the image cropper library's crop activity (not served by any registry), written for this
 * project: no touch editing; it crops the source to the largest centred area of the aspect ratio (the
 * whole image when none is set) and writes it as JPEG to the output Uri (a file in the cache when none).
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finishes with no screen for the user, unlike the library's activity, which waits for the user to
 * confirm the crop. A source in the intent is cropped at once. Without one, it asks
 * ACTION_GET_CONTENT for an image and crops what comes back, and a cancelled or empty pick ends
 * with RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) {
            crop(source);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            crop(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void crop(Uri source) {
        Intent result = new Intent();
        try {
            Bitmap bitmap;
            try (InputStream input = getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(input);
            }
            if (bitmap == null) {
                throw new IllegalArgumentException("Failed to load image: " + source);
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int ratioX = getIntent().getIntExtra(CropImage.EXTRA_RATIO_X, 0);
            int ratioY = getIntent().getIntExtra(CropImage.EXTRA_RATIO_Y, 0);
            if (ratioX > 0 && ratioY > 0) {
                if ((long) width * ratioY > (long) height * ratioX) {
                    width = height * ratioX / ratioY;
                } else {
                    height = width * ratioY / ratioX;
                }
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                    (bitmap.getHeight() - height) / 2, width, height);
            Uri output = getIntent().getParcelableExtra(CropImage.EXTRA_OUTPUT);
            if (output == null) {
                output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
            }
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            setResult(RESULT_OK, result.putExtra(CropImage.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result.putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }
}
