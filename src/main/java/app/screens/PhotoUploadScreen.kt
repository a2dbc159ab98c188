/*
 * Shows a PhotoData taken from the screen's data with a name field, a type field and a preview,
 * then either uploads it or hands it back to a waiting modal. onScreenLoaded must run first: it
 * sets photo, finds the fields, adapts the preview for unsupported formats and creates the
 * attachment picker, whose picks flow through showPhoto. The "/photo_uploads" action and the
 * "addPhotoToConsult" custom action both lead to uploadPhoto, while "changePhoto" opens the picker
 * with the save and replace flags.
 */
package app.screens

import com.gardafen.members.sdk.utils.PhotoStreams
import com.gardafen.members.sdk.SdkCore
import android.os.Build
import android.view.inputmethod.EditorInfo
import app.api.FileExtensions.FileExtension
import app.navigation.FormController
import app.ui.PhotoModalCallback
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.PhotoData
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.AttachmentPicker
import com.gardafen.members.sdk.utils.PhotoUploadTask
import com.gardafen.members.sdk.views.CtaView
import com.gardafen.members.sdk.views.PhotoFieldView
import app.ui.PhotoModalCallback as PhotoModalActionView
import com.gardafen.members.sdk.views.TdFieldView

/**
 * A [FormController] for uploading a [PhotoData].
 */
class PhotoUploadScreen : FormController() {
    /**
     * Set in onScreenLoaded and replaced by each pick in showPhoto; reading it before
     * onScreenLoaded throws.
     */
    lateinit var photo: PhotoData

    @JvmField var nextScreen: FormController? = null

    /**
     * When set and equal to photo.uuid, with a PhotoModalCallback in the screen data, uploadPhoto
     * returns the photo to that callback instead of uploading; a non-null value also relabels the
     * add button "Save changes".
     */
    var photoUuid: String? = null

    /**
     * Passed as-is to photoModalDidFinishWithImage.
     */
    var photoSaved = false

    var saveEnabled = false
    var replaceEnabled = false
    private var photoNameField: FormField? = null
    private var photoPreviewField: FormField? = null
    private var attachmentTypeField: FormField? = null
    private var previewView: PhotoFieldView? = null
    var addToConsultButton: CtaView? = null

    /** Told the server's reply once this modal's photo is uploaded. */
    var photoListener: PhotoStreams.Listener? = null

    private fun uploadPhoto() {
        // Get the photo category selected by the user.
        val attachmentTypeView = getAttachmentTypeView()
        if (attachmentTypeView != null) {
            photo.type = attachmentTypeView.getFieldValue()
        }

        val uuid = photoUuid
        // Uploads unless all three conditions hold; e.g. photoUuid "a" with photo.uuid "b"
        // uploads, as does a null photoUuid.
        if (uuid == null || uuid != photo.uuid || screen.data["photo_modal_action_data"] !is PhotoModalActionView) {
            if (screen.name == "PhotoModal") {
                dismissModal(modalHost)
            }

            PhotoUploadTask(this).execute()
        } else {
            // There is a photo already selected for this photoUuid. Return to the modal and provide the selected photo.
            val parentViewController = screen.data["photo_modal_action_data"] as PhotoModalCallback

            // Keep the photo uuid and the entered name on the photo.
            photo.uuid = photoUuid
            // Keeps the name typed in the name field; without that field the title is left
            // unchanged.
            getPhotoNameView()?.let { photo.title = it.getFieldValue() }
            parentViewController.photoModalDidFinishWithImage(photo, photoSaved)

            // Return to the modal screen.
            mainActivity.onBackPressed()
        }
    }

    /**
     * Passes the save and replace flags to the attachment picker.
     */
    private fun refreshControls() {
        attachmentPicker.showPicker(saveEnabled, replaceEnabled)
    }

    /** Returns the photo name [TdFieldView] or null. */
    fun getPhotoNameView(): TdFieldView? {
        return photoNameField?.view as? TdFieldView
    }

    /** Returns the attachment type [TdFieldView] or null. */
    private fun getAttachmentTypeView(): TdFieldView? {
        return attachmentTypeField?.view as? TdFieldView
    }

