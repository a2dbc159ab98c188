package com.gardafen.members.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.PhotoData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.api.FileExtensions.FileExtension;
import app.ui.TdLog;

/**
 * Lets the user pick a photo or a file: from the camera, the photo library or the documents
 * chooser, as the configuration allows (a short chooser first when more than one source is
 * allowed). The activity starts the chosen app and hands its result back here; the picked file
 * comes to the PhotoCallback as a PhotoData (a new uuid, its content uri, and for a camera photo
 * its file). Also loads a picked photo, scaled to a width, into an ImageView.
 */
public final class AttachmentPicker {

    /** Told of each picked photo or file. */
    public interface PhotoCallback {
        void onPhotoSelected(PhotoData photo);
    }

    /** Told when a pick can't be used. */
    public interface ErrorCallback {
        void onError(Failure.Reason reason);
    }

    /** Asked for the configuration each time the picker is opened. */
    public interface CancelCallback {
        PickerConfiguration getConfiguration();
    }

    /** The sources the picker offers; allowedFileTypes (extensions or MIME types) null for any known type. */
    public static final class PickerConfiguration {
        public final boolean cameraAllowed;
        public final boolean photoLibraryAllowed;
        public final boolean filesAllowed;
        public final List<String> allowedFileTypes;

        public PickerConfiguration(boolean cameraAllowed, boolean photoLibraryAllowed, boolean filesAllowed,
                                   List<String> allowedFileTypes) {
            this.cameraAllowed = cameraAllowed;
            this.photoLibraryAllowed = photoLibraryAllowed;
            this.filesAllowed = filesAllowed;
            this.allowedFileTypes = allowedFileTypes;
        }
    }

    /** Why a pick was refused. */
    public static final class Failure {
        public enum Reason {
            UNSUPPORTED_FILE_TYPE
        }

        private Failure() {
        }
    }

    private static final int REQUEST_CAMERA = 7101;
    private static final int REQUEST_PHOTO_LIBRARY = 7102;
    private static final int REQUEST_FILE = 7103;
    private static final int REQUEST_CAMERA_PERMISSION = 7104;

    private final MainActivity activity;
    private final PhotoCallback photoCallback;
    private final ErrorCallback errorCallback;

    private PickerConfiguration configuration;
    private File captureFile;
    private Uri captureUri;

    public AttachmentPicker(MainActivity activity, PhotoCallback photoCallback) {
        this(activity, photoCallback, null);
    }

    public AttachmentPicker(MainActivity activity, PhotoCallback photoCallback, ErrorCallback errorCallback) {
        this.activity = activity;
        this.photoCallback = photoCallback;
        this.errorCallback = errorCallback;
    }

    /**
     * Opens the picker with the options a field or screen sets: the documents chooser when
     * showFilePicker, camera and photo library unless suppressPhotoOptions.
     */
    public void showPicker(boolean showFilePicker, boolean suppressPhotoOptions) {
        show(new PickerConfiguration(!suppressPhotoOptions, !suppressPhotoOptions, showFilePicker, null));
    }

    /** Opens the one allowed source, or a chooser of the allowed sources. */
    public void show(PickerConfiguration config) {
        configuration = config;
        final List<String> labels = new ArrayList<>();
        final List<Runnable> sources = new ArrayList<>();
        if (config.cameraAllowed) {
            labels.add(SdkCore.sdkHelper.getLocalizedString("Take Photo"));
            sources.add(this::openCamera);
        }
        if (config.photoLibraryAllowed) {
            labels.add(SdkCore.sdkHelper.getLocalizedString("Photo Library"));
            sources.add(this::openPhotoLibrary);
        }
        if (config.filesAllowed) {
            labels.add(SdkCore.sdkHelper.getLocalizedString("Browse Files"));
            sources.add(this::openFiles);
        }
        if (sources.size() == 1) {
            sources.get(0).run();
        } else if (!sources.isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setItems(labels.toArray(new String[0]), (dialog, which) -> sources.get(which).run())
                    .setNegativeButton(SdkCore.sdkHelper.getLocalizedString("Cancel"), null)
                    .show();
        }
    }

    // ---------------------------------------------------------------- sources

