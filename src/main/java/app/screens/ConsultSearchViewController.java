/*
 * Drives a searchable option field whose top row is a 'Current Location' entry, and can fill that
 * field from the device position. Filtering rebuilds the shared options list from the field's
 * search_data: a current-location row goes first, then every option whose text contains the query.
 * Choosing the top row, or entering the screen with no value, goes through
 * mainActivity.locationPermissions. A location update starts a background thread that
 * reverse-geocodes the position and posts the match back to the main handler, which decorates the
 * search field and, for a country, a state field. SdkCore.isAnalyticsEnabled is switched off while
 * a geocode is in progress.
 */
package app.screens;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.view.View;

import app.navigation.FormController;
import navigation.SearchFormController;
import app.forms.RequestLocationKt;
import app.ui.TdLog;
import app.ui.FontStyles;
import app.ui.StyleTypefaceSpan;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.ThreadUtils;
import com.gardafen.members.sdk.views.TdFieldView;

import analytics.ScreenEvent;
import analytics.UpdateSource;

import app.api.ApiRequest;

import styles.Inset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SearchFormController, adding logic for controlling the current location item.
 */
public final class ConsultSearchViewController extends SearchFormController {

    /**
     * <p>Runnable that clears the current location input.
     */
    private Runnable clearLocationAction = () -> clearCurrentLocationInput();

    /**
     * <p>Runnable that puts the search field into its loading state.
     */
    private Runnable resetSearchAction = () -> resetSearchField();

    /**
     * Appends to the shared options list, which filterOptions clears first. A filter of "Ohio"
     * followed by a space and the localized current_location string becomes "Ohio". If the filter
     * is the 'Current Location' string, or location search is disabled, the filter becomes empty
     * and every option passes, because any text contains "".
     */
    private void addFilteredLocations(final String filterText,
                                      final ArrayList<JSONObject> filterOptions) {
        // need to remove the extra 'Current Location' text in the search field, which the search
        // field inserts when running the filter
        String inlineText = SdkCore.sdkHelper.getLocalizedString("current_location");
        // replace strips every occurrence of the space-plus-suffix, not just a trailing one.
        String modifiedFilter = filterText.replace(" " + inlineText, "");
        if (modifiedFilter.equals(SdkCore.sdkHelper.getLocalizedString("Current Location")) ||
                !mainActivity.locationSearchEnabled) {
            modifiedFilter = "";
        }
        // The synthetic row uses the same localized string for text and value, and index 0 puts it
        // above all filtered rows, which onOptionSelected relies on when it treats position 0 as
        // the location request.
        JSONObject currentLocation = new JSONObject();
        try {
            currentLocation.put("text", SdkCore.sdkHelper.getLocalizedString("Current Location"));
            currentLocation.put("value", SdkCore.sdkHelper.getLocalizedString("Current Location"));
            options.add(0, currentLocation);
        } catch (Exception e) {
        }
        // adds according to filtered results
        for (JSONObject o : filterOptions) {
            String optionText = o.optString("text");
            // Both sides are lowercased with Locale.ENGLISH, so matching ignores case and the
            // device locale; for example the query "oh" keeps "Ohio" and "Idaho" but not "Texas".
            String filterQuery = modifiedFilter.toLowerCase(Locale.ENGLISH);
            if (optionText.toLowerCase(Locale.ENGLISH).contains(filterQuery)) {
                options.add(o);
            }
        }
        // Index 0 is skipped so the row just inserted stays on top; later rows with the same text,
        // for instance one shipped inside search_data, are taken out.
        if (options.size() > 1) {
            for (int i = 1; i < options.size(); i++) {
                // remove extra current_location item if present but not at top of list
                if (options.get(i).optString("text")
                        .equals(SdkCore.sdkHelper.getLocalizedString("Current Location"))) {
                    options.remove(i);
                }
            }
        }
    }

