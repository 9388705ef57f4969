package com.mm.android.direct.c2dm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.mm.android.direct.hdxpadLite.C2DMReciveListenter;

import java.io.IOException;

/**
 * Service base of the app's C2DM receiver. C2DMBroadcastReceiver hands it the REGISTRATION and
 * RECEIVE intents of the C2DM service, under a wake lock that is held until the intent is dealt
 * with. A registration reply stores its id in the "com.google.android.c2dm" preferences under
 * "dm_registration" and tells the listener given to register.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	private static final String GSF_PACKAGE = "com.google.android.gsf";

	private static final String TAG = "C2DM";
	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String PREKEY = "dm_registration";

	private static PowerManager.WakeLock mWakeLock;
	/** Told the id (or null on an error) of the next registration reply, then dropped. */
	private static C2DMReciveListenter mListenter;

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onRegistered(Context context, String registrationId) throws IOException {
		SharedPreferences.Editor edit = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
		edit.putString(PREKEY, registrationId);
		edit.commit();
	}

	public void onUnregistered(Context context) {
		SharedPreferences.Editor edit = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
		edit.remove(PREKEY);
		edit.commit();
	}

	/**
	 * Asks the C2DM service for a registration id for this app and senderId. The reply arrives as
	 * a REGISTRATION intent; listenter is then told the id, or null if C2DM answers with an error.
	 * False when there is no C2DM service to ask.
	 */
	public static boolean register(Context context, String senderId, C2DMReciveListenter listenter) {
		mListenter = listenter;
		Intent intent = new Intent(REQUEST_REGISTRATION_INTENT);
		intent.setPackage(GSF_PACKAGE);
		// Tells C2DM which app is asking.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", senderId);
		return context.startService(intent) != null;
	}

	/**
	 * Called by C2DMBroadcastReceiver: keeps the device awake and starts the app's C2DMReceiver
	 * service (in the package's own name space) with the intent.
	 */
	static void runIntentInService(Context context, Intent intent) {
		synchronized (C2DMBaseReceiver.class) {
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			}
		}
		mWakeLock.acquire();
		intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		context.startService(intent);
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		try {
			Context context = getApplicationContext();
			if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
				handleRegistration(context, intent);
			} else if (C2DM_INTENT.equals(intent.getAction())) {
				onMessage(context, intent);
			}
		} finally {
			// Held only for intents that came through C2DMBroadcastReceiver.
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
	}

	/**
	 * A reply carries "registration_id", or "error", or "unregistered".
	 */
	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String removed = intent.getStringExtra("unregistered");
		C2DMReciveListenter listenter = mListenter;
		if (removed != null) {
			onUnregistered(context);
		} else if (error != null) {
			Log.e(TAG, "Registration error " + error);
			onError(context, error);
			mListenter = null;
			if (listenter != null) {
				listenter.getRegisiterId(null);
			}
		} else if (registrationId != null) {
			try {
				onRegistered(context, registrationId);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mListenter = null;
			if (listenter != null) {
				listenter.getRegisiterId(registrationId);
			}
		}
	}
}
