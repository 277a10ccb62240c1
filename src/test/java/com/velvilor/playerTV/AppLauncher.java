/*
 * Starts the app under Robolectric from the manifest's launcher activity and prints what the
 * screen shows; with -Dcode it types the user (default "guest") and the code, presses Login and
 * prints the next screen. settle runs the main looper 30 times with 100 ms sleeps, about 3 s, so
 * replies from background threads get posted and handled before printing. print walks the view
 * tree depth first, writes each shown TextView's text or its hint in brackets when empty, and ends
 * with the latest toast.
 */
package com.velvilor.playerTV;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velvilor.playerTV.utils.VelviLorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here, from the launcher activity that the manifest
 * names, and prints what the screen shows. With -Dcode (and -Duser) it types them and presses
 * Login, then prints the screen that login opens. Run by the README, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = show(launch);
        String code = System.getProperty("code");
        // Without -Dcode only the launcher screen is printed.
        if (code != null) {
            ((EditText) screen.findViewById(R.id.user)).setText(System.getProperty("user", "guest"));
            ((EditText) screen.findViewById(R.id.pass)).setText(code);
            screen.findViewById(R.id.loginButton).performClick();
            settle();
            // When login starts no activity, the same screen is printed again, with any toast it
            // showed.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                show(next);
            } else {
                print(screen);
            }
        }
    }

    private static Activity show(Intent intent) throws Exception {
        // The launch intent names its activity class, which Robolectric then builds and takes
        // through setup.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        print(screen);
        return screen;
    }

    private static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            VelviLorUtils.sleep(100);
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so hidden parts are skipped.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
