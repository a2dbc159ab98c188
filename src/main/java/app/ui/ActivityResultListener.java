/*
 * Callback contract for receiving an activity's result: request code, result code and data.
 */
package app.ui;

import android.content.Intent;

public interface ActivityResultListener {
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
