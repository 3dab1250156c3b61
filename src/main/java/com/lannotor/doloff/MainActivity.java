/*
 * Sets up the app's main screen: after base setup it sets the app tag, turns off both logs, checks
 * permissions, starts OnClearFromRecentService, loads launchUrl and keeps the screen on.
 * Destroying the activity kills the process.
 */
package com.lannotor.doloff;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.lannotor.Autoland;
import com.lannotor.AutolandActivity;
import com.lannotor.Common;
import com.lannotor.dol.OnClearFromRecentService;

public class MainActivity extends AutolandActivity {
	
	protected String TAG = "MainActivity";
	/** Called when the activity is first created. */	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Autoland.APP_TAG = "iSCANeOff";

        Common.enableLog(false);
		Common.enableDebugLog(false);
		checkPermission();

		startService(new Intent(this, OnClearFromRecentService.class));

        loadUrl(launchUrl);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Kills this process, so nothing else running in it outlives the activity.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
