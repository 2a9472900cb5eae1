/*
 * Runs takePicture, takeCover and takeAvatar through the bridge against a green JPEG written fresh
 * to the files folder before each test. The saved images are measured by decoding only their
 * bounds. A cancelled camera and a source that is no image are played as well, to check the error
 * answers and that nothing gets saved.
 */
package com.lannono.kiyicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The camera and the gallery are played by Launcher.answerStarted with a 400x300 photo.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    File savePath;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots per authority for the process; each test has another cache folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (OutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Launcher.image = photo.toPath();
        savePath = new File(activity.getFilesDir(), "picture.jpg");
    }

    @After
    public void tearDown() {
        // Launcher.image is static, so it is cleared here to keep the next test from getting this
        // file.
        Launcher.image = null;
        controller.pause().stop().destroy();
    }

    JSONObject call(String function, Object params) throws Exception {
        return Launcher.call(activity, function, params);
    }

    static BitmapFactory.Options size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    @Test
    public void cameraPhotoIsCroppedToTheRatioAndFitted() throws Exception {
        // A 1:1 crop of 400x300 is at most 300x300, and the 100x100 limit then shrinks it, so the
        // saved picture is square and narrower than 300.
        JSONObject answer = call("takePicture", new JSONObject().put("is_camera", true).put("ratio_x", 1).put("ratio_y", 1)
                .put("max_height", 100).put("max_width", 100).put("save_path", savePath.getPath()));
        assertFalse(answer.toString(), answer.has("error"));
        BitmapFactory.Options saved = size(savePath.getPath());
        assertEquals(saved.outWidth, saved.outHeight);
        assertTrue(saved.outWidth < 300);
    }

    @Test
    public void galleryPhotoWithoutRatioKeepsTheWholeImage() throws Exception {
        // With no ratio and no max sizes, the picked image is kept whole at 400x300.
        JSONObject answer = call("takePicture", new JSONObject().put("is_camera", false).put("save_path", savePath.getPath()));
        assertFalse(answer.toString(), answer.has("error"));
        assertEquals(400, size(savePath.getPath()).outWidth);
        assertEquals(300, size(savePath.getPath()).outHeight);

        // a provider that streams the picked image rather than handing out a file
        assertTrue(savePath.delete());
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.fromFile(Launcher.image.toFile()),
                new ByteArrayInputStream(Files.readAllBytes(Launcher.image)));
        answer = call("takePicture", new JSONObject().put("is_camera", false).put("save_path", savePath.getPath()));
        assertFalse(answer.toString(), answer.has("error"));
        assertEquals(400, size(savePath.getPath()).outWidth);
    }

    @Test
    public void cancelledCameraAnswersCanceled() throws Exception {
        Launcher.image = null;
        // With no image, the played camera cancels and the error is CANCELED; without is_camera
        // the gallery path runs and, with nothing to pick, also answers an error.
        assertEquals("CANCELED", call("takePicture", new JSONObject().put("is_camera", true).put("save_path", savePath.getPath())).getString("error"));
        assertTrue(call("takePicture", new JSONObject().put("save_path", savePath.getPath())).has("error"));
    }

    @Test
    public void coverIs20To27AndAvatarSquare() throws Exception {
        // Both commands answer the saved path in data; the cover keeps 20:27 to within 0.01 and is
        // at most 300 high, and the avatar is square.
        BitmapFactory.Options cover = size(call("takeCover", null).getString("data"));
        assertEquals(20.0 / 27, (double) cover.outWidth / cover.outHeight, 0.01);
        assertTrue(cover.outHeight <= 300);
        BitmapFactory.Options avatar = size(call("takeAvatar", null).getString("data"));
        assertEquals(avatar.outWidth, avatar.outHeight);
    }

    @Test
    public void cropOfAFileThatIsNoImageFails() throws Exception {
        File text = new File(activity.getFilesDir(), "note.txt");
        Files.write(text.toPath(), "no image".getBytes());
        // A text file given as the picked image makes the crop fail: the cover's error starts with
        // the cropper's load message, and takePicture leaves save_path absent.
        Launcher.image = text.toPath();
        assertTrue(call("takeCover", null).getString("error").startsWith("Failed to load image"));
        assertTrue(call("takePicture", new JSONObject().put("is_camera", false).put("save_path", savePath.getPath())).has("error"));
        assertFalse(savePath.exists());
    }
}
