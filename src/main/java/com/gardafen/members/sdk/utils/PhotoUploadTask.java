package com.gardafen.members.sdk.utils;

import android.util.Pair;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.PhotoData;
import com.gardafen.members.sdk.views.TdFieldView;

import java.util.HashMap;

import org.json.JSONObject;

import app.api.ApiClient;
import app.api.ApiError;
import app.screens.PhotoUploadScreen;

/**
 * Uploads the photo modal's photo: a multipart POST of the file (named as typed in the modal, with
 * its attachment type and the member id when the flow has one) on a worker thread. The reply goes
 * to the modal's photo listener and to the screen that opened the modal; a failure is shown in an
 * "Upload Error" alert.
 */
public final class PhotoUploadTask {

    private static final String UPLOAD_URL = "/photo_uploads";

    private final PhotoUploadScreen screen;

    public PhotoUploadTask(PhotoUploadScreen screen) {
        this.screen = screen;
    }

    public void execute() {
        final MainActivity activity = screen.mainActivity;
        final PhotoData photo = screen.getPhoto();
        TdFieldView nameView = screen.getPhotoNameView();
        if (nameView != null) {
            photo.title = nameView.getFieldValue();
        }
        final HashMap<String, Object> params = new HashMap<>();
        if (photo.type != null) {
            params.put("attachment_type_cd", photo.type);
        }
        Object memberId = screen.formState.values.get("member_id");
        if (memberId != null) {
            params.put("member_id", memberId);
        }
        activity.setBusy(true);
        ThreadUtils.Companion.newThread(() -> {
            Pair<Boolean, ?> result = SdkCore.httpClient.makeMultiPartApiCall(UPLOAD_URL, photo, params, null);
            activity.runOnUiThread(() -> onResult(activity, result));
        }, "photoUpload").start();
    }

    private void onResult(MainActivity activity, Pair<Boolean, ?> result) {
        activity.hideLoading();
        if (result.first && result.second instanceof JSONObject) {
            JSONObject response = (JSONObject) result.second;
            if (screen.getPhotoListener() != null) {
                screen.getPhotoListener().onPhotoUploaded(response);
            }
            Object caller = screen.screen.data.get("photo_modal_action_data");
            if (caller instanceof ImageUploader.UploadCallback) {
                ((ImageUploader.UploadCallback) caller).onImageUploaded(response);
            } else if (caller instanceof PhotoStreams.PhotoCallback) {
                ((PhotoStreams.PhotoCallback) caller).onPhotoActionCompleted(response);
            }
            return;
        }
        String message = result.second instanceof ApiError ? ((ApiError) result.second).message
                : ApiClient.extractErrorMessage(result);
        activity.showAlert(PhotoUploadScreen.UPLOAD_ERROR_TITLE, null, message,
                SdkCore.sdkHelper.getLocalizedString("Ok"), null, true, null);
    }
}
