/*
 * Shows the cached items as a grid of downloaded images and opens a pager when a cell is tapped.
 * onCreate parses the JSON stored under the itemsData key into mItemsData. The inner ImageAdapter
 * reads that array for both its size and each cell's image src, so the data is loaded before the
 * adapter is set. Each cell reuses a ViewHolder, numbers itself according to the sorting resource,
 * and lets the image loader drive its progress bar through listener callbacks. A tap passes only
 * the position in the intent.
 */
package oda.islamic.hazratali;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Displays Grid of images
 */
public class ImageGridActivity extends AbsListViewBaseActivity {

	DisplayImageOptions options;
	/**
	 * Scratch value for the number in the current cell's title; it is recomputed on every getView
	 * call.
	 */
	int mCounter = 0;
	String[] imageUrls;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both branches set FLAG_SECURE, which blocks screenshots and keeps the window off
		// non-secure displays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		} else {
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.ac_image_grid);

		// One options object serves every cell: stub, empty and error drawables, disk caching, and
		// EXIF-based rotation. RGB_565 bitmaps take two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// Get the JSON array  
	    try {
	    	// getKeyData returns the JSON text saved under itemsData. On a JSONException the
	    	// assignment is skipped and the error is only logged.
	    	mItemsData = new JSONArray(getKeyData( getApplicationContext(), "itemsData"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listView = (GridView) findViewById(R.id.gridview);
		((GridView) listView).setAdapter(new ImageAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startImagePagerActivity(position);
			}
		});
		
		// bringToFront keeps the banner drawn above the grid before the ad is requested.
		AdView adView2 = (AdView)findViewById(R.id.adView2);
		adView2.bringToFront();
		loadAd(adView2, this);
	}

	/**
	 * Only the grid position goes into the intent; no IMAGES extra is sent.
	 */
	private void startImagePagerActivity(int position) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra(Constants.Extra.IMAGE_POSITION, position);
		startActivity(intent);
	}

	/**
	 * Adapter for show items to grid
	 */
	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItemsData.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
				holder = new ViewHolder();
				assert view != null;
				holder.imageView = (ImageView) view.findViewById(R.id.image);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
				holder.pageTitle = (TextView) view.findViewById(R.id.pagetitle);
				view.setTag(holder); // store holder to avoid repeated findViewById calls
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// serial number shown in the title, depending on sort order
			if(getResources().getString(R.string.sorting).equalsIgnoreCase("asc")){
				mCounter = position +1;
			}
			else{
				mCounter = mItemsData.length() - position;
			}
			
			// Numbers below 10 get a leading zero, so 5 shows as 05 and 12 stays 12.
			holder.pageTitle.setText(getResources().getString(R.string.entity_name) + " " + (mCounter > 9 ? mCounter : "0"+mCounter));

			try {
				String img_src = mItemsData.getJSONObject(position).getString("src");
				// The loader fetches and caches src asynchronously, and its callbacks reach this
				// cell's progress bar through the captured holder.
				imageLoader.displayImage(img_src, holder.imageView, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						holder.progressBar.setProgress(0);
						holder.progressBar.setVisibility(View.VISIBLE);
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						holder.progressBar.setVisibility(View.GONE);
						String message = "";
						// When offline no message is built, so no toast appears; fail types not
						// listed, such as IO_ERROR, also leave the message empty.
						if(isOnline()){
							switch (failReason.getType()) {
								case DECODING_ERROR:
									message = "Image can't be decoded";
									break;
								case NETWORK_DENIED:
									message = "Downloads are denied";
									break;
								case OUT_OF_MEMORY:
									message = "Out Of Memory error. Clearing cache. Please try again...";
									// Frees the in-memory cache before the user is told to retry.
									imageLoader.clearMemoryCache();
									break;
								case UNKNOWN:
									message = "Unknown error";
									break;
								default:
									break;
							}
						}
						if(message != ""){
							Toast.makeText(ImageGridActivity.this, message, Toast.LENGTH_SHORT).show();
						}
						
					}
	
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.progressBar.setVisibility(View.GONE);
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {
						// Converts bytes loaded into a percent; for example, 512 of 2048 gives 25.
						holder.progressBar.setProgress(Math.round(100.0f * current / total));
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;
		}
	}

	/**
	 * Holds the three views of one grid cell; the image listeners in getView capture it to update
	 * that cell.
	 */
	static class ViewHolder {
		ImageView imageView;
		ProgressBar progressBar;
		TextView pageTitle;
	}

}
