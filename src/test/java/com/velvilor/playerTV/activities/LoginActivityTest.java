package com.velvilor.playerTV.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.velvilor.playerTV.R;
import com.velvilor.playerTV.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        Stub.server();
    }

    @Test
    public void formLoginReachesPlayer() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Stub.await(() -> a.findViewById(R.id.loginForm).getVisibility() == View.VISIBLE);
        ((EditText) a.findViewById(R.id.user)).setText("ivan");
        ((EditText) a.findViewById(R.id.pass)).setText("123456");
        a.findViewById(R.id.loginButton).performClick();
        Stub.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showHelp", false));
    }
}
