/*
 * Starts the content service, launches MainActivity, and pumps the main looper until the device is
 * registered or a second toast appears, printing each new toast as it shows. It then prints the
 * device id, the item total, the buttons directly under the screen's root layout, and whether the
 * promo banner is shown and where it leads.
 */
package oda.islamic.hazratali;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (the README's second command, not part of the test run): the content service,
 * then MainActivity launched in Robolectric, Android's host here, and what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		HttpServer service = ContentService.start("stubs/service");
		try {
			MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
			Toast shown = null;
			// At most 100 rounds of 50 ms, about 5 s; a toast is printed once, when the latest
			// toast object changes.
			for (int i = 0; i < 100; i++) {
				if (ShadowToast.getLatestToast() != shown) {
					shown = ShadowToast.getLatestToast();
					System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
				}
				// More than one toast usually means an error besides the ad's no-fill toast, and
				// no registration will follow.
				if (home.mDeviceRegID > 0 || ShadowToast.shownToastCount() > 1) {
					break;
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			System.out.println("Registered as device " + home.mDeviceRegID + ", " + home.mTotalPages + " items");
			// The content frame's first child is the inflated layout's root; only its direct
			// Button children are listed.
			ViewGroup screen = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
			for (int i = 0; i < screen.getChildCount(); i++) {
				if (screen.getChildAt(i) instanceof Button) {
					System.out.println("Button: " + ((Button) screen.getChildAt(i)).getText());
				}
			}
			View banner = home.findViewById(R.id.promo_banner);
			System.out.println("Promo banner: " + (banner.getVisibility() == View.VISIBLE
					? "shown, opens " + banner.getTag() : "hidden"));
		} finally {
			// Stopping in finally frees the fixed port even when the run throws.
			service.stop(0);
		}
	}
}
