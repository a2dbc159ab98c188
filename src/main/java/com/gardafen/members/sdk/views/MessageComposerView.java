/*
 * Builds a chat composer: a rounded input field, an optional attachment button on the left, and on
 * the right either a mic button that switches between dictation and send, or a custom send button.
 * Typing goes through a text watcher. The watcher puts the mic into mic mode when the trimmed text
 * is empty and into send mode otherwise, or enables and disables the custom send button instead. A
 * mic tap in mic mode asks for RECORD_AUDIO through the activity's permission callback and then
 * starts the SpeechRecognizer. It cross-fades the field out and the live transcript in, and
 * detaches the watcher until stopListening reverses each of those steps. Typed or recognized text
 * reaches the caller through SubmitListener, and setEnabled(false) raises a full-size overlay that
 * swallows touches.
 */
package com.gardafen.members.sdk.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.navigation.FormController;
import app.navigation.ScreenNavigator;
import app.resources.ColorRes;
import app.resources.Dimens;
import app.resources.Drawables;
import app.screens.ConsultHost;
import app.screens.PhotoUploadScreen;
import app.ui.DimensionHelper;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.PhotoData;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.AttachmentPicker;
import com.gardafen.members.sdk.utils.AttachmentPicker.CancelCallback;
import com.gardafen.members.sdk.utils.AttachmentPicker.ErrorCallback;
import com.gardafen.members.sdk.utils.AttachmentPicker.PhotoCallback;
import com.gardafen.members.sdk.utils.AttachmentPicker.PickerConfiguration;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.chat.SendButton;

import java.util.ArrayList;

