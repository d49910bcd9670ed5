/*
 * Exposes one permission name as a compile-time string constant for other code.
 */
package com.norrino.pushiconbundle;

public final class Manifest {

	
	/**
	 * Permission declarations.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "com.norrino.StarWalk2FreeAds.permission.C2D_MESSAGE";
	}
}
