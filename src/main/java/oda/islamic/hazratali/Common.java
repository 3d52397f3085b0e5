package oda.islamic.hazratali;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;

/**
 * Base of every screen: the service settings, the key store, the connectivity check, the ad
 * banner and the push registration.
 */
public class Common extends Activity {

	protected AQuery mAq;
	protected DatabaseHandler mDbHandler;
	protected JSONArray mItemsData;
	protected ProgressDialog mProgress;
	protected String mService_url;
	protected String mAppID;
	protected String mAndroidID;
	protected int mDeviceRegID;
	protected int mTotalPages;
	protected int mScreenWidth;
	protected int mScreenHeight;
	protected String mNoteInternetConnect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mService_url = getString(R.string.service_url);
		mAppID = getString(R.string.app_id);
		mNoteInternetConnect = getString(R.string.note_internet_connect);
		mProgress = new ProgressDialog(this);
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public void noteInternetConnection() {
		Toast.makeText(this, mNoteInternetConnect, Toast.LENGTH_LONG).show();
	}

	/**
	 * The key store: a missing key reads null.
	 */
	public static String getKeyData(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	public static void setKeyData(Context context, String value, String key) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}

	public static void clearKeyData(Context context, String key) {
		setKeyData(context, null, key);
	}

	public void loadAd(AdView adView, Context context) {
		adView.setAdListener(new ToastAdListener(context));
		adView.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Without Google Play services the app goes on without push. With it, and no registration id
	 * kept yet, it asks for one; GcmBroadcastReceiver keeps the id that comes back as "gcmregkey".
	 */
	public boolean checkPlayServices() {
		try {
			getPackageManager().getPackageInfo("com.google.android.gms", 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		if (getKeyData(this, "gcmregkey") == null) {
			Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
			register.setPackage("com.google.android.gms");
			register.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(),
					PendingIntent.FLAG_IMMUTABLE));
			register.putExtra("sender", getString(R.string.gcm_sender_id));
			startService(register);
		}
		return true;
	}
}
