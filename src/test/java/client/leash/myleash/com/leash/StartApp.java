package client.leash.myleash.com.leash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. With the server stand-in running, it starts the app from
 * its launcher as Android would, prints the visible texts of the screen that shows and saves it
 * as target/start-1.png; then it logs in with the stand-in's account and does the same for the
 * next screen (target/start-2.png) and for the home screen under it (target/start-3.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends RobolectricHost {

    @Test
    public void start() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        bindBluetoothService();
        ActivityController<LeashWorld> home = Robolectric.buildActivity(LeashWorld.class, launcher).setup();
        Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        show(login, 1);

        Intent next = logIn();
        Activity screen = Robolectric.buildActivity(LeashList.class, next).setup().get();
        show(screen, 2);

        home.pause().resume();
        show(home.get(), 3);
    }

    private void show(Activity activity, int number) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + number + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start-" + number + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  screenshot: target/start-" + number + ".png");
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().length() > 0 ? textView.getText().toString() : "[" + textView.getHint() + "]";
            System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
