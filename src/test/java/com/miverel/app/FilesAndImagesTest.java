/*
 * Drives AlarmPhoto and ImageSave through the page bridge, using a small PNG built in memory. The
 * alarm photo test walks one photo through save, lookup by ids, lookup by path, a list filtered by
 * device, and delete. A second photo for another device shows that the list filters by device. The
 * rejection test covers empty data, missing ids, ids that look like paths, and paths outside the
 * plugin's folder. The gallery tests read the last MediaStore insert that Robolectric's content
 * resolver recorded.
 */
package com.miverel.app;

import static com.miverel.app.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

/** AlarmPhoto and ImageSave as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndImagesTest {

    private static String pngDataUrl() {
        // A 4 by 4 solid bitmap compressed as lossless PNG is a valid image; NO_WRAP keeps the
        // Base64 on one line so it can sit inside a JSON string unescaped.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void alarmPhotoIsSavedFoundListedAndDeleted() throws Exception {
        Page page = Page.open(null);
        String photo = pngDataUrl();
        // alarmId is sent as a number here and as a string in the second save, and both saves must
        // succeed.
        JSONObject saved = data(page.call("AlarmPhoto", "saveAlarmPhoto",
            "{\"photoData\":\"" + photo + "\",\"alarmId\":42,\"deviceId\":\"pc7\",\"mimetype\":\"image/png\"}"));
        String fileName = saved.getString("fileName");
        // The name must start with alarmId and deviceId joined by underscores and end in the
        // extension for the given mimetype.
        assertTrue(fileName, fileName.startsWith("42_pc7_") && fileName.endsWith(".png"));
        File file = new File(saved.getString("filePath"));
        assertTrue(file.isFile());
        data(page.call("AlarmPhoto", "saveAlarmPhoto",
            "{\"photoData\":\"" + photo + "\",\"alarmId\":\"7\",\"deviceId\":\"pc8\"}"));

        String base64 = photo.substring(photo.indexOf(',') + 1);
        JSONObject byId = data(page.call("AlarmPhoto", "getAlarmPhoto", "{\"alarmId\":42,\"deviceId\":\"pc7\"}"));
        assertEquals(fileName, byId.getString("fileName"));
        // The answer may carry a data URL prefix and whitespace, so both are stripped before
        // comparing with the Base64 that was sent.
        assertEquals(base64, byId.getString("photoData").replaceAll("^data:[^,]*,|\\s", ""));
        JSONObject byPath = data(page.call("AlarmPhoto", "getAlarmPhoto", "{\"filePath\":\"" + file.getAbsolutePath() + "\"}"));
        // A lookup by absolute path reports the size of the file on disk.
        assertEquals(file.length(), byPath.getLong("fileSize"));

        JSONArray list = data(page.call("AlarmPhoto", "getAlarmPhotoList", "{\"deviceId\":\"pc7\"}")).getJSONArray("photos");
        // Only the pc7 photo is listed, not the pc8 one, and alarmId comes back as the string 42.
        assertEquals(1, list.length());
        assertEquals("42", list.getJSONObject(0).getString("alarmId"));
        assertEquals("pc7", list.getJSONObject(0).getString("deviceId"));

        assertTrue(data(page.call("AlarmPhoto", "deleteAlarmPhoto", "{\"fileName\":\"" + fileName + "\"}")).getBoolean("success"));
        assertFalse(file.exists());
        // After delete, the file is gone and a lookup by the same ids answers success false.
        assertFalse(page.call("AlarmPhoto", "getAlarmPhoto", "{\"alarmId\":42,\"deviceId\":\"pc7\"}").getBoolean("success"));
    }

    @Test
    public void alarmPhotoRejectsEmptyDataAndPathsOutsideItsFolder() throws Exception {
        Page page = Page.open(null);
        assertFalse(page.call("AlarmPhoto", "saveAlarmPhoto", "{\"photoData\":\"\",\"alarmId\":1}").getBoolean("success"));
        // Valid image data without alarmId and deviceId is rejected.
        assertFalse(page.call("AlarmPhoto", "saveAlarmPhoto", "{\"photoData\":\"" + pngDataUrl() + "\"}").getBoolean("success"));
        // An alarmId holding ../ segments would point outside the folder once used in a file name,
        // so the save must fail.
        assertFalse(page.call("AlarmPhoto", "saveAlarmPhoto",
            "{\"photoData\":\"" + pngDataUrl() + "\",\"alarmId\":\"../../x\",\"deviceId\":\"d\"}").getBoolean("success"));

        // The file sits in the app's files dir, beside the photo folder rather than in it, so the
        // plugin must neither read nor delete it.
        File outside = new File(page.activity.getFilesDir(), "secret.png");
        assertTrue(outside.createNewFile());
        assertFalse(page.call("AlarmPhoto", "getAlarmPhoto", "{\"filePath\":\"" + outside.getAbsolutePath() + "\"}").getBoolean("success"));
        assertFalse(page.call("AlarmPhoto", "deleteAlarmPhoto", "{\"fileName\":\"..\"}").getBoolean("success"));
        assertFalse(page.call("AlarmPhoto", "deleteAlarmPhoto", "{\"filePath\":\"" + outside.getAbsolutePath() + "\"}").getBoolean("success"));
        // All three refused calls must leave the outside file in place.
        assertTrue(outside.exists());
    }

    @Test
    public void imageIsSavedAsAPngRowUnderPicturesAlbum() throws Exception {
        Page page = Page.open(null);
        assertTrue(data(page.call("ImageSave", "saveToGallery",
            "{\"imageData\":\"" + pngDataUrl() + "\",\"fileName\":\"report\",\"albumName\":\"Miverel\"}")).getBoolean("success"));

        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // Robolectric records every insert, and the last recorded one is the row that
        // saveToGallery wrote.
        ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(inserts.size() - 1).getUri());
        // The page gives report as the name, and the row carries report.png for the PNG data.
        assertEquals("report.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/Miverel", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }

    @Test
    public void imageSaveRejectsEmptyDataAndBytesThatAreNoImage() throws Exception {
        Page page = Page.open(null);
        assertFalse(page.call("ImageSave", "saveToGallery", "{\"imageData\":\"\"}").getBoolean("success"));
        // Valid Base64 whose bytes are no image must still be rejected, so decoding the Base64
        // alone does not make a save succeed.
        String notImage = Base64.encodeToString("plain text, no image".getBytes(), Base64.NO_WRAP);
        assertFalse(page.call("ImageSave", "saveToGallery", "{\"imageData\":\"" + notImage + "\"}").getBoolean("success"));
    }
}
