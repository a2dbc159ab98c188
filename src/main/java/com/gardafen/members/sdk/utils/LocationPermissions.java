/*
 * Runs a location consent flow and fetches device locations for one MainActivity. start() either
 * shows a tip alert or goes straight on; accepting the tip then checks Google Play services, then
 * location settings (resolving them through a system dialog), then the runtime permission, and
 * reports the outcome to the FormController. onReady runs whenever the flow stops early: the tip
 * is dismissed, Play services are missing, or the settings can't be satisfied. The fetch methods
 * store each fix in lastLocation, pass it to SdkCore.sdkHelper and the caller's listener, and turn
 * SdkCore.isAnalyticsEnabled off while a system dialog or live location request is pending.
 * start() must run before any flow step, since it sets onReady and listener.
 */
package com.gardafen.members.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;

import app.navigation.FormController;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import app.ui.TdLog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.Priority;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;

import java.util.ArrayList;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.common.GoogleApiAvailability;

public class LocationPermissions {

    private MainActivity activity;
    /**
     * Set by start(); the flow runs it when it ends without a permission result, so it must be
     * non-null before the flow runs.
     */
    private Runnable onReady;
    private FusedLocationProviderClient locationClient;
    /**
     * Set by start() and used only by the consent flow; the location fetch methods take their own
     * listener parameter instead.
     */
    private FormController listener;
    /**
     * Carries the five-second timeout of requestLocationUpdate.
     */
    private Handler handler;
    /**
     * Null until a fetch succeeds; both fetch paths overwrite it and getLocation() returns it.
     */
    private Location lastLocation;
    /**
     * Kept in a field so onPause can dismiss whichever Play services dialog is on screen.
     */
    private Dialog playServicesDialog;
    /**
     * Remembered so onPause dismisses the activity alert only when it is the location tip.
     */
    private String alertTitle;

    public LocationPermissions(MainActivity activity) {
        super();
        this.activity = activity;
        // new Handler() binds to the looper of the constructing thread, so the constructor must
        // run on a thread with a looper, normally the main thread.
        handler = new Handler();
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
    }

    //region Helper Methods

    private static void runSuccess(Runnable onAllowed, LocationSettingsResponse reponse) {
        // Only success matters here; the settings response itself is ignored.
        onAllowed.run();
    }

    private static void runFailure(Runnable onDenied, Exception e) {
        onDenied.run();
    }

    //endregion

    //region Handlers

