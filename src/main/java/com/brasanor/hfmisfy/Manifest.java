/*
 * Defines the JPUSH_MESSAGE permission name as a string constant.
 */
package com.brasanor.hfmisfy;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.brasanor.hfmisnt.activity.permission.JPUSH_MESSAGE";
    }
}
