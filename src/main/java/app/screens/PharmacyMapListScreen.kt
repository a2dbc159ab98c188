/*
 * Shows pharmacies as a list that a segmented control can switch to a map with one marker each,
 * and sends the chosen pharmacy with the screen's request. On load, rows parsed from the list
 * model fill pharmacies, and the map field's index in contentLayout splits the children into a map
 * range and the list after it. When maps can be shown, the list starts hidden, the map is attached
 * asynchronously, and a bottom panel is added to mapContainer. A marker tap or a "selectMarker"
 * action highlights the marker, rebuilds the panel card and copies the pharmacy's raw data into
 * localData, which buildRequestParams reads. Both slide directions share one animator, and
 * mapVisible changes only when a slide ends.
 */
package app.screens

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.descendants
import androidx.core.view.doOnLayout
import androidx.core.view.iterator
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.gardafen.members.sdk.SdkCore as SdkConfig
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.PharmacyItem
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.JsonLists as JsonUtils
import com.gardafen.members.sdk.utils.LocationPermissions
import com.gardafen.members.sdk.views.SegmentedControl
import com.gardafen.members.sdk.views.TextFieldView
import com.gardafen.members.sdk.R
import field.FieldActionEvent
import analytics.UpdateSource
import app.api.ApiRequest as Request
import app.api.ApiManager as Response
import analytics.ScreenEvent
import app.fieldstate.PropertyApplier as PropertyHandlerProvider
import app.fieldstate.StateHandler as StateHandlerProvider
import app.forms.containsRange
import app.forms.deepCopy
import app.ui.DimensionHelper.dpToPx
import app.forms.getAbsoluteRect
import app.forms.AccessibilityActions
import app.forms.ActionEventStateActions
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import app.templating.TemplateFieldBuilder
import app.templating.TemplateFieldData
import app.templating.buildField
import app.ui.formatPharmacyText
import app.ui.copyField
import app.ui.collectViews as fieldViews
import app.ui.TdLog
import app.ui.setFieldData as setTemplateData
import app.ui.getFieldData as templateData
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen state lives in instance fields set by onScreenLoaded, so the map and slide methods assume
 * that onScreenLoaded has run first.
 */
class PharmacyMapListScreen : TemplatedListScreen() {

    companion object {
        /**
         * Length of each map/list slide in milliseconds, set once when slideAnimator is first
         * built.
         */
        private const val SLIDE_UP_DURATION_MILLIS = 350L
        /**
         * Returned by getItemKey as this screen's item key.
         */
        private const val FIELD_LIST = "list"
        /**
         * Lowest zoom the camera uses when it centres on a selected marker; a closer zoom is kept.
         */
        private const val MAP_PREVIEW_ZOOM = 14f
    }

    /**
     * Set to true by showMapInitially and at the end of a showMap slide, and set to false only at
     * the end of a showList slide, so it stays unchanged while a slide is running.
     */
    private var mapVisible = false
    /**
     * Filled from the list model in onScreenLoaded; list positions here are the indices passed to
     * buildField and setTemplateMetadata.
     */
    private val pharmacies: MutableList<PharmacyItem> = mutableListOf()
    /**
     * Child indices in contentLayout. The map range is exactly one view, from start until
     * end, and the list is everything from end on. Both stay -1 without a map.
     */
    private var mapStartIndex: Int = -1
    private var mapEndIndex: Int = -1
    /**
     * Set only by attachMapView; the lifecycle hooks forward to it, and showMap and showList do
     * nothing while it is null.
     */
    private var mapView: TextFieldView? = null
    /**
     * Snapshot of the map field's template data taken before any marker is selected; each marker
     * click deep-copies it, so earlier selections never build up in it.
     */
    private var mapFieldData: JSONObject? = null
    /**
     * Assigned in the getMapAsync callback, so it stays null until the map is ready and every use
     * goes through a safe call.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Built by createManualPanel and added to mapContainer, so it sits outside contentLayout and
     * moves with the map range in the slides.
     */
    private var panelLayout: ViewGroup? = null
    /**
     * Pending one-shot layout listener from updateManualPanel, kept so a later update can remove
     * it before it fires.
     */
    private var panelLayoutListener: View.OnLayoutChangeListener? = null
    private var mapContainer: ViewGroup? = null
    /**
     * Position in pharmacies of the card shown in the panel; -1 until the first selection.
     */
    private var selectedIndex = -1
    /**
     * Visibility of each list view saved before the list is hidden; showList restores it, and
     * views not found here become VISIBLE.
     */
    private val savedVisibilities = mutableMapOf<View, Int>()

