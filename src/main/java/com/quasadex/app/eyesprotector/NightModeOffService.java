/*
 * Started by the scheduled switch-off alarm. If NightModeService's static state says night mode is
 * on, it stops that service, whose onDestroy removes the overlay and arms the next switch-on
 * alarm; it then stops itself at once.
 */
package com.quasadex.app.eyesprotector;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NightModeOffService extends Service {
	private static final String TAG = "NightModeOffService";
	private static final boolean DEBUG = BuildConfig.DEBUG;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// refer to the night mode status, then invoke night mode off/on service
		if (NightModeService.getNightMode() == NightModeService.NIGHTMODE_STATE_ON) {
			Intent intent = new Intent(this, NightModeService.class);
			stopService(intent);
		}
		
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
