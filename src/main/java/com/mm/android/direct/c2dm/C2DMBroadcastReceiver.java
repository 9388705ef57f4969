package com.mm.android.direct.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the C2DM service's REGISTRATION and RECEIVE broadcasts (declared in the manifest, only
 * from a sender holding com.google.android.c2dm.permission.SEND) and hands them to the app's
 * C2DMReceiver service.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		C2DMBaseReceiver.runIntentInService(context, intent);
	}
}
