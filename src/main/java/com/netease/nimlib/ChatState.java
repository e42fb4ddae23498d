/*
 * Process-wide record of the account whose chat is open; volatile, so a value set on one thread is
 * seen on others, and null until set.
 */
package com.netease.nimlib;

/**
 * The session the user has open now, if any.
 */
public final class ChatState {

    private static volatile String chattingAccount;

    public static String getChattingAccount() {
        return chattingAccount;
    }

    public static void setChattingAccount(String account) {
        chattingAccount = account;
    }
}