    private val slideUpdateListener = ValueAnimator.AnimatorUpdateListener { animator ->
        onSlideAnimationUpdate(animator)
    }

    /**
     * One animator is reused for both directions; the update listener is added once here, and
     * showList and showMap each add a one-shot end listener for every slide.
     */
    private val slideAnimator: ValueAnimator by lazy {
        ValueAnimator().apply {
            duration = SLIDE_UP_DURATION_MILLIS
            addUpdateListener(slideUpdateListener)
        }
    }

    /**
     * Wraps the default provider so property and state handlers can also reach the panel's views.
     */
    override fun createStateHandlersProvider(): StateHandlerProvider {
        val defaultProvider = createDefaultStateHandlersProvider()
        return PropertyHandlerProvider(defaultProvider) {
            hashSetOf<View>().apply {
                // The set is rebuilt each time the lambda runs, so panelLayout is read at that
                // moment rather than when the provider is created.
                val dataViews = screen.fields.flatMap { it.fieldViews() }
                addAll(dataViews)
                // The panel holds copies of fields that are not in screen's field views, so
                // its descendants are gathered from it directly.
                addAll(panelLayout?.descendants ?: emptySequence())
            }
        }
    }

    override fun onAction(action: Action?, field: FormField?) {
        // Only a "selectMarker" action that has a field is handled here; every other action,
        // including a null one, goes to the base class.
        if (action != null && field != null && action.value == "selectMarker") {
            selectPharmacyFromField(field)
            return
        }
        super.onAction(action, field)
    }

    override fun onStartMap() {
        super.onStartMap()
        // The map view gets lifecycle calls only after attachMapView has set it; until then these
        // hooks only call the base class.
        mapView?.onStart()
    }

    override fun onResumeMap() {
        super.onResumeMap()
        mapView?.onResume()
    }

    override fun onPauseMap() {
        super.onPauseMap()
        mapView?.onPause()
    }

    override fun onStopMap() {
        super.onStopMap()
        mapView?.onStop()
    }

    override fun onPauseScreen() {
        super.onPauseScreen()
        // Disable the user's location
        if (LocationPermissions.hasLocationPermission(mainActivity)) {
            googleMap?.run { isMyLocationEnabled = false }
        }
    }

    override fun onScreenShown() {
        super.onScreenShown()
        focusFirstTaggedView()
    }

    /**
     * Adds the selected pharmacy to the base request, using whatever updateSelectedPharmacy last
     * put into localData.
     */
    override fun buildRequestParams(): Request {
        val request = super.buildRequestParams()
        // Send the eRx vendor id and code only when both are known
        if (localData.containsKey("erx_vendor_id") && localData.containsKey("erx_vendor_code")) {
            request.params["erx_vendor_id"] = localData["erx_vendor_id"]
            request.params["erx_vendor_code"] = localData["erx_vendor_code"]
        } else {
            // The row's "id", which PharmacyParser reads as the pharmacy's id.
            request.params["pharmacy_id"] = localData["id"]
        }

        // Format the pharmacy view
        val storeName = localData["StoreName"] as? String ?: ""
        val line1 = localData["Address|AddressLine1"] as? String ?: ""
        val line2 = localData["Address|AddressLine2"] as? String ?: ""
        val city = localData["Address|City"] as? String ?: ""
        val state = localData["Address|State"] as? String ?: ""
        val zip = localData["Address|ZipCode"] as? String ?: ""
        // A 10-character phone such as "0123456789" becomes "(012) 345-6789"; any other length, or
        // a non-String value, gives null, and the phone is then passed as an empty string.
        val primaryPhone = (localData["PrimaryPhone"] as? String)?.let {
            if (it.length == 10) "(${it.substring(0, 3)}) ${it.substring(3, 6)}-${it.substring(6, it.length)}"
            else null
        }
        val formattedAddress = formatPharmacyText(
            storeName, line1, line2, city, state, zip, primaryPhone ?: ""
        )
        // The formatted store text is always sent, and fields missing from localData count as
        // empty strings.
        request.params["pharmacy_view"] = formattedAddress
        return request
    }

    override fun onRequestCompleted(response: Response) {
        // Marks the app offline before the base class handles the response.
        if (!FieldUtils.isNetworkAvailable()) {
            mainActivity.state.setOffline(true)
        }

        // The "my location" layer is turned off after every completed request, whether the map or
        // the list is showing.
        if (LocationPermissions.hasLocationPermission(mainActivity)) {
            googleMap?.run { isMyLocationEnabled = false }
        }

        // Call the parent listener
        super.onRequestCompleted(response)
    }