    /** The camera writes its photo to a new file in the cache, shared through the FileProvider. */
    private void openCamera() {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.isRequestingPermissions = true;
            activity.setPermissionCallback((requestCode, permissions, grantResults) -> {
                if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
            });
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        try {
            File directory = new File(activity.getCacheDir(), "photos");
            directory.mkdirs();
            captureFile = File.createTempFile("photo_", ".jpg", directory);
            captureUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", captureFile);
        } catch (IOException | IllegalArgumentException e) {
            TdLog.error(this, "openCamera: no file for the photo: " + e.getMessage());
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(intent, REQUEST_CAMERA);
    }

    private void openPhotoLibrary() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        start(intent, REQUEST_PHOTO_LIBRARY);
    }

    /** The documents chooser, limited to the allowed types (all known types when none are set). */
    private void openFiles() {
        List<String> mimeTypes = new ArrayList<>();
        for (FileExtension extension : FileExtension.values()) {
            if (isAllowed(extension) && !mimeTypes.contains(extension.mimeType)) {
                mimeTypes.add(extension.mimeType);
            }
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        start(intent, REQUEST_FILE);
    }

    private void start(Intent intent, int requestCode) {
        activity.setActivityResultListener(this::onActivityResult);
        activity.isAwaitingResult = true;
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            activity.isAwaitingResult = false;
            TdLog.error(this, "no app to pick from: " + intent.getAction());
        }
    }

    // ---------------------------------------------------------------- results

    private void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_PHOTO_LIBRARY && requestCode != REQUEST_FILE) {
            return;
        }
        activity.setActivityResultListener(null);
        PhotoData photo;
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode != Activity.RESULT_OK || captureFile == null || captureFile.length() == 0) {
                if (captureFile != null) {
                    captureFile.delete();
                }
                return;
            }
            photo = new PhotoData(captureFile.getAbsolutePath(), "", UUID.randomUUID().toString());
            photo.uri = captureUri;
        } else {
            Uri uri = data != null ? data.getData() : null;
            if (resultCode != Activity.RESULT_OK || uri == null) {
                return;
            }
            String name = displayName(activity, uri);
            int dot = name.lastIndexOf('.');
            photo = new PhotoData(null, dot > 0 ? name.substring(0, dot) : name, UUID.randomUUID().toString());
            photo.uri = uri;
            photo.uploadFilename = name;
            if (requestCode == REQUEST_FILE && !isAllowed(photo.getFileExtension(activity))) {
                if (errorCallback != null) {
                    errorCallback.onError(Failure.Reason.UNSUPPORTED_FILE_TYPE);
                }
                return;
            }
        }
        photoCallback.onPhotoSelected(photo);
    }

    /** Whether the configuration's allowed types (extensions or MIME types, any case) hold this type. */
    private boolean isAllowed(FileExtension extension) {
        List<String> allowed = configuration != null ? configuration.allowedFileTypes : null;
        if (allowed == null) {
            return true;
        }
        for (String type : allowed) {
            if (type != null && (type.equalsIgnoreCase(extension.value) || type.equalsIgnoreCase(extension.mimeType))) {
                return true;
            }
        }
        return false;
    }

    /** The name the content's provider gives it, else the last part of its uri. */
    private static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            TdLog.error(AttachmentPicker.class, "displayName: " + e.getMessage());
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : "";
    }

    // ---------------------------------------------------------------- loading a picked photo

    /**
     * Shows a picked photo (its content uri, else its file) in the view, decoded off the main
     * thread and scaled down by powers of two to no less than width (full size when width is 0).
     */
    public static void loadPhoto(Context context, int width, ImageView view, Uri uri, String path) {
        final PhotoData photo = new PhotoData(path, null, null);
        photo.uri = uri;
        final Context appContext = context.getApplicationContext();
        ThreadUtils.Companion.newThread(() -> {
            Bitmap bitmap = decode(appContext, photo, width);
            if (bitmap != null) {
                view.post(() -> view.setImageBitmap(bitmap));
            }
        }, "loadPhoto").start();
    }

    private static Bitmap decode(Context context, PhotoData photo, int width) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = PhotoStreams.openInputStream(context, photo)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (width > 0 && bounds.outWidth / (options.inSampleSize * 2) >= width) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = PhotoStreams.openInputStream(context, photo)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            TdLog.error(AttachmentPicker.class, "loadPhoto: " + photo.uri + " " + photo.pathTo + ": " + e.getMessage());
            return null;
        }
    }
}
