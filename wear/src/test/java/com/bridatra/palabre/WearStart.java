package com.bridatra.palabre;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.palabre.common.DataLayer;
import com.bridatra.palabre.service.WearableMessageListenerServiceWear;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The watch app's start command (README): Robolectric hosts the app. The application starts from the manifest, then
 * the launcher activity, or the one that the system properties intent.action and intent.data open; the listener is
 * handed a /REFRESH message whose payload is the JSON file named by refresh, if given. The looper is settled, a
 * screenshot is written to the file named by screenshot (default target/screen.png) and the screen's texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-xhdpi")
public class WearStart {

    @Test
    public void start() throws Exception {
        Intent intent = System.getProperty("intent.action") == null
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.bridatra.palabre")
                : new Intent(System.getProperty("intent.action"), System.getProperty("intent.data") == null ? null
                        : Uri.parse(System.getProperty("intent.data")));
        Class<? extends Activity> activityClass = Class.forName(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        String refresh = System.getProperty("refresh");
        if (refresh != null) {
            byte[] payload = Files.readAllBytes(Paths.get(refresh));
            Robolectric.buildService(WearableMessageListenerServiceWear.class).create().get()
                    .onMessageReceived(DataLayer.message("/REFRESH", payload));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String png = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
