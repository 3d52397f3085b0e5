/*
 * Holds app-wide constants: an empty image list, a developer-mode switch, intent extra keys, and
 * the names and values of the API login fields.
 */
package oda.islamic.hazratali;

/**
 * Application constants
 * 
 */
public final class Constants {
	
	public static final String[] IMAGES = {};

	private Constants() {
	}

	public static class Config {
		public static final boolean DEVELOPER_MODE = false;
	}

	/**
	 * Extra data for {@link oda.islamic.hazratali.ImagePagerActivity}
	 */
	public static class Extra {
		/**
		 * These are intent extra keys; ImageGridActivity passes the tapped grid position under
		 * IMAGE_POSITION.
		 */
		public static final String IMAGES = "oda.islamic.hazratali.universalimageloader.IMAGES";
		public static final String IMAGE_POSITION = "oda.islamic.hazratali.universalimageloader.IMAGE_POSITION";
		public static final String API_EMAIL_KEY = "api_email";
		public static final String API_EMAIL = "api.user@mail.example";
		public static final String API_PASS_KEY = "api_password";
		public static final String API_PASS = "YOUR_API_PASSWORD";
	}
}
