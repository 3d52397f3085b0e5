/*
 * Gives every subclass one shared image loader, taken from the library's singleton.
 */
package oda.islamic.hazratali;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseActivity extends Common {
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
}
