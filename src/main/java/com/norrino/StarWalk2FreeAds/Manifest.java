/*
 * Holds this app's package-scoped permission name as a string constant.
 */
package com.norrino.StarWalk2FreeAds;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.norrino.StarWalk2FreeAds.permission.C2D_MESSAGE";
	}
}