    override fun onScreenEntered(activityType: ScreenEvent, data: HashMap<UpdateSource, Any>?) {
        super.onScreenEntered(activityType, data)
        // Location is turned back on only while the map is the visible view.
        if (mapVisible && LocationPermissions.hasLocationPermission(mainActivity)) {
            googleMap?.run { isMyLocationEnabled = true }
        }
    }

    override fun getItemKey(): String = FIELD_LIST

    /**
     * Gives the number of fields up to and including the first "mapViewField"; for example, a map
     * at index 2 gives 3. Without a map field, the base count is used.
     */
    override fun getFieldCount(screen: Screen): Int {
        // The list starts right after the map field, if there is one
        val mapFieldIndex = screen.fields.indexOfFirst { it.type == "mapViewField" }
        return mapFieldIndex.takeIf { it != -1 }?.let { it + 1 } ?: super.getFieldCount(screen)
    }

    override fun getAnimViews(): ArrayList<View> {
        val views = super.getAnimViews()
        // The panel's children join the animated views only while the panel is visible and not
        // empty.
        panelLayout?.takeIf { it.visibility == View.VISIBLE && it.childCount != 0 }?.let {
            views.addAll(it.children)
        }
        return views
    }

    private fun applyListData(screen: Screen) {
        // The cast fails on a value that is neither null nor a JSONArray; a null value leaves the
        // screen unchanged.
        val itemsArray = screen.data.get("pharmacy_list_data") as JSONArray?
        itemsArray?.let {
            TemplateFieldBuilder.build(screen, itemsArray, getListKey())
        }
    }

    override fun onScreenLoaded(screen: Screen?) {
        screen?.let {
            // The templated list is built into the screen before super.onScreenLoaded runs, so the
            // base class loads the expanded screen.
            applyListData(it)
        }
        super.onScreenLoaded(screen)

        // Add the pharmacies to the list
        pharmacies.addAll(
            model?.data?.get(getListKey())?.mapNotNull { PharmacyParser.fromJsonOrNull(it) }
                ?: emptyList()
        )
        // Rows for which PharmacyParser returns null are dropped by the mapNotNull above, so
        // pharmacies can be shorter than the list model.
        TdLog.debug(this, "pharmacies=$pharmacies")

        // Set the parent view
        mapContainer = containerView() as? ViewGroup

        // Find the segmented control and the map field
        val fieldViews = this.fieldViews.values
        // The first SegmentedControl and the first TextFieldView among the field views are taken
        // as the switch and the map.
        val segmentedControl = fieldViews.firstOrNull { it is SegmentedControl } as? SegmentedControl
        val textFieldView = fieldViews.firstOrNull { it is TextFieldView } as? TextFieldView

        // Determine start and end index of views
        mapStartIndex = if (textFieldView == null) -1 else contentLayout.indexOfChild(textFieldView)
        // The same value is returned when the map view is not a direct child of
        // contentLayout.
        mapEndIndex = if (mapStartIndex >= 0) mapStartIndex + 1 else mapStartIndex

        // If a screen reader is on or the list is forced, hide the map
        val showList = SdkConfig.isScreenReaderEnabled() || SdkConfig.isUnitTest
        // Both a screen reader and unit tests force the list, even when a map field and map
        // support are present.
        val showMap = textFieldView != null
                && FieldUtils.isMapsSupported()
                && FieldUtils.isMapsAvailable(mainActivity)
                && !showList
        if (showMap) {
            showMapInitially(textFieldView!!)
        } else {
            // Disable the segments
            segmentedControl?.visibility = View.GONE
            // Hide the views in the range
            val mapRange = mapStartIndex until mapEndIndex
            // With no map, the map range is empty, so only a map field that is a direct child of
            // contentLayout gets hidden here.
            if ((0 until contentLayout.childCount).containsRange(mapRange)) {
                for (i in mapRange) {
                    contentLayout.getChildAt(i).visibility = View.GONE
                }
                panelLayout?.visibility = View.GONE
            }
        }

        // Bind to the segmented control
        segmentedControl?.let {
            // The control is bound even when it has just been set to GONE.
            bindSegmentedControl(it)
        }
    }

