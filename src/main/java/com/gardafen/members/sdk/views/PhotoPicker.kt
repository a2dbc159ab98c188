/*
 * Provides a form field that lets the user attach photos, shown as a grid of picker buttons with
 * three per row, up to a per-field limit. Tapping an empty slot opens the attachment picker, and a
 * chosen photo goes to a photo modal screen, which reports back through
 * photoModalDidFinishWithImage. Tapping a filled slot opens an edit_photo dialog whose actions
 * return through onEditDialogAction. All of these paths change photosArray and then call
 * updatePhotoViews, which draws photos onto buttons by index and reveals rows only up to the next
 * free slot. buildValue turns the list into a map keyed by the field name, and setFieldValue
 * refills it from a stored map.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.transition.TransitionManager
import android.util.Base64
import android.util.Base64OutputStream
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.ui.DimensionHelper as DensityUtils
import app.forms.applyTypography
import app.forms.tintCompoundDrawables

import app.navigation.FormController

import app.screens.PhotoUploadScreen

import app.typography.FieldRenderer
import app.typography.LabelStyles

import app.ui.ColorUtils as ColorResolver
import app.ui.FieldErrorDisplay
import app.ui.FieldFormError
import app.ui.FormFieldView as FieldViewHelper
import app.ui.PhotoModalCallback
import app.ui.TdLog
import app.ui.findParentGroup
import app.ui.putActionData

import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.PhotoData
import com.gardafen.members.sdk.data.dialogByName
import com.gardafen.members.sdk.utils.AttachmentPicker
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.PhotoStreams
import com.gardafen.members.sdk.views.PhotoButton as PhotoPickerImageView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.math.ceil

import org.json.JSONObject

import app.resources.Dimens
import app.resources.Drawables
import app.resources.Ids
import app.resources.IntegerRes

/**
 * Instances come from Factory.create, which builds the view and places it into its parent.
 */
