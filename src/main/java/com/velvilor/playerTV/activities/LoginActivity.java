/*
 * Signs the device in with a stored or typed code, then checks the server for a newer APK and
 * either installs it or opens the player. onResume builds the login layout each time and goes
 * straight to doLogin when credentials are already stored; otherwise it shows the login form or
 * the duplicate-session notice. doLogin waits for network on a single worker thread, then sends
 * the login request on the UI thread. A good reply stores the uid, email, user object and server
 * clock offset, and then startCheckForUpdate reads the version file. An update found by version
 * number or by uid range is downloaded, checked against the installed package and handed to the
 * system installer; any other outcome starts PlayerActivity.
 */
package com.velvilor.playerTV.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvilor.playerTV.PlayerApp;
import com.velvilor.playerTV.R;
import com.velvilor.playerTV.components.NoopHttpResponseHandler;
import com.velvilor.playerTV.model.Credentials;
import com.velvilor.playerTV.utils.HttpUtils;
import com.velvilor.playerTV.utils.VelviLorUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends VelvilorBaseActivity {
    /**
     * True only when the last panel shown through showView was the login form, meaning the user
     * had to type a code; startApp passes it to the player as the showHelp extra.
     */
    private boolean showHelp;

    /**
     * One worker thread, so repeated doLogin calls queue one after another instead of waiting for
     * network side by side.
     */
    private ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back presses are consumed here and never reach the base class, so Back does nothing on
        // this screen.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // A login already under way finishes; then the worker thread ends.
        timer.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A true EXIT extra closes the activity at once, before any layout or login work is done.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        // The layout is set in onResume rather than onCreate, so every resume rebuilds the views
        // and runs the login flow again.
        setContentView(R.layout.login);
        VelviLorUtils.showCenteredToast(this, R.string.tryingInternet);

        final TextView v = (TextView) findViewById(R.id.pass);
        v.requestFocus();
        v.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once the code field holds exactly the configured number of characters, focus
                // moves to the login button; shorter or longer input leaves focus in the field.
                int digitsInCode = getResources().getInteger(R.integer.numberOfDigitsInCode);
                if (s.length() == digitsInCode) {
                    findViewById(R.id.loginButton).requestFocus();
                }
            }
        });
        // Stored credentials skip the form and log in at once; without them, a true showWarning
        // extra shows the duplicate-session notice instead of the form.
        if (VelviLorUtils.checkStoredCredentials(this)) {
            doLogin();
        } else {
            if (getIntent().hasExtra("showWarning") && getIntent().getBooleanExtra("showWarning", false)) {
                showView(R.id.duplicateSession);
            } else {
                showView(R.id.loginForm);
            }
        }
    }

    /**
     * Click handler for the login button. Both fields must be non-blank, and whitespace-only
     * counts as blank. They are saved before use, and a failed save shows the generic error
     * without sending a request.
     */
    public void login(View v) {
        String user = ((EditText) findViewById(R.id.user)).getText().toString();
        String pass = ((EditText) findViewById(R.id.pass)).getText().toString();

        if (StringUtils.isBlank(user) || StringUtils.isBlank(pass)) {
            showCenteredToast(getResources().getString(R.string.fillThemAll));
            return;
        }
        if (VelviLorUtils.saveCredentials(this, user, pass)) {
            doLogin();
        } else {
            showCenteredToast(R.string.error);
        }
    }

    /**
     * hideAllViews runs on the calling thread, so this must be called on the UI thread. The worker
     * checks for network up to 7 times, sleeping 7.5 s after each failed check, which is at most
     * 52.5 s of waiting. It then goes on to the login request whether or not network appeared.
     */
    private void doLogin() {
        hideAllViews();
        timer.execute(() -> {
            for (int i = 0; i < 7; i++) {
                if (PlayerApp.isNetworkAvailable(this))
                    break;
                // Each failed check shows the trying-internet toast again.
                runOnUiThread(() -> showCenteredToast(R.string.tryingInternet));
                try {
                    Thread.sleep(7500);
                } catch (Exception e) {
                }
            }
            // The toast and the request go back to the UI thread, because performNetworkLogin and
            // the panels it shows touch views.
            runOnUiThread(() -> {
                showVersionToast();
                performNetworkLogin();
            });
        });

    }

    /**
     * In order to work, stored credentials should be stored before calling this
     */
    protected void performNetworkLogin() {
        Map<String, String> loginParams = new HashMap<>();
        Credentials c = VelviLorUtils.getCredentials();
        loginParams.put("code", c.pass);
        // A stored code of "-" never reaches the server; the form is shown so a fresh code can be
        // entered.
        if ("-".equals(c.pass)) {
            showView(R.id.loginForm);
            return;
        }
        // The version string from HttpUtils goes along as the source parameter.
        loginParams.put("source", HttpUtils.getProperVersion());
        HttpUtils.get("user/login_box", new RequestParams(loginParams), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] rawResponse) {
                try {
                    // If the body isn't a JSON object, or uid or email is missing, the exception
                    // lands in the catch below and the user goes back to the form.
                    JSONObject response = new JSONObject(new String(rawResponse));
                    VelviLorUtils.setUid(response.getInt("uid"));

                    VelviLorUtils.setEmail(response.getString("email"));
                    VelviLorUtils.setUser(response);

                    // The offset is in seconds, server minus device: with t = 1000 and a local
                    // time of 990 it is 10. With no t the default equals the local time, so the
                    // offset is 0.
                    long currentTime = System.currentTimeMillis() / 1000L;
                    VelviLorUtils.setTimeDelta(response.optLong("t", currentTime) - currentTime);
                    // The update check starts only after every login value has been stored;
                    // checkForTargetedUpdate relies on the stored uid.
                    startCheckForUpdate();
                } catch (Exception e) {
                    showCenteredToast(getResources().getString(R.string.errorLoggingIn));
                    showView(R.id.loginForm);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // Status 0 means no HTTP reply arrived, so the retry panel is offered. 403 and 404
                // show the no-coverage panel. Any other status shows retry only when it isn't 302
                // and the network is down; otherwise no panel is made visible, because doLogin has
                // already hidden them all.
                if (statusCode == 0) {
                    showCenteredToast(R.string.noNetTryAgain);
                    showView(R.id.tryAgain);
                } else if ((statusCode == 403) || (statusCode == 404)) {
                    showView(R.id.noCoverage);
                } else if (statusCode != 302 && !PlayerApp.isNetworkAvailable(LoginActivity.this)) {
                    showCenteredToast(R.string.noNetTryAgain);
                    showView(R.id.tryAgain);
                }
            }
        });
    }

    /**
     * showHelp is set on the caller's thread, and the panels are swapped on the UI thread, so HTTP
     * callbacks can call this directly.
     */
    private void showView(final int id) {
        showHelp = R.id.loginForm == id;
        runOnUiThread(() -> {
            hideAllViews();
            View v = findViewById(id);
            v.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Hides the four alternative panels; callers then show at most one of them.
     */
    private void hideAllViews() {
        View v;
        v = findViewById(R.id.loginForm);
        v.setVisibility(View.GONE);
        v = findViewById(R.id.duplicateSession);
        v.setVisibility(View.GONE);
        v = findViewById(R.id.tryAgain);
        v.setVisibility(View.GONE);
        v = findViewById(R.id.noCoverage);
        v.setVisibility(View.GONE);
    }

    private void startCheckForUpdate() {
        // A true disableUpdateForGoogle resource skips the check and opens the player directly.
        if (getResources().getBoolean(R.bool.disableUpdateForGoogle)) {
            startApp();
            return;
        }
        // The version file is read from the server root. The entry named by
        // appVersionInfoObjectName holds version, name and an optional targeted block.
        HttpUtils.getFromRoot("latestapk-version-2.json", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String appInfoName = LoginActivity.this.getResources().getString(R.string.appVersionInfoObjectName);
                JSONObject upgradeObject = null;
                String version;
                String name;
                try {
                    upgradeObject = response.getJSONObject(appInfoName);
                    version = upgradeObject.getString("version");
                    name = upgradeObject.getString("name");

                } catch (JSONException e1) {
                    // Unreadable update info counts as none: the app starts as after a failed check.
                    Log.e("velvilor", "Unable to obtain update info");
                    showCenteredToast(R.string.noversionInformation);
                    startApp();
                    return;
                }

                // The installed version is taken from the version string resource, not from the
                // package manager.
                String currentVersion = getResources().getString(R.string.version);


                // A non-null pair is the file name and version to download; null, including a
                // malformed version string, opens the player.
                Pair<String, String> updateInfo = isNewer(name, version, currentVersion, upgradeObject);
                if (updateInfo != null) {
                    updateTo(updateInfo.first, updateInfo.second);
                } else {
                    startApp();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // A failed check never blocks use: after a toast the player starts.
                Log.e("velvilor", "Unable to obtain update info: " + throwable.getMessage());
                showCenteredToast(R.string.noversionInformation);
                startApp();
            }

            // A failure without a body, or with a JSON body, arrives here; it goes on the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    /**
     * Posts to the UI thread itself, so it may be called from any thread.
     */
    private void showVersionToast() {
        runOnUiThread(() -> {
            String text = getResources().getText(R.string.versionLabel)
                    + " " + getResources().getText(R.string.version);
            showCenteredToast(text);
        });
    }

    /**
     * Opens the player and passes whether the login form was the last panel shown.
     */
    private void startApp() {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("showHelp", showHelp);
        startActivity(intent);
    }

    /**
     * Both strings must be exactly three dot-separated digit groups, e.g. 2.10.3. Something like
     * 2.10 or 2.10.3-beta returns null, which means no update. A newer general version wins;
     * otherwise the targeted block is searched for this uid.
     */
    private Pair<String, String> isNewer(String name, String version, String currentVersion, JSONObject upgradeObject) {
        Pattern p = Pattern.compile("\\d+\\.\\d+\\.\\d+");
        Matcher m = p.matcher(version);
        boolean versionMatches = m.matches();
        m = p.matcher(currentVersion);
        boolean currentVersionMatches = m.matches();
        if (!versionMatches || !currentVersionMatches) {
            Log.e("velvilor", "Pattern: " + version + " and " + currentVersion);
            return null;
        }
        if (isNewerVersion(version, currentVersion)) {
            return new Pair<>(name, version);
        }
        return checkForTargetedUpdate(upgradeObject, currentVersion);
    }

    /**
     * Compares the three parts as numbers from left to right and returns at the first difference.
     * For example, 2.10.0 against 2.9.5 stops at 10 > 9 and gives true. Equal versions give false.
     */
    private boolean isNewerVersion(String version, String currentVersion) {
        String[] r = version.split("\\.");
        String[] inst = currentVersion.split("\\.");

        for (int i = 0; i < 3; i++) {
            int x = Integer.parseInt(r[i]);
            int y = Integer.parseInt(inst[i]);
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /**
     * Keys of targeted are uid ranges such as 5,10-20, walked in the order the JSON object yields
     * them. The first range holding the stored uid decides: its version must be newer and its name
     * must end in .apk, else the result is null. A key that parses to no range ends the search
     * with null. A missing targeted object, a malformed version or any other exception also gives
     * null through the catch.
     */
    private Pair<String, String> checkForTargetedUpdate(JSONObject upgradeObject, String currentVersion) {
        try {
            JSONObject targeted = upgradeObject.getJSONObject("targeted");
            if (targeted == null) {
                return null;
            }
            Iterator<String> iterator = targeted.keys();
            // This is the uid stored from the login reply, so the search is only meaningful after
            // a successful login.
            int targetUid = VelviLorUtils.getUid();

            while (iterator.hasNext()) {
                String key = iterator.next();
                List<Pair<Integer, Integer>> range = parseRange(key);
                if (range == null) {
                    return null;
                }
                for (int i = 0; i < range.size(); i++) {
                    Pair<Integer, Integer> r = range.get(i);
                    if (targetUid >= r.first && targetUid <= r.second) {
                        final JSONObject appInfoTarget = targeted.getJSONObject(key);
                        final String version = appInfoTarget.getString("version");
                        final String name = appInfoTarget.getString("name");
                        if (isNewerVersion(version, currentVersion)) {
                            if (name != null && name.endsWith(".apk")) {
                                return new Pair<>(name, version);
                            }
                        }

                        return null;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits on commas, then each part on hyphens, so 5,10-20 gives (5,5) and (10,20). A trailing
     * hyphen as in 10- is dropped by split and counts as (10,10). Parts with non-digits or two
     * hyphens are skipped, and -3 splits into an empty first bound and is skipped too. Reversed
     * bounds like 20-10 are kept but match no uid. If nothing parses, the result is null rather
     * than an empty list.
     */
    private List<Pair<Integer, Integer>> parseRange(String key) {
        String[] ranges = key.split(",");
        List<Pair<Integer, Integer>> result = new LinkedList<>();
        for (String s : ranges) {
            String[] bounds = s.split("-");
            if (bounds.length == 1) {
                try {
                    int v = Integer.parseInt(bounds[0]);
                    result.add(new Pair<>(v, v));
                } catch (Exception e) {
                }
            } else if (bounds.length == 2) {
                try {
                    int v1 = Integer.parseInt(bounds[0]);
                    int v2 = Integer.parseInt(bounds[1]);
                    result.add(new Pair<>(v1, v2));
                } catch (Exception e) {

                }
            }
        }
        return result.size() == 0 ? null : result;
    }

    /**
     * Downloads the file named by name from the server root as raw bytes and installs it on the UI
     * thread. Android versions above 23 use a FileProvider content URI; older ones use a file URI
     * in external cache. Any install exception, including a package mismatch from checkPackage,
     * only shows a failure toast and leaves this screen as it is. A failed download is only
     * logged.
     */
    private void updateTo(final String name, final String version) {
        final LoginActivity a = this;
        showUpgradeToast(version);
        HttpUtils.getFromRoot(name, new RequestParams(), new NoopHttpResponseHandler(a) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                a.runOnUiThread(() -> {
                    try {

                        if (Build.VERSION.SDK_INT > 23) {
                            a.doInstall_gt23(response, version);
                        } else {
                            a.doInstall_lte23(response, version);
                        }

                    } catch (Exception e) {
                        String msg = a.getResources().getString(R.string.faileToUpgradeTo, version);
                        a.showCenteredToast(msg);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseString, Throwable throwable) {
                Log.e("velvilor", "Error downloading new version.");
                Log.e("velvilor", "Status: " + statusCode + " Message: " + throwable.getMessage());
            }
        });
    }

    /**
     * The saved file takes the base name of the installed APK's sourceDir. As a side effect it
     * shows the upgrade toast again.
     */
    private String getApkName(String version) throws PackageManager.NameNotFoundException {
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo("com.velvilor.playerTV", PackageManager.GET_META_DATA);
        ApplicationInfo ai = packageInfo.applicationInfo;
        Log.i("velvilor", ai.toString());
        String path = ai.sourceDir;
        File f = new File(path);
        path = f.getName();
        showUpgradeToast(version);
        return path;
    }

    private void showUpgradeToast(String version) {
        showCenteredToast(getResources().getString(R.string.upgrading, version));
    }

    /**
     * Saves to apk/ under external cache and passes a file URI with the package-archive MIME type.
     */
    final void doInstall_lte23(byte[] response, String version) throws PackageManager.NameNotFoundException, IOException {
        String path = getApkName(version);
        File parent = new File(getExternalCacheDir(), "apk");
        File pathToFile = writeFile(response, parent, path);
        checkPackage(pathToFile);
        Intent install = new Intent();
        install.setDataAndType(Uri.fromFile(pathToFile), "application/vnd.android.package-archive");

        upgrade(install, version);
    }

    /**
     * Saves to apk/ under internal cache and shares it through the FileProvider authority; only
     * data, no MIME type, is set on the intent.
     */
    final void doInstall_gt23(byte[] response, String version) throws PackageManager.NameNotFoundException, IOException {
        String path = getApkName(version);
        File parent = new File(getCacheDir(), "apk");
        File pathToFile = writeFile(response, parent, path);
        checkPackage(pathToFile);
        Intent install = new Intent();

        install.setData(FileProvider.getUriForFile(this, "com.velvilor.playerTV.fileprovider",
                pathToFile));
        upgrade(install, version);
    }

    /**
     * The archive must parse, have the installed package name and carry signatures equal as arrays
     * to the installed ones, order included. Otherwise the file is deleted and an IOException
     * stops the install.
     */
    private void checkPackage(File apk) throws PackageManager.NameNotFoundException, IOException {
        PackageManager pm = getPackageManager();
        PackageInfo installed = pm.getPackageInfo("com.velvilor.playerTV", PackageManager.GET_SIGNATURES);
        PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (downloaded == null || !installed.packageName.equals(downloaded.packageName)
                || downloaded.signatures == null
                || !Arrays.equals(installed.signatures, downloaded.signatures)) {
            FileUtils.deleteQuietly(apk);
            throw new IOException("Package " + apk.getName() + " does not match the installed application");
        }
    }

    /**
     * Commons IO creates missing parent directories and overwrites an existing file of the same
     * name.
     */
    private File writeFile(byte[] response, File parent, String path) throws IOException {
        File pathToFile = new File(parent, path);
        FileUtils.writeByteArrayToFile(pathToFile, response);
        return pathToFile;
    }

    /**
     * EXTRA_NOT_UNKNOWN_SOURCE asks the installer not to treat the package as coming from an
     * unknown source. FLAG_GRANT_READ_URI_PERMISSION lets the installer read a content URI. This
     * activity finishes right after the installer is started.
     */
    private void upgrade(Intent install, String version) {
        install.setAction(Intent.ACTION_INSTALL_PACKAGE);
        install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d("velvilor", "About to install new .apk version: " + version);
        startActivity(install);
        finish();
    }

    /**
     * Button on the duplicate-session notice; showing the form this way also sets showHelp.
     */
    public void continueToLogin(View v) {
        showView(R.id.loginForm);
    }

    public void toTheSite(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iptv-provider.example/"));
        startActivity(i);
    }

    /**
     * Retry button: runs the whole wait-for-network and login sequence again.
     */
    public void doLoginRetry(View v) {
        doLogin();
    }

    /**
     * Opens system settings so the network can be fixed; a negative request code means no result
     * is delivered back.
     */
    public void gotoSettings(View v) {
        Intent i = new Intent(Settings.ACTION_SETTINGS);
        startActivityForResult(i, -1);
    }
}
