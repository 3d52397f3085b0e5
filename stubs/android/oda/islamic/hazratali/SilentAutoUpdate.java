package oda.islamic.hazratali;

import android.content.Context;

/**
 * Stand-in for the silent auto-update client, whose update server can't be had here: it checks
 * for nothing.
 */
public class SilentAutoUpdate {

	public SilentAutoUpdate(Context context) {
	}
}