    private void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both activity flags are cleared for every request code, before the code is checked.
        activity.isAwaitingResult = false;
        activity.isRequestingPermissions = false;
        // Matches the request code passed in requestLocationPermission; any other code leaves the
        // listener uncalled.
        if (requestCode == 12345) {
            // An interrupted request delivers no results and counts as denied
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                listener.onLocationPermissionGranted();
            } else {
                listener.onLocationPermissionDenied();
            }
        }
    }

    private void onAlertAccepted(FormField field) {
        activity.closeAlert(true, false);
        // The allowed preference is saved only when location is not disabled, but the flow
        // continues either way.
        if (!FieldUtils.isLocationDisabled()) {
            SdkCore.setBooleanPref("pref_location_allowed", true);
        }
        continueFlow();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int numRef) {
        dialogInterface.dismiss();
    }

    //endregion

    //region Public Static Methods

    public static boolean hasLocationPermission(Context context) {
        // Runtime permissions exist only from API 23; at API 22 or below the permission is granted
        // at install, so the check short-circuits to true and never calls checkSelfPermission,
        // which older versions lack.
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ||
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    //endregion

    //region Private Methods

    private void continueFlow() {
        checkPlayServices();
    }

    private void onLocationSettingsSatisfied() {
        checkLocationPermissionPrompt();
    }

    /**
     * requestPermissions needs API 23; this method is reached only from
     * checkLocationPermissionPrompt when SDK_INT is above LOLLIPOP_MR1.
     */
    @SuppressLint("NewApi")
    private void requestLocationPermission() {
        activity.isAwaitingResult = true;
        activity.isRequestingPermissions = true;
        // The activity's permission callback is replaced on each request, so only the latest
        // request's result is routed here.
        activity.setPermissionCallback((requestCode, permissions, grantResults)
                -> onRequestPermissionsResult(requestCode, permissions, grantResults));
        activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                12345);
    }

    private void showLocationTipAlert() {
        ArrayList<FormField> alertButtons = new ArrayList<>();
        FormField okButton = new FormField();
        okButton.title = SdkCore.sdkHelper.getLocalizedString("Okay");
        okButton.color = "purple";
        okButton.clickActionListener = formField -> {
            onAlertAccepted(formField);
        };
        alertButtons.add(okButton);
        // The title comes from the listener and is stored so onPause can recognise this alert.
        alertTitle = listener.getLocationAlertTitle();
        activity.showAlert(
                alertTitle,
                SdkCore.sdkHelper.getLocalizedString("HERE'S A TIP"),
                listener.getLocationAlertMessage(),
                SdkCore.sdkHelper.getLocalizedString("Not now"),
                alertButtons,
                false,
                () -> {
                    // Choosing "Not now" ends the flow through onReady without saving the allowed
                    // preference, so the tip shows again on the next start().
                    onTipDismissed();
                });
    }

    private void onTipDismissed() {
        onReady.run();
    }

    private void showPlayServicesError(Activity activity) {
        GoogleApiAvailability playServicesAvailability = GoogleApiAvailability.getInstance();
        if (playServicesAvailability != null) {
            // getErrorDialog can return null when the error can't be resolved by the user; the
            // plain AlertDialog below covers that case.
            playServicesDialog = playServicesAvailability.getErrorDialog(activity, playServicesAvailability.isGooglePlayServicesAvailable(activity), 0);
        }
        if (playServicesDialog != null) {
            playServicesDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(SdkCore.sdkHelper.getLocalizedString("GOOGLE PLAY SERVICES UNAVAILABLE"));
            builder.setPositiveButton(activity.getString(android.R.string.ok), (dialog, which) -> dismissDialog(dialog,which));
            builder.setMessage(SdkCore.sdkHelper.getLocalizedString("Google Play Services are unavailable. Please install Google Play Services and try again."));
            playServicesDialog = builder.create();
            playServicesDialog.show();
        }
    }

    private boolean hasPlayServices() {
        boolean hasPlayServices = false;
        GoogleApiAvailability playServicesAvailability = GoogleApiAvailability.getInstance();
        // Only ConnectionResult.SUCCESS counts; any other status, such as an outdated version,
        // makes this false.
        if (playServicesAvailability != null && playServicesAvailability.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            hasPlayServices = true;
        }
        return hasPlayServices;
    }

    private void checkPlayServices() {
        boolean hasPlayServices = hasPlayServices();
        TdLog.infoChunked(this, " step3 hasPlayServices: " + hasPlayServices);
        if (hasPlayServices) {
            checkLocationSettings();
        } else {
            // onReady runs before the error dialog is shown, so the caller continues while the
            // dialog is still on screen.
            onReady.run();
            showPlayServicesError(activity);
        }
    }

    private void checkLocationPermissionPrompt() {
        final boolean locationPermissionAllowed = hasLocationPermission(activity);
        // Example: on API 30 without the grant this is true and the system prompt is requested; on
        // API 22, or once granted, it is false.
        boolean shouldDisplayLocationPermissionsPrompt = !locationPermissionAllowed && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
        TdLog.infoChunked(this," step4 shouldDisplayLocationPermissionsPrompt: " + shouldDisplayLocationPermissionsPrompt);
        // Проверять разрешение, что бы запросить фактическое местоположение
        if (shouldDisplayLocationPermissionsPrompt) {
            requestLocationPermission();
        } else {
            // With the permission already held, the listener hears "granted" directly and no
            // prompt is shown.
            listener.onLocationPermissionGranted();
        }
    }

    private void checkLocationSettings() {
        FieldUtils.LocationSettingsCallback readyListener = new FieldUtils.LocationSettingsCallback() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
                TdLog.infoChunked(this," step3 LocationSettingsResponse SUCCESS!");
                onLocationSettingsSatisfied();
            }

            @Override
            public void onFailure(Exception e) {
                // Only a ResolvableApiException can open the system settings dialog; any other
                // failure ends the flow through onReady.
                if (!(e instanceof ResolvableApiException)) {
                    onLocationSettingsFailed();
                    return;
                }
                // Analytics stay off while the settings dialog is up; both the result listener and
                // the catch turn them back on.
                SdkCore.isAnalyticsEnabled = false;
                TdLog.error(this," step3 LocationSettingsResponse NOT satisfied: " + e.getMessage());
                try {
                    ResolvableApiException resolvable =
                            (ResolvableApiException) e;
                    // The result listener is registered before the dialog starts, so the activity
                    // result can't arrive with no handler.
                    activity.setActivityResultListener((requestCode, resultCode, data) -> {
                        SdkCore.isAnalyticsEnabled = true;
                        activity.isAwaitingResult = false;
                        // 357418 matches the code passed to startResolutionForResult and -1 is
                        // Activity.RESULT_OK; a cancel or any other code counts as denied.
                        if (requestCode == 357418 && resultCode == -1) {
                            TdLog.infoChunked(this, " step3 User ACCEPTED location setting prompt");
                            onLocationSettingsSatisfied();
                        } else {
                            TdLog.error(this, " step3 User DENIED location setting prompt");
                            onLocationSettingsFailed();
                        }
                    });
                    activity.isAwaitingResult = true;
                    resolvable.startResolutionForResult(activity, 357418);
                } catch (IntentSender.SendIntentException ignored) {
                    SdkCore.isAnalyticsEnabled = true;
                    onLocationSettingsFailed();
                }
            }
        };
        FieldUtils.checkLocationSettings(activity, readyListener);
    }

    private void onLocationSettingsFailed() {
        onReady.run();
    }

    //endregion

    //region Public Methods

    public void onPause() {
        // Ensure any displayed alerts are dismissed!
        if (activity.isAlertShowing() && activity.currentAlertTitle != null && alertTitle != null && activity.currentAlertTitle.equals(alertTitle)) {
            // Reached only when the alert on screen has the title stored by showLocationTipAlert,
            // so other alerts survive the pause.
            TdLog.infoChunked(this," activity PAUSED, dismissing location alert with title: " + alertTitle);
            activity.dismissAlert(false, true, null, false);
        }
        if (playServicesDialog != null && playServicesDialog.isShowing()) {
            playServicesDialog.dismiss();
            // Cleared so the field no longer holds a dismissed dialog.
            playServicesDialog = null;
        }
    }


    public void onDestroy() {
    }

    public static boolean isLocationAllowed() {
        // The preference defaults to false, so before the tip is accepted this is true only at API
        // 22 or below.
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ||
                SdkCore.getBooleanPref("pref_location_allowed", false));
    }

    public void start(Runnable onReady, FormController listener) {
        this.onReady = onReady;
        this.listener = listener;
        // Example: location not disabled and preference false gives true and shows the tip; with
        // the preference true the flow skips straight to the Play services check.
        boolean shouldDisplayLocationSelectedFirstTimeAlert = !FieldUtils.isLocationDisabled() && !isLocationAllowed();
        TdLog.infoChunked(this, " step1 shouldDisplayLocationSelectedFirstTimeAlert: " + shouldDisplayLocationSelectedFirstTimeAlert);
        if (shouldDisplayLocationSelectedFirstTimeAlert) {
            showLocationTipAlert();
        } else {
            continueFlow();
        }
    }

    public void getCurrentLocation(FormController listener, Runnable onStart, Runnable onComplete, Runnable onFailure) {
        if (onStart != null) {
            onStart.run();
        }
        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
        // One high-accuracy fix; the completion listener fires on success and failure alike, and
        // onLocationResult separates the two.
        Task<Location> locationTask = this.locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken());
        locationTask.addOnCompleteListener((task) -> {
            onLocationResult(listener, onComplete, onFailure, task);
        });
    }

    public Location getLocation() {
        return lastLocation;
    }

    private void onLocationResult(FormController listener, Runnable onComplete, Runnable onFailure, Task<Location> task) {
        // getResult would throw on a failed task, so it is read only after isSuccessful; a
        // successful task can still give null when no fix is available, which is treated as
        // failure.
        Location location = task.isSuccessful() ? task.getResult() : null;
        if (task.isSuccessful() && location != null) {
            lastLocation = location;
            // The SDK helper is updated before the listener and onComplete, so they see the new
            // location there.
            SdkCore.sdkHelper.updateLocation(lastLocation);
            listener.onLocationUpdated(lastLocation);
            if (onComplete != null) {
                onComplete.run();
            }
        } else {
            // The exception can be null, as for a cancelled task, so it is logged only when
            // present.
            Exception e = task.getException();
            if (e != null) {
                TdLog.debug(this,e.getMessage());
            }
            if (onFailure != null) {
                onFailure.run();
            }
        }
    }

    public void requestLocationUpdate(FormController listener, Runnable onLocationNotFound, Runnable onUpdateRequested, Runnable onComplete) {
        // Fetch the last known location
        Task<Location> locationTask = this.locationClient.getLastLocation();
        // The success listener is tied to the activity's lifecycle, and no failure listener is
        // attached, so a failed lookup runs none of the callbacks.
        locationTask.addOnSuccessListener(activity, (location) -> {
            onLastLocation(listener, onComplete, onUpdateRequested, onLocationNotFound, location);
        });
    }

    private void onLocationTimeout(LocationCallback locationCallback, Runnable onLocationNotFound) {
        // Привести счетчики / флаги в их исходное состояние
        SdkCore.isAnalyticsEnabled = true;

        // Отменить этот запрос локации...
        LocationServices.getFusedLocationProviderClient(activity)
                .removeLocationUpdates(locationCallback);

        // Перейти к вызову onLocationNotFound, так как мы ничего не нашли
        onLocationNotFound.run();
        // Logged after onLocationNotFound has run.
        TdLog.error(this," location request timed out");
    }

    /**
     * A cached location completes at once; a null one starts live updates guarded by a timeout,
     * and onUpdateRequested and onLocationNotFound are then called without null checks, so callers
     * must supply both.
     */
    private void onLastLocation(FormController listener, Runnable onComplete, Runnable onUpdateRequested, Runnable onLocationNotFound, Location location) {
        TdLog.infoChunked(this," getLastLocation: " + location);
        if (location != null) {
            lastLocation = location;
            SdkCore.sdkHelper.updateLocation(lastLocation);
            listener.onLocationUpdated(lastLocation);
            if (onComplete != null) {
                onComplete.run();
            }
        } else {
            // Отметить, когда мы начали запрашивать местоположение
            final long startMillis = System.currentTimeMillis();

            TdLog.infoChunked(this," requesting location update");

            // Create a location request
            LocationRequest locationRequest = new LocationRequest();
            // An interval of zero asks for updates as fast as the provider can deliver them.
            locationRequest.setInterval(0L);

            // Analytics stay off until the first callback or the timeout turns them back on.
            SdkCore.isAnalyticsEnabled = false;

            // Setup a location callback
            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    SdkCore.isAnalyticsEnabled = true;

                    // Время, которое потребовалось для обретения locationResult.getLocations ()
                    long locationTime = System.currentTimeMillis() - startMillis;

                    TdLog.infoChunked(this," time: " + locationTime + " millis, locationResult: " + locationResult);
                    // A null or empty result reports not found but leaves updates and the timeout
                    // running, so onLocationNotFound can run more than once.
                    if (locationResult != null && locationResult.getLocations().size() != 0) {
                        // Only the first location of the batch is used.
                        Location locationFound = locationResult.getLocations().get(0);
                        if (locationFound == null) {
                            onLocationNotFound.run();
                        } else {
                            // Удалить таймаут
                            handler.removeCallbacksAndMessages(null);

                            // The removeCallbacksAndMessages(null) call just above clears every
                            // pending post on this handler, which cancels this request's timeout
                            // before the fix is stored.
                            lastLocation = locationFound;

                            // Stop receiving location updates
                            LocationServices
                                    .getFusedLocationProviderClient(activity)
                                    .removeLocationUpdates(this);

                            // Обновить местоположение приложения, найденное для последующих запросов
                            SdkCore.sdkHelper.updateLocation(lastLocation);

                            listener.onLocationUpdated(lastLocation);

                            if (onComplete != null) {
                                onComplete.run();
                            }
                        }
                    } else {
                        onLocationNotFound.run();
                    }
                }
            };

            // Запустите обновление местоположения с onLocationCallback
            LocationServices.getFusedLocationProviderClient(activity)
                    .requestLocationUpdates(locationRequest, locationCallback, null);

            // Runs right after the request is registered, before any result arrives.
            onUpdateRequested.run();

            // Add a five second timeout
            handler.postDelayed(() -> {
                // If no fix has cancelled it within 5000 ms, the timeout stops the updates, turns
                // analytics back on and reports not found.
                onLocationTimeout(locationCallback, onLocationNotFound);
            }, 5000);
        }
    }

    public void autoEnableLocation(Runnable onAllowed, Runnable onDenied) {
        // All four conditions must hold; otherwise the method returns without running either
        // callback.
        boolean isAppReadyToUseLocation = !FieldUtils.isLocationDisabled() && isLocationAllowed() && hasLocationPermission(activity) && hasPlayServices();
        TdLog.infoChunked(this," isAppReadyToUseLocation, shouldAutoEnableCurrentLocation: " + isAppReadyToUseLocation);
        if (!isAppReadyToUseLocation) {
            return;
        }
        // Setup location request
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(0L);

        // Build the location settings request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // Check the location settings
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity)
                .checkLocationSettings(builder.build());

        // Run Success callback when the task response is received
        if (onAllowed != null) {
            // The settings check runs whether or not a callback is given; each listener is
            // attached only when its runnable is non-null.
            task.addOnSuccessListener((locationSettingsResponse) -> {
                runSuccess(onAllowed, locationSettingsResponse);
            });
        }

        // Task Failure handler
        if (onDenied != null) {
            // The exception is dropped; onDenied only learns that the settings check failed.
            task.addOnFailureListener((e) -> {
                runFailure(onDenied, e);
            });
        }
    }

    //endregion
}
