/*
 * Lets the user pick an image and preview it before upload, then moves on to a completion screen
 * once the upload succeeds. Binding wires the add-image button to an attachment picker, and the
 * picker hands its result to showPhotoModal. That method presents a photo-upload modal seeded with
 * the photo, this screen and any member_id. This screen is also the upload callback: on success it
 * pops the current screen and pushes ImageUploadComplete only after the navigator's transition has
 * finished.
 */
package app.screens;

import android.view.View;

import app.navigation.FormController;
import app.navigation.ScreenNavigator;
import app.ui.FormFieldView;
import app.ui.TdLog;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.PhotoData;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.AttachmentPicker;
import com.gardafen.members.sdk.utils.ImageUploader;

import org.json.JSONObject;

/**
 * Screen for picking and uploading an image
 */
public final class ImageUploadScreen extends FormController implements ImageUploader.UploadCallback {

    /*
     * Performs form field action handling for ImageUploadScreen
     */
    private void onFieldAction(final FormField caller, final FormField field) {
        // The field passed by the click listener is ignored; the picker options come from the
        // bound add-image button's own params.
        configurePickerOptions(caller);
    }

    /*
     * Shows preview modal screen for selected photo data
     */
    private void showPhotoModal(final PhotoData photo) {
        // With no screen definition named PhotoModal, nothing is shown and the picked photo is
        // dropped.
        Screen photoModal = SdkCore.analytics.getScreenByName("PhotoModal");
        if (photoModal == null) {
            return;
        }

        // set selected photo as data for the photo modal screen
        photoModal.data.put("photo_data", photo);
        // Passes this screen, which implements UploadCallback, in the modal's data along with the
        // photo.
        photoModal.data.put("photo_modal_action_data", this);

        PhotoUploadScreen photoUploadScreen = new PhotoUploadScreen();
        photoUploadScreen.screen = photoModal;
        // These writes land on the Screen object returned by the lookup, so the modal takes this
        // screen's bar color and params.
        photoUploadScreen.screen.barColor = screen.barColor;
        photoUploadScreen.nextScreen = this;
        photoUploadScreen.screen.params = screen.params;

        // member_id is copied only when present; otherwise the modal's form state gets no such
        // key.
        if (formState.values.containsKey("member_id")) {
            TdLog.infoChunked(this, "adding, member_id to params: " + formState.values.get("member_id"));
            photoUploadScreen.formState.values.put("member_id", formState.values.get("member_id"));
        }

        MainActivity main = mainActivity;
        if (main != null) {
            ScreenNavigator nav = main.rootNavigator;
            FormController modal = nav.modalScreen;
            // Shows the modal on the navigator of a modal already on screen, so it stacks above
            // it; with none, the root navigator presents it.
            if (modal != null && modal.navigator != null) {
                modal.navigator.showModalScreen(photoUploadScreen, null);
            } else {
                nav.showModalScreen(photoUploadScreen, null);
            }
        }
    }

    private void configurePickerOptions(final FormField field) {
        // The first flag enables the file picker and the second hides the photo options; each is
        // on only when the field's params contain that option name.
        attachmentPicker.showPicker(
                field.params.contains("TDFieldOptionShowFilePicker"),
                field.params.contains("TDFieldOptionSuppressPhotoOptions"));
    }

    /*
     * Sets action handling for ImageUploadScreen
     */
    @Override
    public void bindScreen(final Screen newScreen) {
        super.bindScreen(newScreen);

        // Created after the base binding and before the click listener is set, so any tap finds a
        // picker; picked photos are routed to showPhotoModal.
        attachmentPicker = new AttachmentPicker(mainActivity, this::showPhotoModal);

        View v;
        v = fieldViews.get("addImageButton");
        // If addImageButton is absent or not a FormFieldView, no click action is wired and the
        // picker cannot open.
        if (v instanceof FormFieldView) {
            final FormFieldView formField = (FormFieldView) v;
            final FormField field = formField.getField();
            field.clickActionListener = f -> onFieldAction(field, f);
        }
    }

    // ========================================================================
    // UploadCallback interface
    // ========================================================================

    /**
     * Image was successfully uploaded. Call the next screen.
     */
    @Override
    public void onImageUploaded(final JSONObject responseJson) {
        showUploadComplete();
    }

    private void showUploadComplete() {
        FormController nextScreen = Screen.loadScreenByName(mainActivity, "ImageUploadComplete");
        // Even when the completion screen is missing, the current screen is still popped so the
        // user does not stay here.
        if (nextScreen == null) {
            TdLog.error(this, "showUploadCompleteScreen error: ImageUploadComplete not found");
            mainActivity.onBackPressed();
            return;
        }

        // Pop first, then push; the push has to wait for the pop's transition, which
        // pushWhenSettled handles.
        mainActivity.onBackPressed();
        pushWhenSettled(nextScreen);
    }

    /** Pushes the screen once the navigator's running transition (the pop above) has ended. */
    private void pushWhenSettled(final FormController next) {
        // Re-checks every 50 ms on the main handler and pushes with animation once the navigator
        // is idle; for example, a pop still running at 100 ms gets the push on the check at about
        // 150 ms.
        if (navigator.isTransitioning()) {
            mainActivity.getMainHandler().postDelayed(() -> pushWhenSettled(next), 50);
        } else {
            navigator.pushScreen(next, true);
        }
    }
}
