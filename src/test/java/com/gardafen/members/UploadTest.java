/*
 * Drives the upload flows. Helpers open a screen from forms_home, tap its add field and pick an
 * item in the chooser dialog. The app's picker request is then answered with a content URI under
 * the "media" authority. Gallery gives that URI a type and a display name, and the content
 * resolver supplies its bytes. The app shows PhotoUploadScreen as its modal, and the tests name
 * and submit it. They then check the multipart body that app.server recorded, the error dialog,
 * or, for a form's picker, that nothing was uploaded.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.EditText;

import com.gardafen.members.sdk.views.PhotoPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import app.navigation.FormController;
import app.screens.PhotoUploadScreen;
import server.ApiServer;

/** Image upload: pick a photo from the gallery, name it in the photo modal, upload it to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** The device's media and documents as the picker apps hand a file over: its type (by its extension) and its name. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the path's extension alone, so "lab.pdf" gives application/pdf
            // and "scan.jpg", like any other name, gives image/jpeg.
            return uri.getPath().endsWith(".pdf") ? "application/pdf" : "image/jpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection is ignored. The cursor always has one row holding the last path
            // segment as the display name, so .../file/scan.jpg gives "scan.jpg".
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        /**
         * Writes are not supported: insert returns no URI, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the upload screen of this home button and taps its Add button. */
    private static void add(AppDriver app, String button, String screen) throws Exception {
        // Upload screens add through the field "addImageButton". The overload below takes any
        // other field name.
        add(app, button, screen, "addImageButton");
    }

    /** Opens the screen of this home button and taps the field that adds a photo. */
    private static void add(AppDriver app, String button, String screen, String field) throws Exception {
        app.open("forms", "forms_home");
        app.tap(button);
        app.waitForScreen(screen);
        app.tap(field);
    }

    /** Opens the image upload screen, taps Add image and picks the chooser's item: 0 the camera, 1 the gallery. */
    private static void addImage(AppDriver app, int source) throws Exception {
        add(app, "imageUpload", "ImageUpload");
        // The index picks the chooser's item: 0 is the camera and 1 is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
    }

    /** The picker app hands over the file with this name and these bytes. */
    static void handOver(AppDriver app, ShadowActivity.IntentForResult picker, String name, byte[] bytes) {
        Robolectric.setupContentProvider(Gallery.class, "media");
        Uri uri = Uri.parse("content://media/external/file/" + name);
        shadowOf(app.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        // Answers the exact request the app started, with RESULT_OK and the file's URI as its
        // data.
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static FormController photoModal(AppDriver app) throws InterruptedException {
        // The modal opens some time after the result arrives, so the test polls for it.
        AppDriver.waitUntil("the photo modal", () -> app.activity.rootNavigator.modalScreen instanceof PhotoUploadScreen);
        return app.activity.rootNavigator.modalScreen;
    }

    /** Opens the image upload screen, picks the gallery photo with these bytes and returns the photo modal. */
    private static FormController pickPhoto(AppDriver app, byte[] bytes) throws Exception {
        addImage(app, 1);
        return galleryPhoto(app, bytes);
    }

    /** The gallery app just asked for hands over scan.jpg with these bytes; returns the photo modal showing it. */
    private static FormController galleryPhoto(AppDriver app, byte[] bytes) throws Exception {
        ShadowActivity.IntentForResult gallery = shadowOf(app.activity).getNextStartedActivityForResult();
        // The gallery is asked for with ACTION_GET_CONTENT, unlike documents, which use
        // ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());

        handOver(app, gallery, "scan.jpg", bytes);
        return photoModal(app);
    }

    /** The form's photo picker, its gallery item, and the photo modal with the picked photo. */
    private static FormController pickForTheForm(AppDriver app) throws Exception {
        add(app, "photoPicker", "PhotoPickerForm", "photos");
        // Item 1 is the gallery, as in addImage.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return galleryPhoto(app, "rash-bytes".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aPhotoForAFormGoesBackToItsPicker() throws Exception {
        // A device where the app has finished its first launch before.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_app_init_status", true).commit();
        try (AppDriver app = AppDriver.start()) {
            FormController modal = pickForTheForm(app);
            AppDriver.find(modal.fieldViews.get("photoName"), EditText.class).setText("Rash");
            AppDriver.tap(modal.fieldViews.get("addToConsultButton"));

            AppDriver.waitUntil("back on the form", () -> app.activity.rootNavigator.modalScreen == null);
            PhotoPicker picker = (PhotoPicker) app.field("photos");
            // The picker holds exactly the one photo, under the name typed in the modal.
            assertEquals(1, picker.getPhotosArray().size());
            assertEquals("Rash", picker.getPhotosArray().get(0).title);
            assertNull("kept for the form, not uploaded", app.server.last("photo_uploads"));
        }
    }

    @Test
    public void pickedImageIsNamedUploadedAndCompleted() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController modal = pickPhoto(app, "card-image-bytes".getBytes(StandardCharsets.UTF_8));
            EditText name = AppDriver.find(modal.fieldViews.get("photoName"), EditText.class);
            // The name field starts with the display name minus its extension: "scan.jpg" gives
            // "scan".
            assertEquals("scan", name.getText().toString());
            assertTrue("the modal's close button", AppDriver.seen(modal.navigator.getCloseButton()));
            name.setText("Card front");
            AppDriver.tap(modal.fieldViews.get("addToConsultButton"));

            app.waitForScreen("ImageUploadComplete");
            ApiServer.Request upload = app.server.last("photo_uploads");
            assertTrue(upload.header("Content-Type").startsWith("multipart/form-data"));
            String body = upload.text();
            // The part carries the typed name, the handed-over file name and the attachment fields
            // together.
            assertTrue(body, body.contains("name=Card front; filename=\"scan.jpg\"; attachment_type_cd=INS_CARD; member_id=M-1001"));
            assertTrue(body.contains("card-image-bytes"));
        }
    }

    @Test
    public void anEmptyFileIsRefusedWithAnUploadError() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // Zero bytes makes the upload fail, so the app must stay on ImageUpload and show the
            // error.
            FormController modal = pickPhoto(app, new byte[0]);
            AppDriver.tap(modal.fieldViews.get("addToConsultButton"));

            AppDriver.waitUntil("the upload error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "No file in the upload".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            assertEquals("ImageUpload", app.top().screen.name);
        }
    }

    @Test
    public void aCameraPhotoIsTakenOnceTheCameraIsAllowedAndUploaded() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            addImage(app, 0);
            // The camera item first asks for the CAMERA permission and does not open the camera
            // yet.
            assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
            // The permission is granted before the result is replayed, so any check the app makes
            // sees it as granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            int code = shadowOf(app.activity).getLastRequestedPermission().requestCode;
            app.activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

            ShadowActivity.IntentForResult camera = shadowOf(app.activity).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            // The camera app saves its photo in the file the app shared with it.
            File[] photos = new File(app.activity.getCacheDir(), "photos").listFiles();
            Files.write(photos[0].toPath(), "camera-bytes".getBytes(StandardCharsets.UTF_8));
            // The camera result carries no data intent, so the photo comes only from the shared
            // file.
            shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

            AppDriver.tap(photoModal(app).fieldViews.get("addToConsultButton"));
            app.waitForScreen("ImageUploadComplete");
            String body = app.server.last("photo_uploads").text();
            // The uploaded file name is the cache file's own name, not a display name.
            assertTrue(body, body.contains("filename=\"" + photos[0].getName() + "\"") && body.contains("camera-bytes"));
        }
    }

    @Test
    public void aDocumentShowsItsTypeIconAndUploadsAsAPdf() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            add(app, "documentUpload", "DocumentUpload");
            ShadowActivity.IntentForResult files = shadowOf(app.activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, files.intent.getAction());
            handOver(app, files, "lab.pdf", "%PDF-1.4 results".getBytes(StandardCharsets.UTF_8));

            FormController modal = photoModal(app);
            // A PDF shows a type icon that is fetched from the server, not a preview of the file.
            AppDriver.waitUntil("the file-type icon", () -> app.server.last("api/v2/images/pdf_icon.png") != null);
            AppDriver.tap(modal.fieldViews.get("addToConsultButton"));
            app.waitForScreen("ImageUploadComplete");
            String body = app.server.last("photo_uploads").text();
            // The part's Content-Type is the one Gallery.getType gives for ".pdf".
            assertTrue(body, body.contains("filename=\"lab.pdf\"") && body.contains("Content-Type: application/pdf"));
        }
    }
}
