/*
 * Exposes one permission name string as a constant for code in this package.
 */
package com.obvotra.alchro.refferer_receiver;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="jp.coreedge.alchro.permission.C2D_MESSAGE";
	}
}