    /**
     * Builds "label + space + localized current_location". For the label "Texas" (5 characters),
     * span 0 to 5 is bold, and span 5 to the end (the space and the suffix) is light italic.
     */
    private void setDecoratedLocationText(final TdFieldView fieldView,
                                          final String locationLabel) {
        SpannableStringBuilder combinedString = new SpannableStringBuilder(locationLabel);
        int labelTextPosition = combinedString.length();
        combinedString.append(" ");
        combinedString.append(SdkCore.sdkHelper.getLocalizedString("current_location"));
        combinedString.setSpan(
                new StyleTypefaceSpan(FontStyles.regularBodyFont().inBold().getTypeface()), 0,
                labelTextPosition, 0);
        combinedString.setSpan(new StyleTypefaceSpan(
                        FontStyles.regularBodyFont().inLight().inItalics().getTypeface()),
                labelTextPosition,
                combinedString.length(), 0);
        // The search field goes through the inherited setDecoratedSearchText; any other field view
        // gets the text set directly.
        if (fieldView == searchField) {
            setDecoratedSearchText(combinedString);
        } else {
            fieldView.setDecoratedText(combinedString);
        }
    }

    /**
     * Returns the field's search_data only when it is a JSONArray. It returns null for a null view
     * or for any other value type, so callers check for null before looping.
     */
    private JSONArray getSearchData(final TdFieldView fieldView) {
        if (fieldView == null) return null;
        JSONArray searchData = null;
        Object searchDataObj = FieldUtils.getValue(fieldView.getField(), "search_data");
        if (searchDataObj instanceof JSONArray) {
            searchData = (JSONArray) searchDataObj;
        }
        return searchData;
    }

