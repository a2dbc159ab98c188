/*
 * A shared link movement method for TextViews that, when attached, preselects a clickable span so
 * keyboard focus starts on a link.
 */
package app.ui;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

public class ClickableSpanMovement extends LinkMovementMethod {
    private static ClickableSpanMovement sharedInstance = null;

    // Selects the first clickable span that starts after the current selection.
    private void selectNextClickableSpan(Spannable spannable) {
        // If the selection is collapsed or missing (min equals max), every span qualifies and the
        // earliest one wins. Example: with spans at 5 and 12 and a selection of 5 to 9, the span
        // at 12 is chosen.
        ClickableSpan[] spans = spannable.getSpans(0, spannable.length(), ClickableSpan.class);
        int selectionStart = Selection.getSelectionStart(spannable);
        int selectionEnd = Selection.getSelectionEnd(spannable);
        int min = Math.min(selectionStart, selectionEnd);
        int max = Math.max(selectionStart, selectionEnd);
        int nextStart = Integer.MAX_VALUE;
        int nextEnd = Integer.MAX_VALUE;
        for (ClickableSpan clickableSpan : spans) {
            int spanStart = spannable.getSpanStart(clickableSpan);
            if ((spanStart > min || min == max) && spanStart < nextStart) {
                nextEnd = spannable.getSpanEnd(clickableSpan);
                nextStart = spanStart;
            }
        }
        // nextEnd keeps its sentinel when no span qualifies, and then the selection is left
        // unchanged.
        if (nextEnd < Integer.MAX_VALUE) {
            Selection.setSelection(spannable, nextStart, nextEnd);
        }
    }

    /**
     * Creates the single shared instance on first use.
     */
    public static MovementMethod getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ClickableSpanMovement();
        }
        return sharedInstance;
    }

    @Override
    public void initialize(TextView textView, Spannable spannable) {
        super.initialize(textView, spannable);
        // Runs after the base setup, so a link is selected as soon as the text is attached.
        selectNextClickableSpan(spannable);
    }
}
