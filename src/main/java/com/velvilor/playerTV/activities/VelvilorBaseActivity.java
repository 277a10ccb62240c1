/*
 * Base activity that hides the system UI as soon as it is created and gives subclasses
 * centered-toast shortcuts that take either a string resource id or literal text.
 */
package com.velvilor.playerTV.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velvilor.playerTV.utils.VelviLorUtils;

public class VelvilorBaseActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VelviLorUtils.hideSystemUi(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void showCenteredToast(int resId) {
		VelviLorUtils.showCenteredToast(this, resId);
	}

	protected void showCenteredToast(String s) {
		VelviLorUtils.showCenteredToast(this, s);
	}
}
