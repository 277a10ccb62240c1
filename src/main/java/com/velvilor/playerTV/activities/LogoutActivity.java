/*
 * Shows the logout screen and, when opened with a true LOGOUT extra, posts a logout request; its
 * login button hands control to CheckIdleMode.login.
 */
package com.velvilor.playerTV.activities;

import android.util.Log;
import android.view.View;

import com.velvilor.playerTV.CheckIdleMode;
import com.velvilor.playerTV.R;
import com.velvilor.playerTV.components.NoopHttpResponseHandler;
import com.velvilor.playerTV.utils.HttpUtils;

import cz.msebera.android.httpclient.Header;

public class LogoutActivity extends VelvilorBaseActivity {


    @Override
    protected void onResume() {
        super.onResume();
        setContentView(R.layout.activity_logout);
        boolean forceLogout = getIntent().getBooleanExtra("LOGOUT", false);
        // The extra is removed after it is read, so a later resume with the same intent doesn't
        // send the request again.
        getIntent().removeExtra("LOGOUT");
        if(forceLogout) {
             logout();
        }
    }

    private void logout() {
        Log.i("velvilor", "Logging out ....");
        HttpUtils.post("user/logout", null, new NoopHttpResponseHandler(this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // A 302 reply counts as finished; other failures go to the base handler.
                if(statusCode != 302) {
                    super.onFailure(statusCode, headers, response, e);
                }
            }
        });
    }

    public void login(View v) {
        CheckIdleMode.login(this);
    }
}
