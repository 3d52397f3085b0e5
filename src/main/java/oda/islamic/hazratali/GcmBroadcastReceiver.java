package oda.islamic.hazratali;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Push delivery: keeps the registration id, and keeps a pushed message for the next start, where
 * MainActivity.notify_alert shows it once.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String[] MESSAGE_KEYS = { "notify_title", "notify_message",
			"send_to_link", "remove_cache" };

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			Common.setKeyData(context, intent.getStringExtra("registration_id"), "gcmregkey");
		} else {
			for (String key : MESSAGE_KEYS) {
				Common.setKeyData(context, intent.getStringExtra(key), key);
			}
			Common.setKeyData(context, "1", "notify");
		}
	}
}
