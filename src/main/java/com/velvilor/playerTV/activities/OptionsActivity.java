/*
 * Shows the account screen: the stored email, the stored code and a subscription line built from
 * the user JSON kept at login. Its logout button posts a logout request and, once that ends in
 * success or a 302, clears the stored credentials and returns to login.
 */
package com.velvilor.playerTV.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velvilor.playerTV.R;
import com.velvilor.playerTV.components.NoopHttpResponseHandler;
import com.velvilor.playerTV.utils.HttpUtils;
import com.velvilor.playerTV.utils.VelviLorUtils;

import cz.msebera.android.httpclient.Header;

public class OptionsActivity extends VelvilorBaseActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);
        setupInfo();
    }

    private void setupInfo() {
        String email = VelviLorUtils.getEmail();
        TextView v = (TextView) findViewById(R.id.username);
        v.setText(email);
        String pass = VelviLorUtils.getCredentials().pass;
        v = (TextView) findViewById(R.id.pass);
        v.setText(pass);
        getSubscription();
    }

    public void logout(View view) {
        // Success or a 302 redirect both clear the credentials through loginAgain; any other
        // failure goes to the base handler, and the credentials stay stored.
        HttpUtils.post("user/logout", null, new NoopHttpResponseHandler(this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loginAgain();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                if (statusCode == 302) {
                    loginAgain();
                } else {
                    super.onFailure(statusCode, headers, response, e);
                }
            }
        });
    }

    private void loginAgain() {
        VelviLorUtils.clearStoredCredentialsAndLogin(this, false);
    }

    /**
     * Without a stored user the line shows only noSubscription. With one, paying chooses expires
     * or expired, and sub_till is appended after a space. If reading fails, paying stays false. So
     * a missing sub_till gives expired with nothing after it, while a missing paying field still
     * shows the date that was read.
     */
    public void getSubscription() {
        String msg;
        String status;
        if (VelviLorUtils.getUser() != null) {
            String db = "";
            boolean paying = false;
            try {
                db = VelviLorUtils.getUser().getString("sub_till");
                paying = VelviLorUtils.getUser().getBoolean("paying");
            } catch (Exception e) {
                Log.e("velvilor", e.getMessage());
            }
            if (paying) {
                status = getResources().getString(R.string.expires);
                msg = status + " " + db;
            } else {
                status = getResources().getString(R.string.expired);
                msg = status + " " + db;
            }
        } else {
            status = getResources().getString(R.string.noSubscription);
            msg = status;
        }

        TextView tv = (TextView) findViewById(R.id.subscriptionExpires);
        tv.setText(msg);
    }

    public void back(View v) {
        finish();
    }
}