    /**
     * Keeps the map showing when the screen opens: the list range is hidden, then the map is
     * attached and the panel is created.
     */
    private fun showMapInitially(mapField: TextFieldView) {
        mapVisible = true
        // Saved before attachMapView and before any selection, so it is the clean template that
        // onMarkerClick copies.
        mapFieldData = mapField.field.templateData()
        // Hide the views after the map and remember their visibility
        val listRange = mapEndIndex until contentLayout.childCount
        if ((0 until contentLayout.childCount).containsRange(listRange)) {
            for (i in listRange) {
                val view = contentLayout.getChildAt(i)
                // Visibilities are saved before hiding so that showList can restore views that
                // were already hidden.
                savedVisibilities[view] = view.visibility
                view.visibility = View.GONE
            }
        }
        attachMapView(mapField)
        // The panel is created after the map because it is added to mapContainer and is filled
        // later by updateManualPanel.
        createManualPanel()
    }

    private fun focusFirstTaggedView() {
        val listForced = SdkConfig.isScreenReaderEnabled() || SdkConfig.isUnitTest
        // Focus moves only when a screen reader is on outside unit tests: to the first child of
        // contentLayout with a non-empty field tag, if there is one.
        if (listForced && SdkConfig.isScreenReaderEnabled() && !SdkConfig.isUnitTest) {
            val view = contentLayout.children.firstOrNull {
                !(it.getTag(R.id.field_tag) as? String).isNullOrEmpty()
            } ?: return
            AccessibilityActions.focus(view)
        }
    }

    private fun selectPharmacyFromField(mapField: FormField) {
        // The field's template value identifies the pharmacy row that the action came from.
        val data = FieldUtils.getValue(mapField, "templated_field_data_model_key")
        val selectedData = (if (data is JSONObject) {
            // The registry lookup is wrapped so that a missing deserializer is logged and the raw
            // JSONObject is used instead.
            val deserializer = runCatching {
                JsonDeserializerRegistry.jsonDeserializableMap[JSONObject::class]
                    ?: throw IllegalStateException(
                        "No [" + JsonDeserializer::class.simpleName + "] found for class " + JSONObject::class +
                            ". It should be added manually to " + JsonDeserializerRegistry::class.qualifiedName +
                            ".jsonDeserializableMap"
                    )
            }.onFailure {
                TdLog.error(JsonDeserializerRegistry, it.message)
            }.getOrNull()
            deserializer?.fromJsonOrNull(data) ?: data
        } else {
            null
        }) as JSONObject?
        selectedData?.let { rawData ->
            val pharmacy = pharmacies.firstOrNull { it.rawData == rawData }
            pharmacy?.let {
                // Selection from a field uses animate = false, so the camera jumps and the panel
                // does not slide in.
                it.marker?.let { marker -> selectMarker(marker, false) }
                updateManualPanel(it, false)
                updateSelectedPharmacy(it)
            }
        }
    }

    private fun onMarkerClick(marker: Marker): Boolean {
        // Finds the pharmacy for the tapped marker, updates the map and panel, writes the
        // selection into the map field's template data, and fires "onMarkerSelect".
        mainActivity.hideKeyboard()
        var index = -1
        var selectedPharmacy: PharmacyItem? = null
        pharmacies.forEachIndexed { i, item ->
            val itemMarker = item.marker
            // A pharmacy matches either through its own marker or, when it has none, through a
            // pharmacy_id equal to the marker title; the loop does not stop, so the last match
            // wins, and index stays -1 when nothing matches.
            if (itemMarker != null && itemMarker == marker ||
                item.marker == null && item.pharmacy_id == marker.title
            ) {
                index = i
                selectedPharmacy = item
            }
        }
        selectMarker(marker)
        selectedPharmacy?.let {
            updateManualPanel(it)
            updateSelectedPharmacy(it)
        }
        mapView?.field?.let {
            // Copy the map's field data and mark the selected card in it
            val fieldData = mapFieldData?.deepCopy()?.also { json ->
                TemplateFieldData.setTemplateMetadata(json, index, pharmacies.size)
            }
            // The map field's template data is replaced by a copy whose metadata holds the
            // selected index and the pharmacy count, for example index 3 of 12.
            it.setTemplateData(fieldData)
        }

        // Trigger an action event
        val event = FieldActionEvent("onMarkerSelect")
        val fields = mapView?.field?.let { ActionEventStateActions.getEventActions(it) }
        // The event carries the map field's event actions; with no map field it is passed null.
        handleActionEvent(event, fields)
        // Returning true consumes the click, so the maps library's default marker handling does
        // not also run.
        return true
    }

    private fun updateSelectedPharmacy(pharmacy: PharmacyItem) {
        val rawData = pharmacy.rawData
        try {
            // The old map is cleared before it is replaced, so if the conversion throws, localData
            // is left as that empty map.
            localData.clear()
            localData = JsonUtils.toMap(rawData)
        } catch (e: Exception) {
            // ignored
        }
        try {
            // The raw row is also stored as "selectedData" in the screen action's data; a failure
            // here is ignored as well.
            screen.action.data = JSONObject()
            screen.action.data.put("selectedData", rawData)
        } catch (e: Exception) {
            // ignored
        }
    }

