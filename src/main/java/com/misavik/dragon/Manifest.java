/*
 * Holds one permission name as a compile-time constant string.
 */
package com.misavik.dragon;

public final class Manifest {
	public static final class permission {
	    public final static String C2D_MESSAGE="com.misavik.dragon.permission.C2D_MESSAGE";
	}
}
