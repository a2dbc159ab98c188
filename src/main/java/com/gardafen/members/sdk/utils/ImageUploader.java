package com.gardafen.members.sdk.utils;

import org.json.JSONObject;

/**
 * Image uploads through the photo modal (PhotoUploadTask sends them).
 */
public final class ImageUploader {

    /** A screen that opened the photo modal, told the server's reply once its image is uploaded. */
    public interface UploadCallback {
        void onImageUploaded(JSONObject responseJson);
    }

    private ImageUploader() {
    }
}
