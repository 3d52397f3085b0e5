/*
 * Main screen of the app. On creation it records the screen size, marks the window secure, loads
 * the layout and sets up AQuery and the database handler. When online it reads the device id and
 * calls registerToHost, whose JSON reply reaches createCb by name. createCb stores the item total
 * and the device registration id, and shows an optional promo banner. browseCat later sends that
 * registration id when it requests items. It takes items from the local database if any exist,
 * otherwise from the service via browseCatCallback, and hands them to ImageGridActivity through
 * key data. A pending notification stored in key data is shown once and then cleared.
 */
package oda.islamic.hazratali;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class MainActivity extends Common {

	/**
	 * Created in onCreate only when online; stays null otherwise.
	 */
	private SilentAutoUpdate sau;
	/**
	 * Cache thresholds in bytes. onDestroy and onLowMemory pass them as the two size arguments of
	 * AQUtility.cleanCacheAsync.
	 */
	private long mCacheSize = 1000000000; // 1000MB
	private long mMinCache = 50000000; // 50MB

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics deviceDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(
				deviceDisplayMetrics);
		// Stored in fields inherited from Common so other code can size views to the screen.
		mScreenWidth = deviceDisplayMetrics.widthPixels;
		mScreenHeight = deviceDisplayMetrics.heightPixels;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// FLAG_SECURE makes the system block screenshots and the display of this window on
			// non-secure screens.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.activity_main);

		mAq = new AQuery(this);
		mDbHandler = new DatabaseHandler(this);

		// Offline launches skip registration here, but onResume still calls registerToHost without
		// checking connectivity.
		if (isOnline()) {
			// Sent as device_id by registerToHost.
			mAndroidID = getKeyData(this, "gcmregkey");

			sau = new SilentAutoUpdate(getApplicationContext());

			checkPlayServices();
			registerToHost();

		}

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).build();
		ImageLoader.getInstance().init(config);

		// Caps AQuery at 8 concurrent network threads.
		AjaxCallback.setNetworkLimit(8);
		// The handler body is empty, so exceptions AQuery reports to it are dropped.
		AQUtility.setExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
			}
		});

		String notify = getKeyData(this, "notify");
		// Any non-null value triggers the alert; notify_alert clears this key, so each
		// notification shows once.
		if (notify != null) {
			notify_alert();
		}

		AdView adView2 = (AdView) this.findViewById(R.id.adView2);
		// Raised above sibling views so overlapping layout content does not hide the ad.
		adView2.bringToFront();
		loadAd(adView2, this);
	}
	
	/**
	 * Reply handler for registerToHost, called by name through weakHandler. A null jo leaves state
	 * untouched, and a response of "error" only shows the server message. Otherwise it sets
	 * mTotalPages from data.total_items and mDeviceRegID from the top level, so browseCat sends a
	 * stale or default id until this runs.
	 */
	public void createCb(String url, JSONObject jo, AjaxStatus status) {
		
		if (jo != null) {
			try {
				if (jo.getString("response").equals("error")) {

					// Marks the result invalid so AQuery does not keep it.
					status.invalidate();
					Toast.makeText(mAq.getContext(), jo.getString("message"),
							Toast.LENGTH_LONG).show();

				} else {

					JSONObject data = jo.getJSONObject("data");

					// total_items arrives as a string, so "120" gives mTotalPages 120.
					mTotalPages = Integer.parseInt(data.getString("total_items"));

					mDeviceRegID = jo.getInt("device_reg_id");
					
					// The banner is optional. Its image URL is loaded into the view, and its link
					// is stored in the view tag for promoClicked to open.
					if(data.has("banner")){
						JSONObject banner = data.getJSONObject("banner");
						ImageView imgView = (ImageView) findViewById(R.id.promo_banner);
						mAq.id(R.id.promo_banner)
								.image(banner.getString("image")).visible()
								.clicked(this, "promoClicked");
						imgView.setTag(banner.getString("url"));
					}

				}

			} catch (JSONException e) {
				// Any missing key ends here, and the toast shows the HTTP code, e.g. "200: App
				// data not found. Try again later."
				status.invalidate();
				e.printStackTrace();
				Toast.makeText(
						mAq.getContext(),
						status.getCode()
								+ ": App data not found. Try again later.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * ORDER and SORT are set first because both the local fetch and the server query use them. A
	 * non-empty database avoids the network entirely.
	 */
	public void browseCat() {

		mDbHandler.ORDER = "order";
		mDbHandler.SORT = getResources().getString(R.string.sorting);

		if (mDbHandler.itemsCount(0) > 0) {
			mItemsData = mDbHandler.fetchItems("", 0, 0);
			Intent i = new Intent(this, ImageGridActivity.class);
			// The items reach the grid screen as a JSON string under key "itemsData"; the intent
			// itself carries no extras.
			clearKeyData(this, "itemsData");
			setKeyData(this, mItemsData.toString(), "itemsData");
			startActivity(i);

		} else {

			// With mAppID 5 and mDeviceRegID 12 this yields
			// "app/items/?app_id=5&device_reg_id=12&order=order&sort=" plus the sorting resource,
			// with no URL encoding.
			String tempURL = mService_url + "app/items/" + "?app_id="
					+ mAppID + "&device_reg_id=" + mDeviceRegID + "&order="
					+ mDbHandler.ORDER + "&sort=" + mDbHandler.SORT;

			if (!isOnline()) {
				noteInternetConnection();
			} else {
				AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
				String username = "api.user@mail.example";
				String password = "API_PASSWORD";
				cb.header("api_email", username);
				cb.header("api_password", password);
				// weakHandler keeps only a weak reference to the activity, and fileCache(false)
				// keeps the reply out of AQuery's file cache.
				cb.url(tempURL).type(JSONObject.class)
						.weakHandler(this, "browseCatCallback")
						.fileCache(false).expire(0);
				// Shows the inherited progress indicator while the request runs.
				mAq.progress(mProgress).ajax(cb);

			}
		}
	}

	/**
	 * Success stores the array before opening the grid. A null jo means the request itself failed,
	 * so the AQuery error text is shown instead.
	 */
	public void browseCatCallback(String url, JSONObject jo, AjaxStatus status) {

		if (jo != null) {
			try {
				if (jo.getString("response").equals("error")) {

					status.invalidate();
					Toast.makeText(mAq.getContext(), jo.getString("message"),
							Toast.LENGTH_LONG).show();

				} else {

					mItemsData = jo.getJSONArray("data");

					// Once saved, itemsCount(0) is positive, so the next browseCat reads locally.
					mDbHandler.saveItems(mItemsData);

					Intent i = new Intent(this, ImageGridActivity.class);

					clearKeyData(this, "itemsData");
					setKeyData(this, mItemsData.toString(), "itemsData");

					startActivity(i);

				}

			} catch (JSONException e) {
				status.invalidate();
				e.printStackTrace();
				Toast.makeText(
						this,
						status.getCode()
								+ ": Items data not found. Try again later.",
						Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = "Error : " + status.getError();
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts a View so it can act as a click handler; the view is not used.
	 */
	public void tab1(View button) {
		browseCat();
	}

	public void shareapp(View button) {

		// Sharing needs a connection; otherwise only the inherited no-connection message is shown.
		if (isOnline()) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			emailIntent
					.putExtra(Intent.EXTRA_SUBJECT, getResources()
							.getString(R.string.app_name));
			emailIntent
					.putExtra(Intent.EXTRA_TEXT,
							"Share and Download application at : http://play.google.com/store/apps/details?id="
									+ getPackageName());

			emailIntent.setType("text/plain");
			startActivity(Intent.createChooser(emailIntent, "Share using : "));
		} else {
			Toast.makeText(this, mNoteInternetConnect,
					Toast.LENGTH_SHORT).show();
		}
	}

	public void moreapps(View button) {

		// Opens the moreapps_link string resource in whatever app handles the URI.
		String link = this.getResources().getString(R.string.moreapps_link);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(intent);
	}

	/**
	 * Replaces the default back behaviour with a rating prompt, and both buttons finish the
	 * activity. Dismissing the dialog with back or an outside tap closes only the dialog.
	 */
	@Override
	public void onBackPressed() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Please rate us five 5 to improve more");

		builder.setPositiveButton("Rate",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Uri uri = Uri.parse("market://details?id="
								+ getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id="
											+ getPackageName())));
						}
						dialog.dismiss();
						finish();
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
						dialog.dismiss();
						finish();
					}
				});

		AlertDialog alertDialog = builder.create();
		// display dialog
		alertDialog.show();

	}

	/**
	 * Reads the notification fields and clears them along with the "notify" flag before building
	 * the dialog, so the alert is not repeated. A non-null remove_cache also wipes the bitmap
	 * cache, the AQuery file cache and the database handler's data, and the OK button then prompts
	 * the user to browse again.
	 */
	public void notify_alert() {
		final String notify_title = getKeyData(this, "notify_title");

		String notify_message = getKeyData(this, "notify_message");

		final String send_to_link = getKeyData(this, "send_to_link");

		final String remove_cache = getKeyData(this, "remove_cache");

		setKeyData(this, null, "notify_title");
		setKeyData(this, null, "notify_message");
		setKeyData(this, null, "send_to_link");
		setKeyData(this, null, "remove_cache");
		setKeyData(this, null, "notify");

		if (remove_cache != null) {
			BitmapAjaxCallback.clearCache();
			AQUtility.cleanCacheAsync(this, 0, 0);
			mDbHandler.clearDb();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(notify_title);
		builder.setMessage(notify_message);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				if (remove_cache != null) {
					Toast.makeText(getApplicationContext(),
							"Browse to update new data", Toast.LENGTH_LONG)
							.show();
				}

				// An optional link opens only after the user taps OK.
				if (send_to_link != null) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(send_to_link)));
				}

				dialog.dismiss();

			}
		});

		AlertDialog alertDialog = builder.create();
		// display dialog
		alertDialog.show();

	}

	/**
	 * The tag holds the banner URL stored by createCb.
	 */
	public void promoClicked(View view) {
		Object tag = view.getTag();
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tag.toString()));
		startActivity(i);
	}

	/**
	 * Called from onCreate when online and on every onResume, so each return to this screen
	 * refreshes the registration id, item total and banner. company and mAndroidID are appended
	 * without URL encoding.
	 */
	public void registerToHost() {

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		String url = mService_url + "app/get/" + "?app_id=" + mAppID
				+ "&device_type=android&company="
				+ getResources().getString(R.string.company) + "&device_id="
				+ mAndroidID;
		String username = "api.user@mail.example";
		String password = "API_PASSWORD";
		cb.header("api_email", username);
		cb.header("api_password", password);
		cb.url(url).type(JSONObject.class).weakHandler(this, "createCb")
				.fileCache(false).expire(0);
		mAq.ajax(cb);
	}

	protected void onDestroy() {
		super.onDestroy();

		// Trims the file cache only when this is the last activity of its task.
		if (isTaskRoot()) {

			AQUtility.cleanCacheAsync(this, mCacheSize, mMinCache);
		}

	}

	/**
	 * Clears the AQuery file cache and the in-memory bitmap cache, then trims the app cache
	 * directory.
	 */
	public void remove_cache() {
		AQUtility.cleanCacheAsync(this);

		BitmapAjaxCallback.clearCache();
		File dir = getCacheDir();
		AQUtility.cleanCache(dir, 1, 2);
	}

	/**
	 * Drops in-memory bitmaps first, then trims files with the same thresholds as onDestroy.
	 */
	public void onLowMemory() {
		BitmapAjaxCallback.clearCache();

		AQUtility.cleanCacheAsync(this, mCacheSize, mMinCache);
		Toast.makeText(this, getString(R.string.note_cache_limit),
				Toast.LENGTH_SHORT).show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		checkPlayServices();
		registerToHost();

	}

}
