// The start command (README): runs the launcher activity in Robolectric, the Android host here, against the API
// server stand-in, and writes a picture of each screen it shows to target/screens/. Run:
//   mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package server;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.gardafen.members.AppMainActivity;
import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import app.navigation.FormController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        try (ApiServer server = new ApiServer(0, Paths.get("stubs/server/data").toAbsolutePath())) {
            System.out.println("API stand-in at " + server.url());
            playservices.Device.signApp(RuntimeEnvironment.getApplication());
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("pref_server", server.url()).commit();
            ActivityController<AppMainActivity> controller = Robolectric.buildActivity(AppMainActivity.class).create();
            MainActivity activity = controller.get();
            File out = new File("target/screens");
            out.mkdirs();
            FormController shown = null;
            int count = 0;
            for (int i = 0; i < 100; i++) {
                if (i == 1) {
                    // the first screen is pictured as onCreate left it; then the activity comes up
                    controller.start().postCreate(null).resume().visible();
                }
                FormController top = activity.rootNavigator.screenStack.peek();
                if (top != shown && top.screen != null) {
                    shown = top;
                    File png = new File(out, String.format("%02d-%s.png", ++count, top.screen.name));
                    picture(activity.getWindow().getDecorView(), png);
                    System.out.println("shows screen " + top.screen.name + ": " + png);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
        }
    }

    private static void picture(View view, File png) throws Exception {
        if (view.getWidth() == 0) {
            android.util.DisplayMetrics screen = view.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, screen.widthPixels, screen.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
