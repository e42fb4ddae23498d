/*
 * Tracks the phone call state in a single shared instance. onCallStateChanged takes a
 * TelephonyManager state string, stores the matching CALL_STATE value and works out whether an
 * off-hook came from ringing or from idle.
 */
package com.netease.nimlib.rts;

import android.telephony.TelephonyManager;
import android.util.Log;

public final class CallStateManager {
    private final String tag;
    /**
     * Holds the last TelephonyManager CALL_STATE value seen and starts as idle. It is the only
     * memory used to tell the two off-hook cases apart.
     */
    private int state;

    /**
     * The holder class means the shared instance is built once, on the first use of getInstance.
     */
    private static final class CallStateManagerHolder {
        public static final CallStateManager instance = new CallStateManager();
    }

    public static final class CallState {
        protected CallState() {
        }

        public static final int IDLE = 1, RINGING = 2, OFFHOOK_FROM_IDLE = 3, OFFHOOK_FROM_RINGING = 4;

        private static final int[] VALUES = {IDLE, RINGING, OFFHOOK_FROM_IDLE, OFFHOOK_FROM_RINGING};

    }

    public CallStateManager() {
        this.tag = "AVChatManager";
        this.state = TelephonyManager.CALL_STATE_IDLE;
    }

    public static CallStateManager getInstance() {
        return CallStateManagerHolder.instance;
    }

    public final void onCallStateChanged(String stateString) {
        Log.i(tag, "onCallStateChanged, now state =" + stateString);
        // A string that matches none of the three states leaves state unchanged.
        int currState = CallState.IDLE;
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateString)) {
            state = TelephonyManager.CALL_STATE_IDLE;
            currState = CallState.IDLE;
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateString)) {
            state = TelephonyManager.CALL_STATE_RINGING;
            currState = CallState.RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateString)) {
            // The old state is read before it is overwritten. RINGING then OFFHOOK gives
            // OFFHOOK_FROM_RINGING, and IDLE then OFFHOOK gives OFFHOOK_FROM_IDLE. A repeated
            // OFFHOOK keeps state as OFFHOOK and returns early.
            int oldState = state;
            state = TelephonyManager.CALL_STATE_OFFHOOK;

            switch (oldState) {
                case TelephonyManager.CALL_STATE_RINGING:
                    currState = CallState.OFFHOOK_FROM_RINGING;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    currState = CallState.OFFHOOK_FROM_IDLE;
                    break;
                default:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    return;
            }
        }
    }
}