public class MessageComposerView
    extends FrameLayout
{
    /**
     * Shared by the text watcher, both submit paths and the speech callbacks; each submit path
     * clears it afterwards.
     */
    private RoundedEditText inputField;
    /**
     * Null until setCustomSubmitButton installs a view; disable() calls setEnabled on it, so a
     * custom button must be set before disable() is used.
     */
    private View submitButton;
    private MicButtonView micButton;
    /**
     * Null until setupAttachment runs, so getAttachmentButton can return null; the other members
     * that use it check for null first.
     */
    private ImageView attachmentButton;

    /**
     * Sits in the same area as the input field and is shown while listening, holding either
     * defaultHint or the latest partial transcript.
     */
    private TextView partialResultView;

    /**
     * Kept so addRecordingIndicator can place the indicator relative to the mic's end margin.
     */
    private FrameLayout.LayoutParams micLayoutParams;
    /**
     * The same object stays installed on inputField, so attachment and custom send button changes
     * widen its left and right margins in place.
     */
    private FrameLayout.LayoutParams inputLayoutParams;

    private MainActivity activity;
    private FormController host;

    private SubmitListener submitListener;
    /**
     * Run by onResults right after a non-empty speech result has been submitted.
     */
    private Runnable micEnabledCallback;

    /**
     * Created in the constructor, destroyed and nulled in onDetachedFromWindow, and rebuilt in
     * onAttachedToWindow.
     */
    private SpeechRecognizer speechRecognizer;
    private RecordingIndicatorView recordingIndicator;
    /**
     * Put back into partialResultView at the end of each listening session so the next session
     * starts from the hint.
     */
    private String defaultHint = SdkCore.sdkHelper.getLocalizedString("Say your message...");

    /**
     * Both transitions cancel a running animator before replacing it, and each end handler sets
     * this back to null.
     */
    private ValueAnimator transitionAnimator;
    private boolean isTransitioning;
    /**
     * True from startSpeech until stopListening; it blocks a second mic tap and turns a second
     * stop into a no-op.
     */
    private boolean isListening;

    /**
     * Side of the square attachment and custom send buttons.
     */
    private int buttonSize;
    /**
     * Side of the mic button; it also sizes the touch forwarder and the recording indicator.
     */
    private int micSize;

    private int buttonPadding;

    private int verticalMargin;
    private int bottomMargin;

    private View separatorView;
    /**
     * Set by enableAttachments and read through getDefaultConfiguration on every attachment tap.
     */
    private PickerConfiguration defaultConfiguration = null;

    public MessageComposerView(MainActivity activity, String hint, FormController host) {
        super(activity);

        this.activity = activity;
        this.host = host;

        // Only this first separator is kept, so setSeparatorBackgroundColor recolors it; the one
        // added after the input field is not referenced again.
        separatorView = ConsultHost.createSeparator(activity);
        addView(separatorView);

        // Scales with the SDK font size; for example, baseFontSize 2 gives a 50 px mic.
        micSize = Math.round(SdkCore.baseFontSize * 25f);

        // bottomMargin and buttonPadding both come from the composerSpacing dimension.
        bottomMargin = DimensionHelper.getPixelOffset(getContext(), Dimens.composerSpacing);
        buttonSize = DimensionHelper.getPixelOffset(getContext(), Dimens.composerButtonSize);

        verticalMargin = DimensionHelper.getPixelOffset(getContext(), Dimens.composerVerticalMargin);
        buttonPadding = DimensionHelper.getPixelOffset(getContext(), Dimens.composerSpacing);

        inputField = new RoundedEditText(activity, hint);
        addView(inputField);

        // Watch editText changes
        inputField.addTextChangedListener(textWatcher);

        // Both sides start at baseFontSize × 14; showAttachmentButton and setCustomSubmitButton
        // later replace one side with a button's footprint.
        int horizontalMargin = getHorizontalMargin();
        // Set up input field layout params
        inputLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        inputLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        inputLayoutParams.leftMargin = horizontalMargin;
        inputLayoutParams.rightMargin = horizontalMargin;
        inputField.setLayoutParams(inputLayoutParams);

        // Children are added in drawing order: separator, input, second separator, transcript
        // text, mic, touch forwarder, then overlay. Later children lie on top of earlier ones.
        addView(ConsultHost.createSeparator(activity));

        createPartialResultView();

        createMicButton();

        createSpeechRecognizer();

        // A single intent is built here and reused by the click lambda for every session; partial
        // results are requested so onPartialResults can update the transcript live.
        Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        micButton.setOnClickListener(v -> onMicClick(speechRecognizerIntent, v));

        // Added after the mic and larger than it, so it sits on top around the mic and receives
        // touches there first.
        addTouchForwarder();

        // Added last and lifted in Z, so when shown it covers every other child, including views
        // added later.
        createOverlay();
    }

    /**
     * The permission flags on the activity are cleared for any request code, but only 28469
     * dispatches a callback. One non-granted entry means denied, and an empty result array (an
     * interrupted request) is treated as denied too.
     */
    private void onPermissionResult(Runnable callback, Runnable deniedCallback, int requestCode, String[] permissions, int[] grantResults) {
        activity.isRequestingPermissions = false;
        activity.isPermissionDialogVisible = false;

        boolean allGranted = grantResults.length > 0;
        if (requestCode == 28469) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }

            if (allGranted) {
                callback.run();
            }
            else {
                deniedCallback.run();
            }
        }
    }

    /**
     * Unlike setEnabled(false), this leaves the overlay hidden and focus unchanged. It instead
     * clears the text and makes the field's fill transparent.
     */
    public void disable() {
        submitButton.setEnabled(false);
        partialResultView.setEnabled(false);
        if (attachmentButton != null) {
            attachmentButton.setEnabled(false);
        }
        inputField.setEnabled(false);
        micButton.setEnabled(false);

        // Clearing runs the text watcher, which returns the mic to mic mode or disables the custom
        // button, matching the now-empty field.
        inputField.setText("");

        setEditTextBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Propagates the state to every child, the overlay and separators included. It then shows or
     * hides the overlay and blocks or restores focus for the children.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);

            if (childView instanceof SendButton) {
                SendButton sendButton = (SendButton) childView;

                // Example: enabling with an empty field leaves a SendButton disabled; with "hi" in
                // the field it is enabled.
                sendButton.setEnabled(enabled && !TextUtils.isEmpty(inputField.getText()));
            } else {
                childView.setEnabled(enabled);
            }
        }

        if (enabled) {
            disabledOverlay.setVisibility(GONE);
            // FOCUS_BEFORE_DESCENDANTS is the ViewGroup default, so this undoes the block set when
            // disabling.
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        }
        else {
            disabledOverlay.setVisibility(VISIBLE);
            // Keeps the input and buttons from taking focus through navigation while the overlay
            // is up.
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }
    }

    /**
     * Assigned by createOverlay at the end of the constructor; setEnabled uses it without a null
     * check, so it must exist from construction on.
     */
    private View disabledOverlay;

    private void createOverlay() {
        disabledOverlay = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        disabledOverlay.setLayoutParams(params);

        disabledOverlay.setBackgroundColor(ContextCompat.getColor(getContext(), ColorRes.disabledOverlay));

        // Swallow touches while disabled without taking focus
        disabledOverlay.setClickable(true);
        disabledOverlay.setFocusable(false);

        // FrameLayout hit-testing and drawing follow Z order, so the maximum Z keeps the overlay
        // above every sibling whatever their elevation.
        disabledOverlay.setTranslationZ(Float.MAX_VALUE);

        // Hidden from accessibility services so screen readers skip the blank layer.
        disabledOverlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Starts hidden; only setEnabled shows it.
        disabledOverlay.setVisibility(GONE);
        addView(disabledOverlay);
    }

    public void setOnSubmitListener(SubmitListener listener) {
        submitListener = listener;
    }

    public void setOnMicEnabledListener(Runnable runnable) {
        micEnabledCallback = runnable;
    }

    public void hideAttachmentButton() {
        // The visibility check turns repeated calls into no-ops and puts the left margin back to
        // the default horizontal margin.
        if (attachmentButton != null && attachmentButton.getVisibility() != GONE) {
            attachmentButton.setVisibility(GONE);
            inputLayoutParams.leftMargin = getHorizontalMargin();

            inputField.setLayoutParams(inputLayoutParams);
        }
    }

    public void showAttachmentButton() {
        // Example: a 40 px button with zero side margins gives the field a left margin of 0 + 40 +
        // 0 = 40, so the text starts just after the button.
        if (attachmentButton != null && attachmentButton.getVisibility() != VISIBLE) {
            attachmentButton.setVisibility(VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) attachmentButton.getLayoutParams();
            inputLayoutParams.leftMargin = params.leftMargin + params.width + params.rightMargin;

            inputField.setLayoutParams(inputLayoutParams);
        }
    }

    public ImageView getAttachmentButton() {
        return attachmentButton;
    }

    /**
     * Shows the text and then disables the whole composer, overlay included, until
     * setEnabled(true) is called.
     */
    public void setText(String text) {
        inputField.setText(text);
        setEnabled(false);
    }

    public int getBottomMargin() {
        // Reads composerBottomMargin, a separate dimension from the bottomMargin field, which
        // comes from composerSpacing.
        return getResources().getDimensionPixelSize(Dimens.composerBottomMargin);
    }

    public View getMessagingSendButton() {
        return submitButton;
    }

    public void setCustomSubmitButton(View customSubmitButton) {
        // Hiding the mic is the signal the text watcher checks, together with a non-null
        // submitButton, to enable and disable this button instead of toggling mic mode.
        micButton.setVisibility(GONE);
        submitButton = customSubmitButton;
        submitButton.setContentDescription(SdkCore.sdkHelper.getLocalizedString("Send message"));
        submitButton.setBackgroundResource(Drawables.composerButtonBackground);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);

        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.setMargins(0, verticalMargin, 0, verticalMargin);

        submitButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        submitButton.setLayoutParams(params);

        submitButton.setOnClickListener(this::onSubmitClick);

        // Example: a 40 px button gives a 40 px right margin. The field already holds this params
        // object, and the addView below requests a layout that applies the change.
        inputLayoutParams.rightMargin = params.leftMargin + params.width + params.rightMargin;

        addView(submitButton);
    }

    public void setSeparatorBackgroundColor(int value) {
        separatorView.setBackgroundColor(value);
    }

    public void setEditTextBackgroundColor(int value) {
        // The fill is painted by RoundedEditText.onDraw behind the text.
        inputField.setBackgroundFillColor(value);
    }

    public void setEditTextStrokeColor(int value) {
        inputField.setStrokePaintColor(value);
    }

    public void setEditTextStrokeFocusedColor(int value) {
        inputField.setStrokePaintFocusedColor(value);
    }

    public void setEditTextHintColor(int value) {
        inputField.setHintTextColor(value);
    }

    public void setEditTextTextColor(int value) {
        inputField.setTextColor(value);
    }

    public void setHint(String hint) {
        inputField.setHint(hint);
    }

    /**
     * No error callback is passed. The configuration is fetched through getDefaultConfiguration on
     * each tap, so a later change to defaultConfiguration applies from the next tap.
     */
    public void enableAttachments() {
        PickerConfiguration config = new PickerConfiguration(
            true, true,
            true, null
        );

        defaultConfiguration = config;

        setupAttachment(
            this::onPhotoSelected,
            null,
            androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), Drawables.attachmentIcon, null),
            this::getDefaultConfiguration
        );
    }

    public void setupAttachment(
            PhotoCallback photoCallback,
            ErrorCallback errorCallback,
            Drawable pickerIcon, CancelCallback onClick
    ) {
        // One picker is created per call and captured by the click lambda.
        AttachmentPicker picker = new AttachmentPicker(activity, photoCallback, errorCallback);

        attachmentButton = new ImageView(getContext());
        attachmentButton.setImageDrawable(pickerIcon);
        attachmentButton.setContentDescription(SdkCore.sdkHelper.getLocalizedString("Attachment"));
        attachmentButton.setBackgroundResource(Drawables.composerButtonBackground);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);

        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        params.setMargins(0, verticalMargin, 0, verticalMargin);

        attachmentButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        attachmentButton.setLayoutParams(params);
        addView(attachmentButton);

        // The CancelCallback here serves only as the source of the PickerConfiguration, read again
        // at each tap.
        attachmentButton.setOnClickListener((v) -> {
            onAttachmentClick(picker, onClick, v);
        });

        // Starting GONE lets showAttachmentButton pass its visibility check, so it both reveals
        // the button and shifts the field's left margin.
        attachmentButton.setVisibility(GONE);
        showAttachmentButton();
    }

    private void startListeningTransition() {
        // ValueAnimator.cancel also fires onAnimationEnd, and the restore transition's end handler
        // hides partialResultView. The line below runs after the cancel, so the transcript stays
        // shown.
        if (transitionAnimator != null && transitionAnimator.isRunning()) {
            transitionAnimator.cancel();
        }

        partialResultView.setVisibility(VISIBLE);

        addRecordingIndicator();

        // Over 300 ms the field fades from 1 to 0.2 while the transcript rises from 0 to 0.8; at
        // the halfway value 0.6 they sit at 0.6 and 0.4.
        transitionAnimator = ValueAnimator.ofFloat(1f, 0.2f);
        transitionAnimator.setDuration(300L);

        transitionAnimator.start();

        transitionAnimator.addUpdateListener(this::applyFade);

        transitionAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                // Once faded, the field is made invisible so only the transcript and indicator
                // remain on screen.
                inputField.setVisibility(View.INVISIBLE);

                isTransitioning = false;
                transitionAnimator = null;
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {

            }
        });
    }

    /**
     * The transcript's alpha is always the complement of the field's.
     */
    private void applyFade(ValueAnimator animator) {
        float alpha = (float) animator.getAnimatedValue();

        inputField.setAlpha(alpha);

        partialResultView.setAlpha(1 - alpha);
    }

    /**
     * Same formula as applyFade, but stopListening drives it from 0 to 1, so the field returns to
     * full opacity and the transcript fades to 0.
     */
    private void restoreFade(ValueAnimator animator) {
        float alpha = (float) animator.getAnimatedValue();

        inputField.setAlpha(alpha);

        partialResultView.setAlpha(1 - alpha);
    }

    private void startSpeech(Intent intent) {
        ((ConsultHost) host).onSpeechInputStarted();
        // Invoke transition
        startListeningTransition();

        speechRecognizer.startListening(intent);
        isListening = true;

        // Detached for the session and re-attached in stopListening, so text changes while
        // listening don't toggle the mic mode.
        inputField.removeTextChangedListener(textWatcher);
        FieldUtils.hideKeyboard(activity);
    }

    private void showPermissionDenied() {
        activity.showErrorMessage(SdkCore.sdkHelper.getLocalizedString("Error") + ": " + SdkCore.sdkHelper.getLocalizedString("Microphone permission denied"));
    }

    /**
     * isMicActive reflects the watcher's last mode. An empty field starts dictation after the
     * permission check; otherwise the typed text is submitted.
     */
    private void onMicClick(Intent intent, View v) {
        if (isListening) {
            return;
        }

        if (micButton.isMicActive()) {
            // mic mode
            requestMicPermission(() -> startSpeech(intent), this::showPermissionDenied);
        }
        else {
            // send mode
            submitListener.onSubmit(inputField.getText().toString());
            // Clearing runs the watcher, which puts the mic back into mic mode.
            inputField.setText("");
        }
    }

    /**
     * Used only by the custom send button. It does nothing when no listener is set, and clearing
     * the field afterwards disables the button through the watcher.
     */
    private void onSubmitClick(View v) {
        if (submitListener != null) {
            submitListener.onSubmit(inputField.getText().toString());
            inputField.setText("");
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The custom-button branch is detected by the mic being GONE, which only
            // setCustomSubmitButton does.
            if (submitButton != null && micButton.getVisibility() == GONE) { // custom submit button
                // Trimming makes whitespace-only text count as empty, so "  " keeps the button
                // disabled or the mic in mic mode.
                if (s.toString().trim().isEmpty()) {
                    submitButton.setEnabled(false);
                }
                else {
                    submitButton.setEnabled(true);
                }
            }
            else {
                if (s.toString().trim().isEmpty()) {
                    micButton.setMicMode(true);
                }
                else {
                    micButton.setMicMode(false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) { }
    };

    //region Speech To Text
    private void stopListening() {
        // onEndOfSpeech, onError and onDetachedFromWindow can all call this; the guard makes every
        // call after the first a no-op.
        if (!isListening) {
            return;
        }

        // Cancelling fires the listening animator's end handler, which makes the field INVISIBLE.
        // Setting it VISIBLE further down therefore has to come after this cancel.
        if (transitionAnimator != null && transitionAnimator.isRunning()) {
            transitionAnimator.cancel();
        }

        // Cleared before the fade back, so a mic tap during the fade can start a new session.
        isListening = false;

        recordingIndicator.stopAnimation();

        inputField.addTextChangedListener(textWatcher);

        transitionAnimator = ValueAnimator.ofFloat(0f, 1f);

        // restoreFade then raises the field's alpha from 0 to 1.
        inputField.setVisibility(VISIBLE);

        micButton.resetMatrix();
        // Clears the visual state the recognizer's level callbacks left on the mic.
        micButton.setShadeAlpha(0);

        // addRecordingIndicator creates a new indicator each session, and this removes the current
        // one if it is still attached.
        if (indexOfChild(recordingIndicator) != -1) {
            removeView(recordingIndicator);
        }

        transitionAnimator.setDuration(300L);
        transitionAnimator.start();

        transitionAnimator.addUpdateListener(this::restoreFade);

        transitionAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) { }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                isTransitioning = false;
                transitionAnimator = null;
                // Resets the transcript to the hint and hides it for the next session, then hands
                // focus back to the composer.
                partialResultView.setVisibility(INVISIBLE);
                partialResultView.setText(defaultHint);
                requestFocus();
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) { }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) { }
        });
    }

    private void addRecordingIndicator() {
        // A fresh indicator is built each session; stopListening removes it.
        recordingIndicator = new RecordingIndicatorView(activity, micButton);

        int recordCircleSize = Math.round(SdkCore.baseFontSize * 15f);

        int topMargin = DimensionHelper.getPixelOffset(getContext(), Dimens.recordIndicatorTopOffset);

        // Example: baseFontSize 2 gives a 50 px mic and 30 px circles, so the indicator is 110 px
        // wide.
        FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(
                micSize + (recordCircleSize * 2),
                micSize
        );

        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.bottomMargin = bottomMargin;
        // Example: with a 20 px mic end margin this is −10. The indicator then spans from 10 px
        // past the right edge to 80 px in, extending 30 px beyond each side of the mic.
        params.rightMargin = micLayoutParams.rightMargin - recordCircleSize;
        params.topMargin = verticalMargin + topMargin;

        recordingIndicator.setLayoutParams(params);

        addView(recordingIndicator);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first attach reuses the recognizer created in the constructor; later attaches
        // rebuild one after a detach destroyed it.
        if (speechRecognizer == null) {
            createSpeechRecognizer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The UI is reset before the recognizer is destroyed; nulling it lets onAttachedToWindow
        // recreate it.
        if (isListening) {
            stopListening();
        }
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        super.onDetachedFromWindow();
    }

    private void createSpeechRecognizer() {
        // Callbacks drive the UI. Level changes scale the mic, and end of speech and any error
        // both end the session through stopListening. Final results are submitted.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);

        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {

            }

            @Override
            public void onBeginningOfSpeech() {

            }

            @Override
            public void onRmsChanged(float rmsdB) {
                // The raw level is passed straight through; MicButtonView does any scaling.
                micButton.setMicScale(rmsdB);
            }

            @Override
            public void onBufferReceived(byte[] buffer) {

            }

            @Override
            public void onEndOfSpeech() {
                stopListening();
            }

            @Override
            public void onError(int error) {
                // Every error code is handled the same way: the session ends and nothing is
                // reported to the user.
                stopListening();
            }

            @Override
            public void onResults(Bundle results) {
                ArrayList<String> resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                if (resultList != null && resultList.size() > 0) {
                    // Index 0 is the recognizer's top hypothesis; partial results use the same
                    // choice.
                    String sendValue = resultList.get(0);

                    submitListener.onSubmit(sendValue);
                    micEnabledCallback.run();
                }

                // Runs whether or not a result arrived.
                inputField.setText("");
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                ArrayList<String> resultList = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                // An empty or missing list leaves the previous transcript in place.
                if (resultList != null && resultList.size() > 0) {
                    partialResultView.setText(resultList.get(0));
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {

            }
        });
    }

    private void createPartialResultView() {
        partialResultView = new TextView(activity);
        partialResultView.setTextColor(Color.BLACK);
        partialResultView.setText(defaultHint);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Example: baseFontSize 2 gives top and bottom margins of 30 px, left 54 px and right 120
        // px. The right margin of 60 units exceeds the mic's 25-unit size.
        params.topMargin = Math.round(SdkCore.baseFontSize * 15);
        params.leftMargin = Math.round(SdkCore.baseFontSize * 27);
        params.rightMargin = Math.round(SdkCore.baseFontSize * 60);
        params.bottomMargin = Math.round(SdkCore.baseFontSize * 15);
        partialResultView.setLayoutParams(params);

        addView(partialResultView);
        // Starts hidden; startListeningTransition shows it.
        partialResultView.setVisibility(INVISIBLE);
    }
    //endregion

    private void createMicButton() {
        micButton = new MicButtonView(activity, host);
        // Labeled as a send control although it also starts dictation, depending on its mode.
        micButton.setContentDescription(SdkCore.sdkHelper.getLocalizedString("Send"));

        int endMargin = DimensionHelper.getPixelOffset(getContext(), Dimens.micButtonEndMargin);

        micLayoutParams = new FrameLayout.LayoutParams(micSize, micSize);
        micLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // Unlike the other buttons, the mic gets an end margin from micButtonEndMargin.
        micLayoutParams.setMargins(0, verticalMargin, endMargin, verticalMargin);
        micButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        micButton.setLayoutParams(micLayoutParams);

        // The field starts empty, and the watcher only reacts to later changes, so the mode is set
        // here.
        micButton.setMicMode(true);

        addView(micButton);
    }

    // Enlarged touch area around the mic button that forwards its touches to it
    private void addTouchForwarder() {
        View touchForwarder = new ForwardingTouchView(activity);
        // Example: a 50 px mic with 10 px bottomMargin gives a 70 px square, pinned to the end
        // edge with no end margin.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                micSize + (bottomMargin * 2),
                micSize + (bottomMargin * 2)
        );

        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        touchForwarder.setLayoutParams(params);
        addView(touchForwarder);
    }

    private void requestMicPermission(Runnable callback, Runnable deniedCallback) {
        // Runtime permissions start at API 23; below that an install-time grant is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.run();
        }
        else if (hasMicPermission()) {
            callback.run();
        }
        else {
            // When the activity reports auto-fit disabled, nothing is requested and neither
            // callback runs, so the mic tap does nothing.
            boolean disableAutoFitWindow = activity.isAutoFitWindowDisabled();

            if (disableAutoFitWindow == false) {
                // These flags are cleared in onPermissionResult whatever the outcome.
                activity.isRequestingPermissions = true;
                activity.isPermissionDialogVisible = true;

                activity.setPermissionCallback(((requestCode, permissions, grantResults) -> {
                    onPermissionResult(callback, deniedCallback, requestCode, permissions, grantResults);
                }));

                String[] permissions = {
                        Manifest.permission.RECORD_AUDIO
                };

                // This request code must match the one onPermissionResult checks before running a
                // callback.
                activity.requestPermissions(permissions, 28469);
            }
        }
    }

    /**
     * checkSelfPermission exists from API 23; requestMicPermission calls this only on API 23 and
     * above.
     */
    @SuppressLint("NewApi")
    public boolean hasMicPermission() {
        return (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    private PickerConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    private int getHorizontalMargin() {
        // Example: baseFontSize 2 gives 28 px on each side.
        return Math.round(SdkCore.baseFontSize * 14);
    }

    private void onAttachmentClick(
        AttachmentPicker picker, CancelCallback configurationCallback, View v
    ) {
        // The configuration is read at tap time rather than when setupAttachment ran.
        PickerConfiguration config = configurationCallback.getConfiguration();
        picker.show(config);
    }

    private void onPhotoSelected(PhotoData photo) {
        // Returns silently when the named screen isn't registered, so the photo is dropped.
        Screen photoScreen = SdkCore.analytics.getScreenByName("QuickBloxPhotoModal");

        if (photoScreen == null) {
            return;
        }

        // The photo and this composer travel to the upload screen through the screen's data map.
        photoScreen.data.put("photo_data", photo);
        photoScreen.data.put("photo_modal_action_data", this);

        PhotoUploadScreen photoUploadScreen = new PhotoUploadScreen();

        photoUploadScreen.screen = photoScreen;
        photoUploadScreen.setPhotoUuid(photo.uuid);

        ScreenNavigator navigator = activity.rootNavigator;

        // When a modal with its own navigator is showing, the upload screen opens on top of that
        // modal; otherwise it opens from the root navigator.
        if (navigator.modalScreen != null &&
            navigator.modalScreen.navigator != null
        ) {
            navigator.modalScreen.navigator.showModalScreen(photoUploadScreen, null);
        }
        else {
            navigator.showModalScreen(photoUploadScreen, null);
        }
    }

    //region Classes
    public interface SubmitListener {
        /**
         * Receives the untrimmed typed text or the top speech hypothesis.
         */
        void onSubmit(String value);
    }

    /**
     * A non-static inner class, so it can reach micButton.
     */
    private class ForwardingTouchView
        extends View
    {
        public ForwardingTouchView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // The event keeps the forwarder's coordinates; it is not translated into the mic's
            // space.
            return micButton.onTouchEvent(e);
        }
    }
    //endregion
}