    /**
     * Some field views have no close button, hence the null check.
     */
    private void hideCloseButton(final TdFieldView fieldView) {
        View closeButton = fieldView.getCloseButton();
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }
    }

    /*************
     * PRIVATE   *
     *************/

    /**
     * Method that runs when the clearLocationAction is triggered; clears the search text and
     * stops the search field's loading state.
     */
    private void clearCurrentLocationInput() {
        // Posted to the main handler on every geocode failure path and passed to the permission
        // code as its clear callback, so it must only touch views from the main thread.
        TdLog.infoChunked(this, " running clearCurrentLocationInputAction ");
        // Remove any extra 'Current Location' rows below the first one
        if (options.size() > 1) {
            for (int i = 1; i < options.size(); i++) {
                if (options.get(i).optString("text")
                        .equals(SdkCore.sdkHelper.getLocalizedString("Current Location"))) {
                    options.remove(i);
                }
            }
        }
        // Empty text counts as current-location text in isCurrentLocationText, so a later geocode
        // pass is not blocked by this reset.
        setSearchText("");
        searchField.hideLoading();
        hideCloseButton(searchField);
    }

    /**
     * Method that runs when the resetSearchAction is triggered. Shows the search field's loading
     * state.
     */
    private void resetSearchField() {
        // Handed to getCurrentLocation as a callback; it puts the field in the same loading state
        // that onLocationUpdated sets.
        searchField.showLoading();
        hideCloseButton(searchField);
    }

    /**
     * Views that are not TdFieldView are ignored. The horizontal inset scales with the base font
     * size; for example, a base of 16 gives round(16 * 11.5) = 184.
     */
    private void applyViewSpacing(final View view) {
        if (!(view instanceof TdFieldView)) {
            return;
        }
        TdFieldView fieldView = (TdFieldView) view;
        fieldView.applyInset(Inset.HORIZONTAL, Math.round(SdkCore.baseFontSize * 11.5f), 0);
    }

    /**
     * Small wrapper so addFieldViews can post the spacing for one field as a lambda.
     */
    private void applyFieldViewSpacing(FormField field) {
        applyViewSpacing(field.view);
    }

    /**
     * The search text is set to 'Current Location' before the request, so that
     * isCurrentLocationText holds when the geocoder thread later checks it. resetSearchAction and
     * clearLocationAction are the callbacks given to the permission code.
     */
    private void requestCurrentLocation(final FormController formController) {
        setSearchText(SdkCore.sdkHelper.getLocalizedString("Current Location"));
        mainActivity.locationPermissions
                .getCurrentLocation(formController, resetSearchAction, null,
                        clearLocationAction);
    }

    /**
     * Geocoder.getFromLocation blocks, so it runs on its own thread. Every change to views is
     * posted back through mainActivity.getMainHandler(). The left-icon tweak runs on the calling
     * thread before the thread starts.
     */
    private void runCurrentLocationGeocoder(final Location location) {
        searchField.getLeftIcon().setAdjustViewBounds(false);

        Runnable runnable = new Runnable() {
            /**
             * Decorates the field with the text value of the applicable option for the given address
             * results.
             */
            private void applyGeocodedMatch(final List<android.location.Address> addressesList,
                                            final JSONArray options, final String state) {

                boolean matchingCountryFound = false;
                String searchFieldText = "";
                String searchFieldValue = "";
                String fieldNameHint = "";

                // Field names other than country_cd, state and province leave searchFieldText
                // empty, so nothing is decorated and only the loading state is cleared.
                if (searchField.getField().name.equals("country_cd")) {
                    String country = addressesList.get(0).getCountryName();
                    String countryCode = addressesList.get(0).getCountryCode();
                    fieldNameHint = "country";
                    TdLog.infoChunked(this, " Geocoder, resolved country: " + country);
                    for (int i = 0; i < options.length(); i++) {
                        JSONObject option = options.optJSONObject(i);
                        if (option != null) {
                            String text = option.optString("text");
                            String value = option.optString("value");
                            // A null country code or an option with an empty value can never
                            // match.
                            if (countryCode != null && !value.isEmpty() && (
                                    countryCode.equalsIgnoreCase(value) ||
                                            (countryCode.equalsIgnoreCase("US")
                                                && value.equalsIgnoreCase("USA")))) {
                                matchingCountryFound = true;
                                TdLog.infoChunked(this, " Geocoder, found matching country: " +
                                        text + " - " + value);
                                searchFieldText = text;
                                searchFieldValue = value;
                                break;
                            }
                        }
                    }
                } else if (searchField.getField().name.equals("state") ||
                        searchField.getField().name.equals("province")) {
                    // Here the admin area is matched against option text, not value; for example,
                    // "California" matches an option whose text is "california".
                    fieldNameHint = "state";

                    for (int i = 0; i < options.length(); i++) {
                        JSONObject option = options.optJSONObject(i);
                        if (option != null) {
                            String text = option.optString("text");
                            if (state != null && !text.isEmpty() &&
                                    state.equalsIgnoreCase(text)) {
                                matchingCountryFound = true;
                                searchFieldText = text;
                                searchFieldValue = option.optString("value");
                                TdLog.infoChunked(this, " Geocoder, found matching " +
                                        "state/province: " + searchFieldText +
                                        " - " + searchFieldValue);
                                break;
                            }
                        }
                    }
                }

                // An empty searchFieldText means no option matched.
                if (!searchFieldText.isEmpty()) {
                    // The value comparison is made before decorating, so it reflects the value
                    // that was selected before this geocode.
                    boolean currentFieldValueMatchesResultValue = searchFieldValue
                            .equals(searchField.getFieldValue());
                    setDecoratedLocationText(searchField, searchFieldText);
                    // only update the screen if the newly fetched value does not already match
                    // the current selected value
                    if (!currentFieldValueMatchesResultValue) {
                        // updateScreen is skipped when the geocoded option's value equals the
                        // field's current value, so re-resolving the same place does not refresh
                        // the screen.
                        updateScreen(screen);
                    }
                    // After a country match, the first fieldViews key containing "state" (in the
                    // map's iteration order) whose view is a TdFieldView is taken as the state
                    // field.
                    if (matchingCountryFound && fieldNameHint.equals("country")) {

                        TdFieldView stateField = null;
                        Set<String> stateFieldKeys = fieldViews.keySet();
                        for (String fieldKey : stateFieldKeys) {
                            if (!fieldKey.contains("state")) continue;
                            View view = fieldViews.get(fieldKey);
                            if (view != null && view instanceof TdFieldView) {
                                stateField = (TdFieldView) view;
                                break;
                            }
                        }

                        if (stateField != null) {
                            JSONArray stateOptions = getSearchData(stateField);
                            if (stateOptions != null) {
                                for (int i = 0; i < stateOptions.length(); i++) {
                                    JSONObject option = stateOptions.optJSONObject(i);
                                    if (option != null) {
                                        String text = option.optString("text");
                                        if (state != null && !text.isEmpty() &&
                                                state.equalsIgnoreCase(text)) {
                                            TdLog.infoChunked(this, " Geocoder, found matching " +
                                                    "state/province for state field: " +
                                                    searchFieldText +
                                                    " - " + searchFieldValue);

                                            // The state field is labelled with the geocoder's
                                            // admin-area string, not with the matched option's
                                            // text.
                                            setDecoratedLocationText(stateField, state);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs whether or not a match was found, ending the loading state started in
                // onLocationUpdated.
                hideCloseButton(searchField);
                searchField.hideLoading();
                // This re-enables analytics after run() disabled it on the success path; the
                // failure paths re-enable it before posting clearLocationAction.
                SdkCore.isAnalyticsEnabled = true;
            }

            /**
             * Runs a geocoder on the given location, populating matching locations
             */
            @Override
            public void run() {
                // Every branch below re-enables analytics, either directly or later in
                // applyGeocodedMatch.
                SdkCore.isAnalyticsEnabled = false;
                // If the field text no longer holds the current-location phrase (for example, the
                // user typed a query), the result is dropped and clearLocationAction empties the
                // field.
                if (isCurrentLocationText()) {
                    Geocoder geocoder = new Geocoder(mainActivity);
                    if (Geocoder.isPresent()) {
                        TdLog.infoChunked(this, " Geocoder is present");
                        try {
                            List<android.location.Address> addresses;
                            // Asks for at most 10 addresses for the coordinates. An IOException,
                            // for instance on network failure, goes to the catch below.
                            addresses = geocoder.getFromLocation(location.getLatitude(),
                                    location.getLongitude(), 10);
                            TdLog.infoChunked(this, " Geocoder returned " + addresses + " addresses");
                            JSONArray options = getSearchData(searchField);
                            // A match needs at least one address and a search_data array;
                            // otherwise the input is cleared.
                            if (addresses != null && addresses.size() != 0 && options != null) {
                                String state = addresses.get(0).getAdminArea();
                                TdLog.infoChunked(this, " Geocoder, resolved state: " + state);
                                // addresses, options and state are effectively final, so the
                                // lambda can carry them to the main thread.
                                mainActivity.getMainHandler().post(() -> {
                                    applyGeocodedMatch(addresses, options, state);
                                });
                            } else {
                                SdkCore.isAnalyticsEnabled = true;
                                mainActivity.getMainHandler().post(clearLocationAction);
                            }
                        } catch (IOException e) {
                            TdLog.error(this, " CurrentLocationGeocoder error: " + e.getMessage());
                            SdkCore.isAnalyticsEnabled = true;
                            mainActivity.getMainHandler().post(clearLocationAction);
                        }
                    } else {
                        SdkCore.isAnalyticsEnabled = true;
                        mainActivity.getMainHandler().post(clearLocationAction);
                    }
                } else {
                    SdkCore.isAnalyticsEnabled = true;
                    mainActivity.getMainHandler().post(clearLocationAction);
                }
            }

        };

        // The thread is named after the method, which makes it easy to identify in thread dumps.
        ThreadUtils.Companion
                .newThread(runnable, "ConsultSearchViewController_runCurrentLocationGeocoder")
                .start();
    }

    /**
     * Utility method for checking if the search field text is either empty or contains the
     * 'Current Location' text.
     *
     * @return - Evaluates true if value is blank or contains 'Current Location'.
     */
    private boolean isCurrentLocationText() {
        // Lowercases with the default locale and uses contains, so text that includes the phrase
        // among other words also counts.
        String fieldText = searchField.getText().toLowerCase();
        String currentLocation = SdkCore.sdkHelper.getLocalizedString("Current Location").toLowerCase();
        return searchField.getText().isEmpty() ||
                fieldText.contains(currentLocation);
    }

    /**
     * Method that determines whether the given field's text exists as a valid option in this
     * control's search data.
     */
    private boolean isValidSearchOption(TdFieldView fieldView) throws JSONException {
        // The comparison of option text with currentText ignores case. getJSONObject and getString
        // throw JSONException when an entry or its text is missing, and onAction treats that as
        // invalid.
        JSONArray options = getSearchData(searchField);
        String currentText = fieldView.getText();
        boolean isValidOption = false;
        for (int i = 0; i < options.length(); i++) {
            String optionText = options.getJSONObject(i).getString("text");
            if (optionText.equalsIgnoreCase(currentText)) {
                isValidOption = true;
                break;
            }
        }
        return isValidOption;
    }

    /********************
     * PUBLIC OVERRIDES *
     ********************/

    @Override
    public void onScreenEntered(final ScreenEvent screenEvent,
                        final HashMap<UpdateSource, Object> updateData) {
        // super runs first so the search field's value has been loaded before it is checked.
        super.onScreenEntered(screenEvent, updateData);
        boolean searchFieldValueExists = !(searchField.getFieldValue() == null ||
                searchField.getFieldValue().isEmpty());
        TdLog.infoChunked(this, " onScreenEntered, searchFieldValueExists: " + searchFieldValueExists);
        // if there isn't a value for the search field, request the current location data
        if (!searchFieldValueExists) {
            // When the field is empty, automatic location enabling is attempted, with
            // requestCurrentLocation as the callback to run.
            mainActivity.locationPermissions
                    .autoEnableLocation(() -> requestCurrentLocation(this), null);
        }
    }

    @Override
    public String getOptionText(final int optionPosition) {
        // Positions index the filtered options list directly, so row 0 is the current-location
        // row.
        return options.get(optionPosition).optString("text");
    }

    @Override
    public void onOptionSelected(final int optionPosition) {
        // the first row is 'Current Location'; request location permission for it
        if (optionPosition == 0) {
            // This controller is passed as the listener, and it overrides
            // onLocationPermissionGranted and onLocationPermissionDenied below.
            mainActivity.locationPermissions
                    .start(clearLocationAction, this);
        } else {
            // build options selected value for parsing on update screen
            HashMap<String, Object> selectedOptionsData = new HashMap<>();
            // selectedValues holds one entry keyed by the field name; for example, choosing
            // {"text":"Texas","value":"TX"} on field "state" gives {"state":"TX"}.
            selectedOptionsData.put(searchField.getField().name,
                    options.get(optionPosition).optString("value"));
            selectedValues = new JSONObject(selectedOptionsData);
            setSearchText(options.get(optionPosition)
                    .optString("text"));
        }
        endEditing();
        // Resets the list to every option, so the next time it opens it is unfiltered.
        filterOptions("");
        hideOptions();
    }

    @Override
    public void onAction(final Action action, final FormField actionField) {
        // With an actionField, an empty value or the bare 'Current Location' value sends the
        // action to handleFieldAction. Any other case must match an option's text, or a localized
        // error naming the field title is shown and super is not called.
        if (actionField != null && ((searchField.getFieldValue() == null ||
                searchField.getFieldValue().isEmpty()) ||
                searchField.getFieldValue().equals(SdkCore.sdkHelper.getLocalizedString("Current Location")))) {
            handleFieldAction(actionField);
        } else {
            boolean isValid = false;
            try {
                isValid = isValidSearchOption(searchField);
            } catch (JSONException e) {
                // do nothing
            }
            if (isValid) {
                super.onAction(action, actionField);
            } else {
                String errorMessage = SdkCore.sdkHelper
                        .getLocalizedString("%s field is invalid", searchField.getField().title);
                mainActivity.showErrorMessage(errorMessage);
            }
        }
    }

    /**
     * Steps run in this order: clear, rebuild from search_data with the current-location row,
     * notify the adapter, then let super apply its own filtering.
     */
    @Override
    public void filterOptions(final String query) {
        // re-populate the options list with original options
        options.clear();
        // get all options included w/ the field
        ArrayList<JSONObject> filteredOptions = new ArrayList<>();
        JSONArray data = getSearchData(searchField);
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                // optJSONObject yields null for array entries that are not objects.
                filteredOptions.add(data.optJSONObject(i));
            }
        }
        addFilteredLocations(query, filteredOptions);
        rowAdapter.notifyDataSetChanged();
        super.filterOptions(query);
    }

    @Override
    public void onScreenLoaded(final Screen screen) {
        super.onScreenLoaded(screen);
        // Spacing is applied after super has loaded the screen and its search field.
        applyViewSpacing(searchField);
    }

    @Override
    public void populateField(final FormField field) {
        // Option-search fields never reach super.populateField. They show the text of the option
        // whose value equals the stored string; for example, stored "TX" shows "Texas". With no
        // match they are left as they are.
        if (field.params.contains("TDFieldOptionSearch") && field.view instanceof TdFieldView) {
            TdFieldView fieldView = (TdFieldView) field.view;
            Object fieldValue = getStoredValue(field.name, screen.name);
            JSONArray options = getSearchData(fieldView);
            if (fieldValue instanceof String && options != null) {
                for (int i = 0; i < options.length(); i++) {
                    JSONObject option = options.optJSONObject(i);
                    if (option != null) {
                        String studiedOptionValue = option.optString("value");
                        if (!studiedOptionValue.isEmpty() && studiedOptionValue.equals(
                                fieldValue)) {
                            if (fieldView == searchField) {
                                setSearchText(option.optString("text"));
                            } else {
                                fieldView.setDecoratedText(
                                        new SpannableStringBuilder(option.optString("text")));
                            }
                            return;
                        }
                    }
                }
            }
            return;
        }
        super.populateField(field);
    }

    @Override
    public ApiRequest buildRequestParams() {
        // super builds params first. Afterwards, the current_location suffix is stripped from the
        // option-search entries in formState.values; the params object that was returned is not
        // touched here.
        ApiRequest params = super.buildRequestParams();
        Set<String> formFieldKeys = fieldViews.keySet();
        for (String key : formFieldKeys) {
            View view = fieldViews.get(key);
            if (view instanceof TdFieldView) {
                TdFieldView fieldView = (TdFieldView) view;
                if (fieldView.getField().params.contains("TDFieldOptionSearch")) {
                    Object value =
                            formState.values.get(fieldView.getField().name);
                    if (value instanceof String) {
                        String modifiedValue =
                                ((String) value).replace(" " + SdkCore.sdkHelper.getLocalizedString
                                        ("current_location"), "");
                        formState.values.put(fieldView.getField().name,
                                modifiedValue);
                    }
                }
            }
        }
        return params;
    }

    @Override
    public void addFieldViews(final List<FormField> hiddenFields) {
        super.addFieldViews(hiddenFields);
        for (FormField field : hiddenFields) {
            if (field.params.contains("TDFieldOptionSearch") && field.view instanceof TdFieldView) {
                // Spacing is posted to the main handler so it runs after the current message, once
                // the views have been added.
                mainActivity.getMainHandler().post(() -> applyFieldViewSpacing(field));
            }
        }
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        TdLog.error(this, " location permissions DENIED");
        // Runs the same clearing used for geocode failures.
        clearLocationAction.run();
    }

    @Override
    public void onLocationPermissionGranted() {
        TdLog.infoChunked(this, " location permission granted");
        // Asks for the position again now that permission exists, which sets the search text to
        // 'Current Location' first.
        requestCurrentLocation(this);
    }

    @Override
    public void onLocationUpdated(final Location location) {
        super.onLocationUpdated(location);
        TdLog.infoChunked(this, " onLocationUpdated: " + location);
        // The loading state shown here is ended by applyGeocodedMatch or
        // clearCurrentLocationInput.
        searchField.showLoading();
        hideCloseButton(searchField);
        runCurrentLocationGeocoder(location);
        // navRequest is updated after the geocoder thread has been started, and independently of
        // its result.
        navRequest = RequestLocationKt.addLocationParams(navRequest, location);
    }

}
