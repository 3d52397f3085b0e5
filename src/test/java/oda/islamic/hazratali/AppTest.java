/*
 * Starts one content service for the class, builds MainActivity through Robolectric for each test,
 * and drives it through its public handlers and fields. Replies from the service arrive on the
 * main looper, so await pumps that looper and sleeps until a condition holds or about ten seconds
 * pass. Toasts, started activities and dialogs are read back through Robolectric's shadows;
 * network loss is simulated by clearing the active network, which makes Common.isOnline false.
 */
package oda.islamic.hazratali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The app's jobs, each from the home screen, against the content service of stubs/service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Shared by every test; ContentService binds a fixed port, so a second start while this one
	 * runs would fail to bind.
	 */
	private static HttpServer service;
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startService() throws Exception {
		service = ContentService.start("stubs/service");
	}

	@AfterClass
	public static void stopService() {
		service.stop(0);
	}

	/** Runs the main looper, where AQuery's and the image loader's replies arrive, until done holds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 s; the final assert fails the test if the
		// condition never came true.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			// idle runs what background threads have posted so far; the sleep gives them time to
			// post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static MainActivity start() {
		// setup drives the activity through create, start and resume, so its onCreate work,
		// including the first request to the service, has begun.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Browse, and the screen that it opens. */
	private static Intent browse(MainActivity home) throws InterruptedException {
		home.tab1(null);
		// tab1 starts the grid only after its fetch returns, hence the wait for a started
		// activity.
		await(() -> shadowOf(home).peekNextStartedActivity() != null);
		return shadowOf(home).getNextStartedActivity();
	}

	private void goOffline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Taps a dialog's button; the dialog hands the tap on through the main looper. */
	private static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void awaitImage(View cell) throws InterruptedException {
		ImageView image = cell.findViewById(R.id.image);
		// The wait ends only on a BitmapDrawable 40 pixels wide; no drawable, or one of another
		// kind or size, keeps it waiting.
		await(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);
	}

	@Test
	public void startRegistersAndBannerTapOpensItsLink() throws Exception {
		MainActivity home = start();
		// The service numbers devices from 1, so a positive id means the registration reply was
		// handled.
		await(() -> home.mDeviceRegID > 0);
		View banner = home.findViewById(R.id.promo_banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("http://example.com/promo", banner.getTag());
		// The AdView stub answers every load with no fill, so this toast comes from the listener
		// that loadAd attaches.
		assertTrue(ShadowToast.showedToast("onAdFailedToLoad(No fill)"));
		banner.performClick();
		assertEquals("http://example.com/promo", shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void startToastsAnErrorReplyAndAnUnreadableOne() throws Exception {
		MainActivity home = start();
		// The service answers an app_id it doesn't hold with "Unknown application", and that error
		// message is toasted.
		home.mAppID = "9";
		home.registerToHost();
		await(() -> "Unknown application".equals(ShadowToast.getTextOfLatestToast()));
		// An empty object with a fresh status stands for a reply without the expected fields; the
		// toast leads with the status code.
		home.createCb(null, new JSONObject("{}"), new AjaxStatus());
		assertEquals("200: App data not found. Try again later.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void browseFetchesAndSavesTheItemsThenReadsTheLocalStore() throws Exception {
		MainActivity home = start();
		Intent grid = browse(home);
		assertEquals(ImageGridActivity.class.getName(), grid.getComponent().getClassName());
		// Three top-level items, one of them holding a child, give 4 stored rows in category 0.
		assertEquals(4, home.mDbHandler.itemsCount(0));
		Common.clearKeyData(home, "itemsData");
		// Nothing listens on port 1, so this browse fails to fetch and must build itemsData from
		// the local store filled by the first browse.
		home.mService_url = "http://127.0.0.1:1/";
		assertEquals(ImageGridActivity.class.getName(), browse(home).getComponent().getClassName());
		JSONArray stored = new JSONArray(Common.getKeyData(home, "itemsData"));
		assertEquals(3, stored.length());
		assertEquals("Page two, part", stored.getJSONObject(1).getJSONArray("childs").getJSONObject(0).getString("title"));
	}

	@Test
	public void browseWithNothingStoredTellsWhyNothingOpens() throws Exception {
		MainActivity home = start();
		home.mAppID = "9";
		// Three ways to get nothing: the service rejects the app, the service can't be reached,
		// then the device is offline, where no request is made and the toast is immediate.
		home.tab1(null);
		await(() -> "Unknown application".equals(ShadowToast.getTextOfLatestToast()));
		home.mService_url = "http://127.0.0.1:1/";
		home.tab1(null);
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("Error : "));
		goOffline();
		home.tab1(null);
		assertEquals(home.getString(R.string.note_internet_connect), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void gridShowsTitledImagesAndATapOpensThePagerThere() throws Exception {
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, browse(start())).setup().get();
		GridView cells = grid.findViewById(R.id.gridview);
		assertEquals(3, cells.getCount());
		View third = cells.getAdapter().getView(2, null, cells);
		assertEquals("Page 03", ((TextView) third.findViewById(R.id.pagetitle)).getText().toString());
		awaitImage(third);
		assertEquals(View.GONE, third.findViewById(R.id.progress).getVisibility());

		// Position 2 and id 2 stand for a tap on the third cell.
		cells.performItemClick(third, 2, 2);
		Intent tap = shadowOf(grid).getNextStartedActivity();
		assertEquals(2, tap.getIntExtra(Constants.Extra.IMAGE_POSITION, -1));
		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, tap).setup().get();
		ViewPager pages = pager.findViewById(R.id.pager);
		// The pager opens at the tapped position read from IMAGE_POSITION.
		assertEquals(2, pages.getCurrentItem());
		awaitImage(pages.getChildAt(0));
	}

	@Test
	public void shareOffersAChooserAndOfflineSaysSo() {
		MainActivity home = start();
		// The handler ignores its view argument here, so null stands for the button.
		home.shareapp(null);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		goOffline();
		home.shareapp(null);
		assertEquals(home.getString(R.string.note_internet_connect), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void moreAppsOpensTheLink() {
		MainActivity home = start();
		home.moreapps(null);
		assertEquals(home.getString(R.string.moreapps_link), shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void backAsksForARatingThenCloses() {
		MainActivity home = start();
		home.onBackPressed();
		tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Rating opens the store page of the app's own package; both answers finish the activity.
		assertEquals("market://details?id=oda.islamic.hazratali", shadowOf(home).getNextStartedActivity().getDataString());
		assertTrue(home.isFinishing());

		MainActivity other = start();
		other.onBackPressed();
		tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(other).getNextStartedActivity());
		assertTrue(other.isFinishing());
	}

	@Test
	public void pushRegistrationIdIsSentAsDeviceId() throws Exception {
		// With the Play services package present, checkPlayServices goes on and, with no id kept
		// yet, asks for one.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		start();
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(app.getString(R.string.gcm_sender_id), register.getStringExtra("sender"));

		// GcmBroadcastReceiver keeps this id as "gcmregkey"; the next start sends it as the device
		// id and, since an id is kept, asks for no new one.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-7"));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices();
		MainActivity home = start();
		assertEquals("device-7", home.mAndroidID);
		await(() -> home.mDeviceRegID > 0);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pushedMessageShowsOnceEmptiesTheStoreAndOpensItsLink() throws Exception {
		MainActivity home = start();
		browse(home);
		// The receiver keeps each field and sets "notify" to "1", which the next start acts on.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notify_title", "News")
				.putExtra("notify_message", "New pages").putExtra("send_to_link", "http://example.com/news")
				.putExtra("remove_cache", "1"));
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity next = start();
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("News", shadowOf(message).getTitle());
		assertEquals("New pages", shadowOf(message).getMessage());
		// remove_cache "1" has emptied the local store; category -1 counts items of every
		// category.
		assertEquals(0, home.mDbHandler.itemsCount(-1));
		tap(message, AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://example.com/news", shadowOf(next).getNextStartedActivity().getDataString());

		// After the message has been shown once, a fresh start finds nothing to show.
		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void lowMemoryAndRemoveCacheClearTheCaches() throws Exception {
		MainActivity home = start();
		home.onLowMemory();
		assertEquals(home.getString(R.string.note_cache_limit), ShadowToast.getTextOfLatestToast());
		File cached = new File(home.getCacheDir(), "cached");
		// remove_cache must delete files in the cache folder, not just the image caches.
		Files.write(cached.toPath(), new byte[10]);
		home.remove_cache();
		assertTrue(!cached.exists());
	}
}
