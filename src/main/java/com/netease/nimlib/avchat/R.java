package com.netease.nimlib.avchat;

public final class R {

    /**
     * Prevents the use of this class.
     */
    private R() {
    }
}
