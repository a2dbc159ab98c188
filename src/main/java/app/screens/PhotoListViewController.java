/*
 * Lists a screen's attached images from screen_data.images as rows, and opens an upload modal for
 * files the user picks. onScreenLoaded creates an AttachmentPicker that hands each picked item to
 * openPhotoModal. openPhotoModal looks up the modal screen, gives it the photo and this
 * controller, and shows it from an already open modal's navigator when there is one.
 * onPhotoActionCompleted goes back, processes the returned action data and scrolls to the top.
 */
package app.screens;

import android.text.SpannableStringBuilder;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.PhotoData;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.AttachmentPicker;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.PhotoStreams;

import app.rows.ListItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller for the photo list screen.
 */
public final class PhotoListViewController extends RowAdapter implements PhotoStreams.PhotoCallback {

    /**
     * Uses "PhotoModal" unless the screen supplies a modal_screen string.
     */
    private String getModalScreenName() {
        String modalScreenName = "PhotoModal";
        Object field = FieldUtils.getValue(screen, "modal_screen");
        if (field instanceof String) {
            modalScreenName = (String) field;
        }
        return modalScreenName;
    }

    private void openPhotoModal(final PhotoData photoData) {
        // An unknown screen name means no modal opens.
        Screen modalScreen = SdkCore.analytics.getScreenByName(getModalScreenName());
        if (modalScreen == null) {
            return;
        }
        // The photo data and this controller are placed in the modal screen's data map for the
        // modal to read.
        modalScreen.data.put("photo_data", photoData);
        modalScreen.data.put("photo_modal_action_data", this);

        PhotoUploadScreen photoModal = new PhotoUploadScreen();
        photoModal.screen = modalScreen;
        modalScreen.barColor = screen.barColor;
        photoModal.nextScreen = this;
        modalScreen.params = screen.params;

        // buildRequestParams is called twice; member_id is copied into the modal's form state only
        // when present.
        if (buildRequestParams().params.containsKey("member_id")) {
            photoModal.formState.values.put("member_id", buildRequestParams().params.get("member_id"));
        }
        // Show the modal from an already open modal's navigator if there is one
        if (mainActivity.rootNavigator.modalScreen != null && mainActivity.rootNavigator.modalScreen.navigator
                != null) {
            mainActivity.rootNavigator.modalScreen.navigator.showModalScreen(photoModal, null);
        } else {
            mainActivity.rootNavigator.showModalScreen(photoModal, null);
        }

    }

    /********************
     * PUBLIC OVERRIDES *
     ********************/

    @Override
    public String getFooterText() {
        // A footer_text string from the screen overrides the localized 'Add File' default.
        Object field = FieldUtils.getValue(screen, "footer_text");
        String footerText = SdkCore.sdkHelper.getLocalizedString("Add File");
        if (field instanceof String) {
            footerText = (String) field;
        }
        return footerText;
    }

    @Override
    public org.json.JSONArray getListData() {
        // Returns null when screen_data is not a JSONObject or has no images array.
        JSONArray filesData = null;
        Object screenData = screen.data.get("screen_data");
        if (screenData instanceof JSONObject) {
            filesData = ((JSONObject) screenData).optJSONArray("images");
        }
        return filesData;
    }

    @Override
    public String getEmptyMessage(final boolean isEmpty) {
        // For the "ImagesList" screen, the screen title is used as the empty message.
        if (screen.name.equals("ImagesList")) {
            return screen.title;
        } else {
            return super.getEmptyMessage(isEmpty);
        }
    }

    @Override
    public void configureAttachmentPicker() {
        // The first flag comes from TDScreenOptionShowFilePicker and the second from
        // TDScreenOptionSuppressPhotoOptions in screen.params.
        attachmentPicker.showPicker(
                screen.params.contains("TDScreenOptionShowFilePicker"),
                screen.params.contains("TDScreenOptionSuppressPhotoOptions"));
    }

    @Override
    public void buildListItems() {
        // A null itemsJson returns before clearing, so the existing rows stay.
        if (itemsJson == null) return;
        listItems.clear();
        for (int i = 0; i < itemsJson.length(); i++) {
            JSONObject data = itemsJson.optJSONObject(i);
            if (data == null) continue;
            SpannableStringBuilder subLabel;
            String sub_label = data.optString("sub_label");
            if (sub_label.isEmpty()) {
                // Without a sub_label, the formatted created_at is shown with " at " replaced by a
                // line break, putting date and time on separate lines.
                String display_date = FieldUtils
                        .formatDate(null, data.optString("created_at"));
                display_date = display_date.replace(" at ", "\n");
                subLabel = new SpannableStringBuilder(display_date);
            } else {
                subLabel = new SpannableStringBuilder(sub_label.toString());
                // The builder is made from the raw sub_label text, and the markup spans are then
                // applied onto it.
                FieldUtils.applyMarkup(subLabel, sub_label);
            }
            ListItem item =
                    new ListItem(data.optString("description"), subLabel, data, this);
            item.showCarrot = false;
            // optBoolean and optInt default to false and 0 when a key is missing, so such rows are
            // disabled and have zero ids.
            item.enabled = data.optBoolean("user_interaction_enabled");
            item.memberID = data.optInt("member_id");
            item.attachmentID = data.optInt("member_attachment_id");
            item.iconPath = data.optString("icon_download_path");
            listItems.add(item);
        }
    }

    @Override
    public void onScreenLoaded(final Screen screen) {
        super.onScreenLoaded(screen);
        // The picker is created after super so mainActivity and the screen are ready.
        attachmentPicker = new AttachmentPicker(mainActivity, this::openPhotoModal);
    }

    @Override
    public void onPhotoActionCompleted(final JSONObject actionData) {
        // Goes back first, then handles the action data, then scrolls the page view to the top.
        mainActivity.onBackPressed();
        super.handleActionData(actionData);
        getPageView().scrollTo(0, 0);
    }

}
