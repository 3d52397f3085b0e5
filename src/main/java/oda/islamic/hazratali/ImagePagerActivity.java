/*
 * Reads the item list from the key store into mItemsData, then hands it to a ViewPager whose
 * adapter makes one page per item and loads that item's "src" image into it, with a spinner shown
 * while loading. mItemsData must be filled before the adapter is set, because the adapter reads it
 * for its count and for each page's URL.
 */
package oda.islamic.hazratali;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the items' full images one a page, opened at the grid position that was tapped.
 */
public class ImagePagerActivity extends BaseActivity {

	DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.ac_image_pager);

		// An empty URI shows ic_empty and a failed load shows ic_error; RGB_565 stores 2 bytes a
		// pixel instead of ARGB_8888's 4, halving each bitmap's memory at the cost of alpha.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// The items come through the key store, as for the grid.
		try {
			// This has to run before setAdapter below, since the pager asks getCount, which reads
			// mItemsData, as soon as it gets the adapter.
			mItemsData = new JSONArray(getKeyData(getApplicationContext(), "itemsData"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		// Without the extra the pager opens at page 0; a tap on the third grid cell passes 2 and
		// opens the third page.
		pager.setCurrentItem(getIntent().getIntExtra(Constants.Extra.IMAGE_POSITION, 0));
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mItemsData.length();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the page's key, so identity is the
			// whole match.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// attachToRoot is false so the layout params come from the container but the page is
			// added by hand below.
			View page = getLayoutInflater().inflate(R.layout.item_pager_image, container, false);
			ImageView imageView = (ImageView) page.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) page.findViewById(R.id.loading);
			try {
				// The spinner is hidden on both failure and completion, so a failed load leaves
				// ic_error showing with no spinner.
				imageLoader.displayImage(mItemsData.getJSONObject(position).getString("src"), imageView,
						options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								spinner.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								spinner.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								spinner.setVisibility(View.GONE);
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The page must be in the container before it is returned, or ViewPager has nothing to
			// lay out.
			container.addView(page, 0);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// object is the page view that instantiateItem returned for this position.
			container.removeView((View) object);
		}
	}
}
