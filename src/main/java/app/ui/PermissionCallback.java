package app.ui;

/** Receives the result of a runtime permission request made through the main activity. */
public interface PermissionCallback {
    void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
