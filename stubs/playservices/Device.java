// Stand-in for what a real device gives the app that Robolectric's device lacks: the installed app's
// package is signed (with a development certificate, as a debug build is), as Play services and the
// app's root check read it. The start and each test's fresh install call it.
package playservices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

public final class Device {

    private Device() {
    }

    public static void signApp(Context context) {
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        app.signatures = new Signature[] {new Signature("development certificate".getBytes(StandardCharsets.UTF_8))};
    }
}