    /**
     * Determines if the photo [ext] requires special support to display.
     */
    private fun isUnsupportedFormat(ext: FileExtension): Boolean {
        // Only PNG, GIF, JPG and JPEG count as displayable; every other extension gets an icon
        // instead of a preview.
        return when (ext) {
            FileExtension.PNG,
            FileExtension.GIF,
            FileExtension.JPG,
            FileExtension.JPEG -> false
            else -> true
        }
    }

    /**
     * Updates the view to show the photo preview and shows an error if the photo is not available.
     */
    private fun showPhoto(photo: PhotoData) {
        this.photo = photo

        val ext = photo.getFileExtension(mainActivity)
        // Unsupported formats skip setPhoto, leaving the icon configured in onScreenLoaded.
        val previewView = if (isUnsupportedFormat(ext)) null else previewView
        if (previewView != null) {
            previewView.setPhoto(photo)
            previewView.contentDescription = SdkCore.sdkHelper.getLocalizedString("Image Preview")
        }

        // The error is posted 300 ms later on the main handler and also hides the loading
        // indicator.
        if (!isPhotoAvailable(photo)) {
            mainActivity.mainHandler.postDelayed(object : Runnable {
                override
                fun run() {
                    mainActivity.hideLoading()
                    mainActivity.showErrorMessage(SdkCore.sdkHelper.getLocalizedString("Download Error"))
                }
            }, 300)
        }

    }

    fun isPhotoAvailable(photo: PhotoData?): Boolean {
        if (photo == null) {
            return false
        }

        // From Android Q on, only a uri counts; before Q a non-empty pathTo is enough, otherwise a
        // uri is required. E.g. pathTo "" with a null uri gives false on any version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (photo.uri == null) {
                return false
            }
        } else {
            if (photo.pathTo != null && photo.pathTo!!.isNotEmpty()) {
                return true
            }

            if (photo.uri == null) {
                return false
            }
        }

        return true
    }

    override fun configureEditor() {
        // Gives the name field's keyboard a Done action.
        getPhotoNameView()?.getEditText()?.let {
            it.imeOptions = EditorInfo.IME_ACTION_DONE
        }
    }

    override fun onAction(action: Action?, field: FormField?) {
        if (action?.value == "/photo_uploads") {
            // Upload the selected photo.
            uploadPhoto()

        } else {
            super.onAction(action, field)
        }
    }

    /** Called when a screen has been constructed and is ready to be displayed. */
    override fun onScreenLoaded(screen: Screen) {
        // The hard cast fails if "photo_data" is missing or is not a PhotoData.
        photo = screen.data["photo_data"] as PhotoData

        photoNameField = FormField.getFieldByName(screen.fields, "photoName")
        attachmentTypeField = FormField.getFieldByName(screen.fields, "ref_attachment_type_cd")
        photoPreviewField = FormField.getFieldByName(screen.fields, "photoPreview")

        photoNameField?.let {
            it.text = photo.title
            it.color = screen.barColor
        }

        val ext = photo.getFileExtension(mainActivity)
        // The preview field is turned into a centred web image pointing at a per-type icon before
        // super.onScreenLoaded, and the field views are read only after that call.
        if (isUnsupportedFormat(ext)) {
            photoPreviewField?.apply {
                type = "webImage"
                params.add("TDFieldOptionTextAlignCenter")
                image = "/api/v2/images/" + ext.typeName() + "_icon.png"
                text = "{400,400}"
            }
        }
        super.onScreenLoaded(screen)

        previewView = photoPreviewField?.view as? PhotoFieldView
        val button = FormField.getFieldByName(screen.fields, "addToConsultButton").view as? CtaView
        addToConsultButton = button

        if (photoUuid != null && button != null) {
            button.setText(SdkCore.sdkHelper.getLocalizedString("Save changes"))
        }

        showPhoto(photo)

        // A null pick is ignored; any other pick becomes the shown photo and the one uploadPhoto
        // will use.
        attachmentPicker = AttachmentPicker(mainActivity) {
            it?.let { showPhoto(it) }
        }
    }

    override fun onCustomAction(action: String) {
        when (action) {
            "addPhotoToConsult" -> uploadPhoto()
            "changePhoto" -> refreshControls()
            else -> super.onCustomAction(action)
        }
    }

    companion object {
        /**
         * Localized once, when the companion object is initialized.
         */
        @JvmField
        val UPLOAD_ERROR_TITLE = SdkCore.sdkHelper.getLocalizedString("Upload Error")
    }
}
