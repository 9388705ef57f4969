/*
 * Opened from a push notification: it clears the notification, records the message as opened in
 * the "pushMessage" preferences, then forwards it to EventListActivity and finishes.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class PushRecivierActivity extends Activity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(R.string.app_name);

        String msg = getIntent().getStringExtra("msg");
        int type = getIntent().getIntExtra("pushType", 0);
        SharedPreferences sp = getSharedPreferences("pushMessage", MODE_PRIVATE);
        // The eighth "::" field is the key; the last field becomes 1, so "f0::…::f7::0" is stored
        // as "f0::…::f7::1".
        String strPushId = msg.split("::")[7];
        String newMsg = msg.substring(0, msg.lastIndexOf("::")) + "::1";
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(strPushId, newMsg);
        edit.commit();
        Intent i = new Intent();
        i.putExtra("type", true);
        i.putExtra("msg", msg);
        i.putExtra("pushType", type);
        i.setClass(this, EventListActivity.class);
        startActivity(i);
        finish();
    }

}