@Instrumented
class PhotoPicker(private val mainActivity: MainActivity, private val controller: FormController, private val field2: FormField)
  : LinearLayout(mainActivity), FieldViewHelper, PhotoModalCallback, FieldErrorDisplay {
	
	// Begin - FieldErrorDisplay >
	private val errorModel = FieldFormError(field2)
	/**
	 * Holds the last value passed to setErrorStatus, and isValid returns it unchanged.
	 */
	private var errorStatus = false
	// < End FieldErrorDisplay.
	
	private var label: FormTextLabelTextView? = null
	
	/**
	 * Attached photos in slot order. Photo i is drawn on pickersArray[i], so the order of this
	 * list decides which button shows which photo.
	 */
	private val photosArray = ArrayList<PhotoData>()
	/**
	 * Number of slots. It stays 3 unless the field opts into more images and the hidden
	 * photo_upload_limit field holds a whole number.
	 */
	private var photoLimit = DEFAULT_MAX_PHOTOS
	/**
	 * Read from the hidden photo_minimum_limit field. updatePhotoViews clears the error once the
	 * photo count reaches this value.
	 */
	private val minimumPhotos: Int
	
	// Maps onto the rows we're using.
	private val rowLayouts = ArrayList<LinearLayout>()
	
	// for the entire set of picker LinearLayout
	private val photosContainer: LinearLayout
	
	// all picker buttons, one per photo slot
	private val pickersArray = ArrayList<PhotoPickerImageView>()
	
	/**
	 * Calls showPhotoModal with each photo the user picks.
	 */
	private val photoPicker = AttachmentPicker(mainActivity) { photo -> showPhotoModal(photo) }
	
	/**
	 * Created hidden at the end of init, below the grid. setErrorStatus shows it only when it has
	 * non-empty text.
	 */
	private val errorText: TextView
	
	/**
	 * Evaluated on first use and then cached. It prefers the ancestor with the transition root id,
	 * falls back to the direct parent, and may be null, in which case no transition runs.
	 */
	private val sceneRootForTransition: ViewGroup? by lazy {
		findParentGroup(Ids.transitionRoot) ?: this.parent as? ViewGroup
	}
	
	/**
	 * Every picker button shares this listener. It finds the slot index of the tapped view, then
	 * opens the edit dialog for a filled slot or the picker for an empty one.
	 */
	private val clickListener = View.OnClickListener { view ->
		// Figure out which of the buttons was clicked, 3 columns per row.
		var pos = -1
		// Counts rows so that pos = column + row * 3. For example, the second button of the third
		// row gives 1 + 2 * 3 = 7.
		var row = 0
		
		// The label lets a match found in the inner scan leave both loops at once.
		loop@ for (hr in rowLayouts) {
			val rowNum = row++
			val childCount = hr.childCount
			var posInRow = 0
			while (posInRow < childCount) {
				val possibleView = hr.getChildAt(posInRow)
				if (possibleView == view) {
					pos = posInRow + rowNum * 3
					break@loop
				} else if (possibleView is ViewGroup)
					// A child that is itself a group counts as a match when the tapped view is one
					// of its direct children.
					run {
						if (possibleView.indexOfChild(view) != -1) {
							pos = posInRow + rowNum * 3
							break@loop
						}
					}
				posInRow++
			}
		}
		
		// Close out the activity's fragment before creating a new one.
		mainActivity.dismissDialog()
		
		// This cast holds because createPhotoButton sets the listener only on PhotoPickerImageView
		// buttons.
		if ((view as PhotoPickerImageView).getPreviewImageSet()) {
			showEditDialog(pos)
		} else {
			// Both flags are plain substring checks on params, and a null params counts as false.
			val showFilePicker = field2.params?.contains("TDFieldOptionShowFilePicker") == true
			val showPhotoOptions = field2.params?.contains("TDFieldOptionSuppressPhotoOptions") == true
			photoPicker.showPicker(showFilePicker, showPhotoOptions)
		}
	}
	
	init {
		// Gives the field a reference back to this view.
		field2.view = this
		
		// By default the PhotoPicker holds up to 3 images; a hidden field may raise the limit
		
		layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		orientation = VERTICAL
		
		// Looked up among the screen's hidden fields. A missing field or text that is not a number
		// falls back to 3.
		val photoUploadLimitField = FormField.getFieldByName(field2.screen.hiddenFields, "photo_upload_limit")
		
		// if the field allows more images, take the limit from photo_upload_limit
		photoLimit =
			when (field2.params?.contains("TDFieldOptionAllowMoreImages")) {
				// For example, text "7" gives 7 slots in ceil(7 / 3.0) = 3 rows, while "abc" gives
				// 3 slots.
				true -> photoUploadLimitField?.text?.let { text ->
					text.toIntOrNull()
				} ?: DEFAULT_MAX_PHOTOS
				else -> DEFAULT_MAX_PHOTOS
			}
		
		val unwrappedMinPhotos = FormField.getFieldByName(field2.screen.hiddenFields, "photo_minimum_limit")
		minimumPhotos = FieldUtils.toIntValue(unwrappedMinPhotos?.text)
		
		// There may be a title, and some Linears inside our Linear.
		var lin: LinearLayout
		
		// A blank title counts as missing. The fallback is a localized sentence with the limit
		// filled in, or an empty string if that lookup returns null.
		var title: CharSequence? = field2.title?.takeIf { !it.isBlank() }
		if (title == null) {
			title = GardafenSdk.sdkHelper.getLocalizedString("Share up to %s photos with the doctor", photoLimit)
		}
		if (title == null) {
			title = ""
		}
		
		// We check if the title is set, and then show the title inside the widget
		if (title.length > 0 && field2.title == title || photoLimit == DEFAULT_MAX_PHOTOS) {
			// The label is added when the field has its own non-blank title, or whenever the limit
			// is the default 3; in that second case it may show the fallback sentence.
			label = FormTextLabelTextView(mainActivity).also { labelText ->
				labelText.text = title
				labelText.applyTypography(LabelStyles.labelMedium)
				// setErrorStatus restores this same grey when the error clears.
				labelText.setTextColor(0xFF565757.toInt())
				addView(labelText)
			}
		}
		
		// Not including the extra rows for a title.
		val numRows = ceil(photoLimit / 3.0).toInt()
		
		// Outer vertical container that holds one horizontal row per three slots. Its weightSum
		// equals the row count.
		lin = LinearLayout(mainActivity)
		lin.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		lin.orientation = LinearLayout.VERTICAL
		lin.weightSum = numRows.toFloat()
		
		addView(lin)
		
		// Kept so that setFieldValue can wait for its first layout with a non-zero width.
		photosContainer = lin
		
		// Lay out the rows needed for 3 pickers per row
		
		var numCells = photoLimit
		
		// The field's own color wins, otherwise the screen's bar color is used.
		val colorString = field2.color?.takeIf { !it.isBlank() }
		                  ?: field2.screen?.barColor
		val colorValue = ColorResolver.resolveNamedColor(mainActivity, colorString)
		
		var ourRow = 0
		
		// Builds rows until numRows is reached. For example, a limit of 5 gives one row of 3
		// buttons and one of 2, because numCells runs out.
		while (ourRow < numRows) {
			
			val row = ourRow
			ourRow++
			
			lin = LinearLayout(mainActivity)
			
			val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
			params.topMargin = DensityUtils.dpToPx(10)
			lin.weightSum = 3f
			lin.layoutParams = params
			
			rowLayouts.add(lin)
			photosContainer.addView(lin)
			
			// hide the rows after the first one until the first row is filled
			if (row > 0 && photosArray.size < DEFAULT_MAX_PHOTOS) {
				// photosArray is still empty during init, so every row after the first starts
				// hidden. updatePhotoViews reveals these rows as photos arrive.
				lin.visibility = View.GONE
			}
			
			while (lin.childCount < 3 && numCells > 0) {
				val thumb = createPhotoButton(lin, colorValue)
				pickersArray.add(thumb)
				// The index is computed after the button is added, so childCount is already one
				// past its column; row 0 tags its buttons 1, 2 and 3.
				val picIndex = row * 3 + lin.childCount
				if (GardafenSdk.isFirstLaunch) thumb.setTag(IntegerRes.photoIndexTag, picIndex)
				numCells--
			}
		}
		
		// Added last so that it sits below the grid.
		errorText = createErrorText()
		addView(errorText)
	}
	
	@Suppress("UNCHECKED_CAST")
	private fun getPhotoModalScreenName(): String {
		val screen = field2.screen ?: return PHOTO_MODAL_DEFAULT
		val params = FieldUtils.getValue(screen, "modal_screen") ?: return PHOTO_MODAL_DEFAULT
		val name =
			when (params) {
				is JSONObject -> {
					// Deserialize the JSON value with the deserializer registered for String
					val registry = JsonDeserializerRegistry
					// runCatching turns a missing registry entry into a logged error instead of a
					// crash. The value then reaches the String cast, which is null for a
					// JSONObject, so the default name is used.
					val lookup = runCatching {
						registry.jsonDeserializableMap[String::class] as JsonDeserializer<String>?
							?: throw IllegalStateException("No [" + JsonDeserializer::class.simpleName + "] found for class "
								+ String::class + ". It should be added manually to "
								+ JsonDeserializerRegistry::class.qualifiedName + ".jsonDeserializableMap")
					}
					lookup.exceptionOrNull()?.let { TdLog.error(registry, it.message) }
					lookup.getOrNull()?.fromJsonOrNull(params)
						?: (params as? String)
				}
				else          -> (params as? String)
			}
		return name ?: PHOTO_MODAL_DEFAULT
	}
	
	/**
	 * The second constructor argument is false only for the third column, where childCount is 2
	 * before the button is added.
	 */
	private fun createPhotoButton(lin: LinearLayout, col: Int): PhotoPickerImageView {
		// Create a PhotoPickerImageView and add it to the row.
		val thumb = PhotoPickerImageView(mainActivity, lin.childCount != 2)
		
		thumb.setOnClickListener(clickListener)
		
		lin.addView(thumb)
		
		return thumb
	}
	
	/**
	 * Animates the layout changes that follow, such as the error text appearing.
	 */
	private fun beginTransition() {
		val root = sceneRootForTransition
		if (root != null) {
			TransitionManager.beginDelayedTransition(root)
		}
	}
	
	/**
	 * Draws photo i on button i and resets the remaining buttons to placeholders. It then shows
	 * rows up to and including the first free slot and hides the rest.
	 */
	private fun updatePhotoViews() {
		// last known non-zero button width, reused for buttons not yet laid out
		var cellWidth = 0
		
		for (button in pickersArray) {
			
			// Every button is a distinct object, so indexOf matches the button's position in the
			// loop.
			val pos = pickersArray.indexOf(button)
			if (pos < photosArray.size) {
				
				val photoData = photosArray[pickersArray.indexOf(button)]
				
				// A button that has not been measured yet reports width 0 and borrows the last
				// measured width. If no button has been measured yet, 0 is passed on.
				if (button.width != 0) {
					cellWidth = button.width
				}
				
				val uri = photoData.uri
				val image = photoData.pathTo
				
				AttachmentPicker.loadPhoto(context, cellWidth, button, uri, image)
			} else {
				button.resetToPlaceholder()
			}
		}
		
		// Counts the photos plus one free slot and drops by 3 per row. For example, 4 photos give
		// 5, so row 0 is shown and row 1 is reached with current = 2.
		var current = photosArray.size + 1
		
		var rowsNeeded = 0
		
		while (current > 0 && rowsNeeded < rowLayouts.size) {
			rowLayouts[rowsNeeded].visibility = View.VISIBLE
			
			// Runs only on the last needed row, where current % 3 buttons are made visible. For
			// example, current = 2 shows buttons 0 and 1, while current = 3 shows none here.
			if (current < 4) {
				val numVisibleButtons = current % 3
				for (i in 0 until numVisibleButtons) {
					rowLayouts[rowsNeeded].getChildAt(i).visibility = View.VISIBLE
				}
			}
			
			// On later full rows, buttons past the free slot are made INVISIBLE, not GONE, so the
			// row keeps its spacing. current = 3 makes the third button visible again.
			if (rowsNeeded > 0 && rowLayouts[rowsNeeded].childCount == 3) {
				when (current) {
					1 -> {
						rowLayouts[rowsNeeded].getChildAt(2).visibility = View.INVISIBLE
						rowLayouts[rowsNeeded].getChildAt(1).visibility = View.INVISIBLE
					}
					2 -> rowLayouts[rowsNeeded].getChildAt(2).visibility = View.INVISIBLE
					3 -> rowLayouts[rowsNeeded].getChildAt(2).visibility = View.VISIBLE
				}
			}
			
			current -= 3
			rowsNeeded++
		}
		
		// This only clears the error; this method never sets one.
		if (photosArray.size >= minimumPhotos) {
			setErrorStatus(false)
		}
		
		// Rows beyond the free slot are hidden entirely.
		while (rowsNeeded < rowLayouts.size) {
			rowLayouts[rowsNeeded].visibility = View.GONE
			rowsNeeded++
		}
	}
	
	/**
	 * Starts hidden. The icon is tinted with the same red that the label uses in its error state.
	 */
	private fun createErrorText(): TextView {
		return androidx.appcompat.widget.AppCompatTextView(context).also { errorTextView ->
			errorTextView.id = View.generateViewId()
			errorTextView.visibility = View.GONE
			errorTextView.compoundDrawablePadding = DensityUtils.dpToPx(8)
			
			val layoutParams =
				LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
					it.leftMargin = DensityUtils.dpToPx(4)
					it.topMargin = DensityUtils.dpToPx(8)
				}
			
			errorTextView.layoutParams = layoutParams
			errorTextView.setTextColor(Color.BLACK)
			
			val iconRes = Drawables.errorIcon
			
			errorTextView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
			errorTextView.tintCompoundDrawables(0xFFC9311A.toInt())
		}
	}
	
	/**
	 * Streams the photo through a Base64 encoder 10 KB at a time, then stores the string and its
	 * hashCode on the photo. Any exception is logged and leaves both fields unchanged.
	 */
	private fun encodeBase64(photo: PhotoData) {
		try {
			val photoInput = PhotoStreams.openInputStream(mainActivity, photo)
			val readData = ByteArray(1024 * 10)
			val baos = ByteArrayOutputStream()
			val base64 = Base64OutputStream(baos, Base64.DEFAULT)
			
			photoInput.use {
				while (true) {
					val numRead = photoInput.read(readData)
					if (numRead == -1) {
						break
					}
					base64.write(readData, 0, numRead)
				}
			}
			// Closing the encoder flushes its final block and padding. Reading baos before this
			// would lose the tail of the data.
			base64.close()
			val base64String = baos.toString()
			photo.base64 = base64String
			// photoModalDidFinishWithImage uses this hash to match a sent photo against existing
			// ones.
			photo.base64hashCode = base64String.hashCode()
		} catch (e: Exception) {
			TdLog.error(this,"error encoding base64")
		}
	}
	
	/**
	 * On first launch, a picked photo is replaced by the bundled test image. isTestImage stops
	 * that replacement from repeating when the test image itself arrives.
	 */
	private fun showPhotoModal(photo: PhotoData, isTestImage: Boolean = false) {
		if (GardafenSdk.isFirstLaunch && !isTestImage) {
			showTestImage()
			return
		}
		// Returns without showing anything when no screen with the modal name is found.
		val screen = GardafenSdk.analytics.getScreenByName(getPhotoModalScreenName()) ?: return
		// The photo and this view are passed to the modal through the screen's data map.
		screen.data["photo_data"] = photo
		screen.data["photo_modal_action_data"] = this
		
		PhotoUploadScreen().also { uploadScreen ->
			uploadScreen.screen = screen
			uploadScreen.photoUuid = photo.uuid
			// saveEnabled and replaceEnabled read the same two params flags that the click
			// listener passes to the picker.
			uploadScreen.photoSaved = field2.params.contains("TDFieldOptionSendBase64")
			uploadScreen.saveEnabled = field2.params?.contains("TDFieldOptionShowFilePicker") == true
			uploadScreen.replaceEnabled = field2.params?.contains("TDFieldOptionSuppressPhotoOptions") == true
			field2.screen.barColor?.let {
				screen.barColor = it
			}
			// The modal is shown on the navigator of an already open modal when there is one,
			// otherwise on the root navigator.
			mainActivity.rootNavigator.also {
				(it.modalScreen?.navigator ?: it).showModalScreen(uploadScreen, null)
			}
		}
	}
	
	/**
	 * Saves the bundled test image and opens the photo modal with it.
	 */
	@SuppressLint("WrongThread")
	private fun showTestImage() {
		// Written as a PNG file into photoDirectory; PNG is lossless, so the quality argument has
		// no effect. An IOException skips the modal.
		val defImg = BitmapFactoryInstrumentation.decodeResource(mainActivity.resources, Drawables.testImage)
		try {
			val imagepath = photoDirectory()
			val newFile = File(imagepath, "testingimage.png")
			val fos = FileOutputStream(newFile)
			defImg.compress(Bitmap.CompressFormat.PNG, 85, fos)
			fos.flush()
			fos.close()
			showPhotoModal(PhotoData(newFile.absolutePath, "", null), true)
		} catch (e: IOException) {
		}
	}
	
	/**
	 * Passes the slot index to the dialog's remove and edit fields as action data. With
	 * TDFieldOptionDisableEdit, the edit field is removed from the dialog's field list instead.
	 */
	private fun showEditDialog(position: Int) {
		val screen = field2.screen ?: return
		val dialog = screen.dialogByName("edit_photo") ?: return
		val fields = dialog.fields
		
		val removeField = FormField.getFieldByName(fields, "remove")
		if (removeField != null) {
			removeField.putActionData("index", position)
		}
		
		val editField = FormField.getFieldByName(fields, "edit")
		if (editField != null) {
			// disable edit
			val editDisabled = field2.params?.contains("TDFieldOptionDisableEdit") == true
			if (editDisabled) {
				fields.remove(editField)
			} else {
				editField.putActionData("index", position)
			}
		}
		
		mainActivity.showDialogScreen(controller, dialog)
	}
	
	/** The edit_photo dialog's Edit opens the photo modal on the slot's photo (its uuid makes the save a replace); Remove takes it out. */
	fun onEditDialogAction(name: String, index: Int) {
		// An index out of range does nothing.
		val photo = photosArray.getOrNull(index) ?: return
		if (name == "remove") {
			photosArray.remove(photo)
			updatePhotoViews()
		} else if (name == "edit") {
			showPhotoModal(photo)
		}
	}
	
	/**
	 * When sending, the photo is encoded first so that an existing photo with the same base64 hash
	 * is replaced, not duplicated. Otherwise a match by uuid or by removePhotoId is removed. The
	 * photo is then appended, so an edited photo moves to the last slot.
	 */
	override fun photoModalDidFinishWithImage(photo: PhotoData?, isSending: Boolean, removePhotoId: String?) {
		if (photo == null) return
		if (isSending) {
			// Compute base64 hash code before comparing with the existing photos
			encodeBase64(photo)
		}
		
		val photoIterator = photosArray.iterator()
		while (photoIterator.hasNext()) {
			val existing = photoIterator.next()
			if (isSending) {
				if (existing.base64hashCode == photo.base64hashCode) {
					photoIterator.remove()
				}
			} else if (existing.uuid == photo.uuid) {
				photoIterator.remove()
			} else if (removePhotoId != null && removePhotoId == existing.uuid) {
				photoIterator.remove()
			}
		}
		
		photosArray.add(photo)
		
		updatePhotoViews()
	}
	
	/**
	 * True once the photo count reaches minimumPhotos.
	 */
	override val isErrorShown: Boolean
		get() = photosArray.size >= minimumPhotos
	
	/**
	 * Returns the live list, not a copy.
	 */
	fun getPhotosArray(): ArrayList<PhotoData> {
		return photosArray
	}
	
	override val field: FormField?
		get() = field2
	
	// FieldErrorDisplay interface >
	override val fieldErrorMessage: String?
		get() {
			// Custom text from the hidden photo_minimum_error field wins; otherwise a localized
			// sentence with the minimum is used.
			val photoMin = FormField.getFieldByName(field2.screen.hiddenFields, "photo_minimum_error")
			var message = photoMin?.text
			
			if (message.isNullOrEmpty()) {
				message = GardafenSdk.sdkHelper.getLocalizedString("Provide at least %s images.", minimumPhotos)
			}
			
			return message
		}
	
	/**
	 * Mirrors the last value passed to setErrorStatus.
	 */
	override val isValid: Boolean
		get() = errorStatus
	
	override fun getBottomMargin(): Int = resources.getDimensionPixelSize(Dimens.fieldBottomMargin)
	
	override val formErrorModel: FormErrorModel
		get() = errorModel.formErrorModel
	
	override fun setErrorMessage(message: String?) {
		errorText.text = message
	}
	
	override fun setErrorStatus(isError: Boolean) {
		errorStatus = isError
		// The transition starts before the color and visibility changes so that those changes
		// animate.
		beginTransition()
		if (label != null) {
			label!!.setTextColor(if (isError) 0xFFC9311A.toInt() else 0xFF565757.toInt())
		}
		// The error text shows only when a message has been set through setErrorMessage.
		val isVisible = isError && !errorText.text.isNullOrEmpty()
		errorText.visibility = if (isVisible) View.VISIBLE else View.GONE
		
		// set error status for the empty photo pickers
		val emptyStubs = pickersArray.filterIndexed { idx, _ -> idx > getPhotosArray().size - 1 }
		emptyStubs.forEach {
			it.setErrorStatus(isError)
		}
	}
	
	/**
	 * Each photo becomes a map with uuid and description (an empty string when null), uri when
	 * present, the image path when includeImage is set, and image_base64 when the field sends
	 * base64 and encoding succeeded. The list is stored under the field's name.
	 */
	fun buildValue(includeImage: Boolean): HashMap<*, *> {
		val attachedArray = ArrayList<HashMap<String, Any?>>()
		
		for (photo in photosArray) {
			val info = HashMap<String, Any?>()
			info["uuid"] = if (photo.uuid != null) photo.uuid else ""
			info["description"] = if (photo.title != null) photo.title else ""
			if (photo.uri != null) {
				info["uri"] = photo.uri
			}
			
			// Add the filepath to the image
			if (includeImage) {
				info["image"] = photo.pathTo
			}
			// Add the base64 string for the image
			if (field2.params.contains("TDFieldOptionSendBase64") && photo.base64 != null) {
				info["image_base64"] = photo.base64
			}
			
			attachedArray.add(info)
		}
		
		val value = HashMap<String, Any?>()
		value[field2.name] = attachedArray
		return value
	}
	
	/**
	 * The form value leaves out file paths.
	 */
	override fun getFieldValue(): Any = buildValue(false)
	
	@Suppress("UNCHECKED_CAST")
	override fun setFieldValue(value: Any?) {
		
		// Reads only the attached_images list, and any other value is ignored. Photos are appended
		// to those already held.
		if (value !is HashMap<*, *>) return
		
		val valueMap: HashMap<*, *> = value
	
		val attachedImages = valueMap["attached_images"] as? ArrayList<*> ?: return
	
		for (entry in attachedImages as ArrayList<HashMap<String, Any?>>) {
			// The image entry becomes the path and the description becomes the title.
			val photo = PhotoData(entry["image"] as String?, entry["description"] as String?, entry["uuid"] as String?)
			if (entry["uri"] is Uri) {
				photo.uri = entry["uri"] as Uri
			}
			
			photosArray.add(photo)
		}
		
		// Buttons have no width before layout, so drawing waits for the first layout in which the
		// container has a width. The listener then removes itself.
		photosContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
			override fun onLayoutChange(v: View,
										left: Int,
										top: Int,
										right: Int,
										bottom: Int,
										oldLeft: Int,
										oldTop: Int,
										oldRight: Int,
										oldBottom: Int) {
				if (photosContainer.width != 0) {
					updatePhotoViews()
					photosContainer.removeOnLayoutChangeListener(this)
				}
			}
		})
	}
	
	override fun commit() {
		// Reapplies the label typography.
		label?.applyTypography(LabelStyles.labelMedium)
	}
	
	override fun refresh() {}
	
	companion object Factory {
		
		private const val DEFAULT_MAX_PHOTOS = 3
		
		/**
		 * Used when the screen names no modal screen or its value cannot be read as a name.
		 */
		private const val PHOTO_MODAL_DEFAULT = "ConsultationPhotoModal"
		
		/**
		 * Returns an app-named folder under the public Documents directory, creating it if needed.
		 * It returns null when external storage is not mounted or the folder neither exists nor
		 * can be made.
		 */
		fun photoDirectory(): File? {
			val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
			var standAloneDir: File? = File(storageDir, GardafenSdk.sdkHelper.appName + " Documents")
			
			if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
				val success = standAloneDir!!.mkdirs()
				if (!success && !standAloneDir.exists()) {
					standAloneDir = null
				}
			} else {
				standAloneDir = null // Not mounted.
			}
			return standAloneDir
		}
		
		/**
		 * Builds the picker and places it into parent at indexInParent, so parent must not be
		 * null. Returns the result of placeField.
		 */
		fun create(context: MainActivity, parent: ViewGroup?, field: FormField, indexInParent: Int, controller: FormController): Boolean {
			val photoPicker = PhotoPicker(context, controller, field)
			
			val ret = FieldRenderer.placeField(context, parent!!, indexInParent, photoPicker, field)
			FieldRenderer.applyPadding(context, field)
			return ret
		}
	}
}