    private fun selectMarker(marker: Marker, animate: Boolean = true) {
        // Reset all markers to the default icon
        for (pharmacy in pharmacies) {
            // Every other marker is reset first, so at most one marker stays highlighted.
            pharmacy.marker?.setIcon(BitmapDescriptorFactory.defaultMarker())
        }
        // Highlight the selected marker in the screen's bar color
        when (screen.barColor) {
            "green" -> marker.setIcon(BitmapDescriptorFactory.defaultMarker(120f))
            "purple" -> marker.setIcon(BitmapDescriptorFactory.defaultMarker(260f))
            else -> marker.setIcon(BitmapDescriptorFactory.defaultMarker(180f))
        }
        // The camera then moves to the marker; the zoom rules are in moveCameraToMarker.
        moveCameraToMarker(marker, animate)
    }

    private fun moveCameraToMarker(marker: Marker, animate: Boolean) {
        googleMap?.let {
            // A current zoom of 11 becomes 14, while 16 stays 16, so selecting a marker never
            // zooms out.
            val zoomTo = it.cameraPosition.zoom.coerceAtLeast(MAP_PREVIEW_ZOOM)
            val camera = CameraUpdateFactory.newLatLngZoom(marker.position, zoomTo)
            // An animated move takes 400 ms; otherwise the camera jumps at once.
            if (animate) it.animateCamera(camera, 400, null)
            else it.moveCamera(camera)
        }
    }

    /**
     * Runs on every frame of slideAnimator: the map views and the panel take the animated value as
     * their X offset, and the list takes that value plus the layout width.
     */
    private fun onSlideAnimationUpdate(animator: ValueAnimator) {
        val animatedValue = animator.animatedValue as Float

        // With a width of 1080 and a value of -540, the map sits at -540 and the list at 540, so
        // the two stay side by side.
        val offscreenPositionX: Float = contentLayout.width + animatedValue

        val mapRange = mapStartIndex until mapEndIndex
        if ((0 until contentLayout.childCount).containsRange(mapRange)) {
            for (i in mapRange) {
                contentLayout.getChildAt(i).translationX = animatedValue
            }
            // The panel is moved only when the map range is inside the layout, the same guard used
            // for the map views.
            panelLayout?.translationX = animatedValue
        }

        // With no map both indices are -1, so this range starts below zero.
        val listRange = mapEndIndex until contentLayout.childCount
        if ((0 until contentLayout.childCount).containsRange(listRange)) {
            for (i in listRange) {
                contentLayout.getChildAt(i).translationX = offscreenPositionX
            }
        }
    }

