/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package oda.islamic.hazratali;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "oda.islamic.hazratali.permission.C2D_MESSAGE";
	}
}
