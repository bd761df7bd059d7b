package com.selterix.moven;

/**
 * Wrapper class holding manifest constants
 */
public final class Manifest {

    /**
     * Contains permission reference constants
     */
    public final static class permission {
        /**
         * Permission name strings, kept as constants so code can refer to them without repeating
         * the literal.
         */
        public static final java.lang.String C2D_MESSAGE = "com.selterix.moven.gcm.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE = "com.selterix.moven.permission.MAPS_RECEIVE";
    }

}
