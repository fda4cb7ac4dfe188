/*
 * Two-state switch whose constants carry an explicit int code, DISABLED 0 and ENABLED 1,
 * independent of ordinal order.
 */
package com.soldetix.muse.idm.entity;

import java.io.Serializable;

public enum  TOTPStates implements Serializable {

    DISABLED(0), ENABLED(1);

    private final int state;
    TOTPStates(int state) {
        this.state = state;
    }

    public int getState() {
        return this.state;
    }
}