    /**
     * Creates the panel that contains the button that allows the user to manually
     * type information about the pharmacy, and stores it in [panelLayout].
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun createManualPanel() {
        // The panel pins itself to the bottom of mapContainer, fills its width and starts as GONE
        // until updateManualPanel shows it.
        val layout = LinearLayout(mainActivity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }

        // Add the manual pharmacy field
        screen.fieldForFieldName("manualPharmacy")?.let {
            // Copies are used so that the panel's views do not share field objects with the
            // screen's own fields.
            val manualField = it.copyField()
            val padding = manualField.padding
            // Sets the copy's vertical padding to 6 on top and 2 at the bottom.
            padding.bottom = 2f
            padding.top = 6f
            addFieldView(layout, null, manualField)
        }

        // Add the submit button
        screen.fieldForFieldName("submit")?.let {
            val submitField = it.copyField()
            // Renamed so that the panel's submit field has a different name from the screen's own
            // "submit" field.
            submitField.name = "map_submit"
            submitField.padding.top = 16f
            addFieldView(layout, null, submitField)
        }

        // Add an empty touch listener to consume all touches from propagating through
        // to the layers underneath
        layout.setOnTouchListener { _, _ -> true }

        // Add to view
        mapContainer?.addView(layout)

        // Move it off the screen once it has a height
        layout.doOnLayout { it.translationY = it.height.toFloat() }

        // Stored last, after its children and listeners are in place; createStateHandlersProvider
        // and updateManualPanel read it from here.
        panelLayout = layout
    }

    private fun hideItemsOffScreen() {
        // Puts the list views just to the right of the screen and level with the map's top, and
        // makes the map range and the panel visible, ready for a slide.
        val mapView = mapView ?: return
        // The cast requires the map's layout params to be LinearLayout params.
        val params = mapView.layoutParams as LinearLayout.LayoutParams
        // The list views sit below the map in the same layout, so they are shifted up by the map's
        // height plus its margins; a map 600 px high with 8 px margins gives -616.
        val offscreenPositionY: Float = -(mapView.height + params.topMargin + params.bottomMargin).toFloat()
        val offscreenPositionX = contentLayout.width.toFloat()

        val listRange = mapEndIndex until contentLayout.childCount
        if ((0 until contentLayout.childCount).containsRange(listRange)) {
            for (i in listRange) {
                contentLayout.getChildAt(i).run {
                    translationY = offscreenPositionY
                    translationX = offscreenPositionX
                }
            }
        }

        // Show the map and its panel
        val mapRange = mapStartIndex until mapEndIndex
        if ((0 until contentLayout.childCount).containsRange(mapRange)) {
            for (i in mapRange) {
                contentLayout.getChildAt(i).visibility = View.VISIBLE
            }
            // The panel is shown only under the same guard as the map views.
            panelLayout?.visibility = View.VISIBLE
        }
    }

    private fun bindSegmentedControl(control: SegmentedControl) {
        control.setOnSelectionChangeListener {
            // Only "MAP" and "LIST" values trigger a slide; any other value is ignored.
            when (control.getFieldValue()) {
                "MAP" -> {
                    showMap()
                }
                "LIST" -> {
                    showList()
                }
            }
        }
    }

    /**
     * Slides from the map to the list: the list views are restored, placed beside the map, and the
     * animator runs from 0 to minus the width, so both move left together.
     */
    private fun showList() {
        // If still running return
        if (slideAnimator.isRunning || !mapVisible || mapView == null) return

        // Disable the location to the user
        if (LocationPermissions.hasLocationPermission(mainActivity)) {
            // Location is turned off as the map starts to leave.
            googleMap?.isMyLocationEnabled = false
        }

        // Set the height back to its actual height
        mapView?.run { layoutParams.height = height }

        // Restore the visibilities of the views after the map
        val listRange = mapEndIndex until contentLayout.childCount
        if ((0 until contentLayout.childCount).containsRange(listRange)) {
            for (i in listRange) {
                // Restoring visibility before hideItemsOffScreen lets the list views be laid out
                // while they are still off screen.
                val view = contentLayout.getChildAt(i)
                view.visibility = savedVisibilities[view] ?: View.VISIBLE
            }
        }

        // Move the list items off screen and show the map views
        hideItemsOffScreen()

        // Get the animator
        slideAnimator.apply {
            cancel()
            // Over the 350 ms slide, the map runs from 0 to -width and, through
            // onSlideAnimationUpdate, the list runs from width to 0.
            setFloatValues(0f, -contentLayout.width.toFloat())
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}
                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {

                    // The map and panel become GONE only when the slide ends; the list offsets are
                    // then reset to 0, because the list moves up into the space the map left.
                    mapVisible = false

                    // Hide the map views and the panel
                    val mapRange = mapStartIndex until mapEndIndex
                    if ((0 until contentLayout.childCount).containsRange(mapRange)) {
                        for (i in mapRange) {
                            contentLayout.getChildAt(i).visibility = View.GONE
                        }
                        panelLayout?.visibility = View.GONE
                    }

                    // Reset the offsets of the list items
                    val endRange = mapEndIndex until contentLayout.childCount
                    if ((0 until contentLayout.childCount).containsRange(endRange)) {
                        for (i in endRange) {
                            contentLayout.getChildAt(i).run {
                                translationX = 0f
                                translationY = 0f
                            }
                        }
                    }

                    // Remove this listener
                    animator.removeAllListeners()
                }
            })
            // Start
            start()
        }
    }

    private fun showMap() {
        // If still running or already showing the map, return
        if (slideAnimator.isRunning || mapVisible || mapView == null) return

        // Enable the location to the user
        if (LocationPermissions.hasLocationPermission(mainActivity)) {
            // Slides from the list back to the map; location is turned back on first.
            googleMap?.isMyLocationEnabled = true
        }

        // Save visibilities of views after the map
        val listRange = mapEndIndex until contentLayout.childCount
        if ((0 until contentLayout.childCount).containsRange(listRange)) {
            for (i in listRange) {
                val view = contentLayout.getChildAt(i)
                // Saved here because the list views are set to GONE when this slide ends.
                savedVisibilities[view] = view.visibility
            }
        }

        // Move the list items off screen and show the map views
        hideItemsOffScreen()

        // Get the animator
        slideAnimator.apply {
            cancel()
            // The map runs from -width to 0 while the list runs from 0 to width, so both move
            // right.
            setFloatValues(-contentLayout.width.toFloat(), 0f)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}
                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {

                    // The list views stay visible during the slide and become GONE only after it
                    // ends; their translations are left as they are.
                    mapVisible = true

                    // Hide the list items
                    val endRange = mapEndIndex until contentLayout.childCount
                    if ((0 until contentLayout.childCount).containsRange(endRange)) {
                        for (i in endRange) {
                            contentLayout.getChildAt(i).visibility = View.GONE
                        }
                    }

                    // Remove this listener
                    animator.removeAllListeners()
                }
            })
            // Start
            start()
        }
    }

    /**
     * Updates the [panelLayout] according to the [item] and the dimensions of the [mapView].
     *
     * @param [item] the item to display the details of
     * @param [animate] `true` (default) to animate the change, `false` otherwise
     *
     */
    private fun updateManualPanel(item: PharmacyItem, animate: Boolean = true) {
        // Find the field
        val position = pharmacies.indexOf(item)
        // Selecting the same pharmacy again does nothing; a pharmacy not in the list has position
        // -1.
        if (selectedIndex == position) return
        // selectedIndex is updated before the null checks below, so a repeat call with the same
        // item still returns early even if nothing was drawn.
        selectedIndex = position
        val panelLayout = panelLayout ?: return
        val mapView = mapView ?: return
        // Builds the pharmacy's "map" template card for this position from the model.
        val field = model?.let {
            it.buildField(position, "map", getListKey())
        } ?: return

        // Remove the views that carry a field tag
        for (view in panelLayout) {
            // Only views with a non-empty field tag, which are the earlier pharmacy cards, are
            // removed.
            val tag = view.getTag(R.id.field_tag) as? String
            if (!tag.isNullOrEmpty()) {
                panelLayout.removeView(view)
            }
        }

        // Update the panel layout
        addFieldView(panelLayout, 0, field)

        // Checked before the panel is shown, so the slide-in runs only when the panel was hidden
        // before.
        val wasPanelVisible = panelLayout.visibility == View.VISIBLE
        // While the list is showing the panel keeps its visibility, and only its content is
        // replaced.
        if (mapVisible) {
            panelLayout.visibility = View.VISIBLE
        }

        // Remove existing listener
        panelLayoutListener?.let { panelLayout.removeOnLayoutChangeListener(it) }

        // Analyze the bottoms of the map to calculate the edge padding if any
        fun setBottomPadding() {
            // Get the absolute top and bottom of the map view
            val containerRect = mapContainer?.getAbsoluteRect() ?: Rect()
            // The map's bottom is turned into container coordinates by adding its parent's
            // absolute top.
            val mapParent: ViewParent = mapView.parent
            val mapParentRect = (mapParent as? View)?.getAbsoluteRect() ?: Rect()
            // The gap between the map's bottom and the container's bottom; the panel covers the
            // map only by its height minus this gap.
            val bottomOfMapFromBottomOfParent = containerRect.bottom - (mapView.bottom + mapParentRect.top)

            // Get parent view dimensions
            val parentHeight = panelLayout.height.toFloat()

            // When sliding in, the panel moves from its own height to 0 over 400 ms while the
            // map's bottom padding follows it.
            if (animate && !wasPanelVisible) {
                panelLayout.translationY = parentHeight
                ValueAnimator.ofFloat(parentHeight, 0f).apply {
                    duration = 400
                    addUpdateListener { valueAnimator ->
                        val translation = valueAnimator.animatedValue as Float
                        panelLayout.translationY = translation
                        // With a 300 px panel and a 100 px gap, a translation of 150 gives 300 -
                        // 150 - 100 = 50 px, and the padding never goes below 0.
                        val paddingBottom =
                            (parentHeight - translation - bottomOfMapFromBottomOfParent).coerceAtLeast(0f).toInt()
                        mapView.setPadding(
                            mapView.paddingLeft,
                            mapView.paddingTop,
                            mapView.paddingRight,
                            paddingBottom
                        )
                    }
                    start()
                }
            } else {
                // Set translation of parent
                panelLayout.translationY = 0f

                // Keep the map content above the panel
                val paddingBottom =
                    (parentHeight - bottomOfMapFromBottomOfParent).coerceAtLeast(0f).toInt()

                mapView.setPadding(
                    mapView.paddingLeft,
                    mapView.paddingTop,
                    mapView.paddingRight,
                    paddingBottom
                )
            }
        }

        // Only update once the panel has been laid out
        panelLayoutListener = if (ViewCompat.isLaidOut(panelLayout) && !panelLayout.isLayoutRequested) {
            // When the panel is already laid out with no layout pending, its height is known, so
            // the padding is applied at once and no listener is kept.
            setBottomPadding()
            null
        } else {
            // Otherwise the padding waits for the next layout; the listener removes itself, and it
            // is stored so the next update can remove it if it has not yet fired.
            object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    setBottomPadding()
                }
            }.also { panelLayout.addOnLayoutChangeListener(it) }
        }
    }

    private fun attachMapView(mapView: TextFieldView) {
        this.mapView = mapView
        // The view is created with no saved state and then stopped, and the lifecycle hooks later
        // forward onStart and onResume to it.
        mapView.onCreate(null)
        mapView.onStop()
        // Everything below runs once the map is ready, after onScreenLoaded has already filled
        // pharmacies.
        mapView.getMapAsync { gMap ->
            googleMap = gMap

            // The location layer and its button are turned on only when permission is already
            // granted.
            if (LocationPermissions.hasLocationPermission(mainActivity)) {
                with(gMap) {
                    isMyLocationEnabled = true
                    uiSettings.isMyLocationButtonEnabled = true
                }
            }

            with(gMap) {
                mapType = GoogleMap.MAP_TYPE_NORMAL

                isIndoorEnabled = true

                uiSettings.isZoomControlsEnabled = true

                // Starting camera position, which stays in place if fitMapBounds cannot move the
                // camera.
                val position = LatLng(40.748368, -73.985809)
                moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))

                // Clears any markers already on the map before one is added for each pharmacy.
                clear()

                for (pharmacy in pharmacies) {
                    // Skip pharmacies that have no coordinates at all
                    if (pharmacy.lat == -1.0 && pharmacy.lng == -1.0) continue
                    // A pharmacy is skipped only when both coordinates are -1.0; markers take
                    // pharmacy_id as their title, which onMarkerClick can match.
                    val markerOptions = MarkerOptions()
                    markerOptions.position(LatLng(pharmacy.lat, pharmacy.lng))
                    markerOptions.title(pharmacy.pharmacy_id)
                    pharmacy.marker = addMarker(markerOptions)
                }

                // Move the camera to encircle all of the markers
                fitMapBounds()

                // Add callbacks to markers
                setOnMarkerClickListener { marker: Marker -> onMarkerClick(marker) }
            }
        }
    }

    /**
     * Updates the map to display the markers in the [googleMap].
     */
    private fun fitMapBounds() {
        // Fits the camera to the pharmacies that have both coordinates set, with the padding
        // widened around their midpoint.
        googleMap?.run {
            with(LatLngBounds.Builder()) {
                // maxLat and maxLng end up holding the lowest values seen, and minLat and minLng
                // the highest, so their averages give the midpoint.
                var maxLat = 90.0
                var maxLng = 180.0
                var minLat = -90.0
                var minLng = -180.0
                var hasCoordinates = false
                for (item in pharmacies) {
                    // Unlike the marker loop, a pharmacy is left out here if either coordinate is
                    // -1.0.
                    if (item.lat != -1.0 && item.lng != -1.0) {
                        include(LatLng(item.lat, item.lng))
                        hasCoordinates = true
                        if (item.lat < maxLat) maxLat = item.lat
                        if (item.lng < maxLng) maxLng = item.lng
                        if (item.lat > minLat) minLat = item.lat
                        if (item.lng > minLng) minLng = item.lng
                    }
                }

                // Add an offset
                if (hasCoordinates) {
                    // Latitudes 40.70 and 40.80 give a midpoint of 40.75, so the extra points fall
                    // at 40.74375 and 40.75625.
                    val latAverage = (minLat + maxLat) / 2
                    val lngAverage = (minLng + maxLng) / 2
                    // Widens the bounds to at least 0.0125 degrees on each axis, so a single
                    // pharmacy still gives an area and not a point. If no pharmacy has
                    // coordinates, nothing is added here.
                    include(LatLng(latAverage - 0.00625, lngAverage - 0.00625))
                    include(LatLng(latAverage + 0.00625, lngAverage + 0.00625))
                }

                try {
                    // The bounds get 42.5 dp of padding; the IllegalStateException is thrown when
                    // no point was included or when the map has no size yet, and the camera then
                    // stays where it was.
                    moveCamera(CameraUpdateFactory.newLatLngBounds(build(), dpToPx(42.5f).roundToInt()))
                } catch (e: IllegalStateException) {
                    // ignored
                }
            }
        }
    }
}
