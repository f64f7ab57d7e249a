/*
 * Rebuilds the desktop fragment's tiles when a broadcast carries true under the Intent.ACTION_SYNC
 * extra key. If the rebuild throws, it sets mRefreshDesktop so the fragment's onResume retries it.
 */
package pl.rennero.mspeed.desktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class desktopBroadcastReceiver extends BroadcastReceiver {

	private final DesktopFragment desktopFragment;
	
	public desktopBroadcastReceiver(DesktopFragment desktopFragment) {
		super();
		this.desktopFragment = desktopFragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Bundle bundle = intent.getExtras();
			// Broadcasts without extras are ignored.
			if (bundle == null) {
				return;
			}

			// A missing key reads as false, so no refresh happens.
			boolean refresh = bundle.getBoolean(Intent.ACTION_SYNC);
	
			if (refresh) {
				try {
					desktopFragment.prepareDesktop(desktopFragment.getView());
				} catch (Exception e) {
				    e.printStackTrace();
				    desktopFragment.mRefreshDesktop = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
