package com.belratix.promotion;

public final class Manifest {
	public static final class permission {
	    /**
	     * Names the com.misavik.dragon package, not this class's package; matches the dragon
	     * Manifest.
	     */
	    public final static String C2D_MESSAGE="com.misavik.dragon.permission.C2D_MESSAGE";
	}
}
