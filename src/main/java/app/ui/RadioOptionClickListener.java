/*
 * Click listener that holds two radio buttons, each with its own action, a dismiss action and the
 * activity.
 */
package app.ui;

import android.view.View;
import android.widget.RadioButton;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.utils.PhotoStreams;

/**
 * Every field is final and set once in the constructor. onClick passes all of them, along with the
 * clicked view, to PhotoStreams.handleRadioOptionClick, so the choice of which action runs depends
 * on that helper and the view that was clicked.
 */
public final class RadioOptionClickListener implements View.OnClickListener {
    public final RadioButton optionOneButton;
    public final Runnable optionOneAction;
    public final RadioButton optionTwoButton;
    public final Runnable optionTwoAction;
    public final Runnable onDismissAction;
    public final MainActivity callback;

    public RadioOptionClickListener(RadioButton optionOneButton, Runnable optionOneAction, RadioButton optionTwoButton, Runnable optionTwoAction, Runnable onDismissAction, MainActivity callback) {
        this.optionOneButton = optionOneButton;
        this.optionOneAction = optionOneAction;
        this.optionTwoButton = optionTwoButton;
        this.optionTwoAction = optionTwoAction;
        this.onDismissAction = onDismissAction;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // The view that was clicked goes last in the argument list.
        PhotoStreams.handleRadioOptionClick(this.optionOneButton, this.optionOneAction, this.optionTwoButton, this.optionTwoAction, this.onDismissAction, this.callback, view);
    }
}
