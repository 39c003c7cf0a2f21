/*
 * Holds one permission name string, C2D_MESSAGE, scoped to this package.
 */
package com.lanvavel.newkemo;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.lanvavel.newkemo.permission.C2D_MESSAGE";
	}
}
