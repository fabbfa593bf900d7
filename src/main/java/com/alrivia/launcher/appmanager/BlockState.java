/*
 * Three-valued block flag built from a nullable Boolean: from(null) gives UNDEFINED, true gives
 * BLOCKED and false gives UNBLOCKED.
 */
package com.alrivia.launcher.appmanager;

public enum BlockState {
    BLOCKED, UNBLOCKED, UNDEFINED;

    public static BlockState from(Boolean b) {
        if(b == null)
            return UNDEFINED;

        if(b)
            return BLOCKED;
        else
            return UNBLOCKED;
    }
}
