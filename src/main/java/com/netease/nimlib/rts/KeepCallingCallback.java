/*
 * Handles the reply to a keep-calling notify sent by RtsSession's keepCallingTask. While the
 * session is active and the reply says to keep calling, it stores the returned account-time map
 * and reschedules the task 5000 ms later; otherwise it cancels the task. Failures and exceptions
 * do nothing, which ends the loop.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.sdk.RequestCallback;

final class KeepCallingCallback implements RequestCallback<KeepCallingResult> {

    final RtsSession rtsSession;

    KeepCallingCallback(RtsSession rtsSession) {
        this.rtsSession = rtsSession;
    }

    @Override
    public void onException(Throwable throwable) {
    }

    @Override
    public void onFailed(int code) {
    }

    @Override
    public void onSuccess(KeepCallingResult keepCallingResult) {
        if (rtsSession.checkSessionActive(null, "current chat info is null when send keep calling notify has response")) {
            if (keepCallingResult.shouldKeepCalling()) {
                rtsSession.session.setAccountTimeMap(keepCallingResult.getAccountTimeMap());
                rtsSession.handler.postDelayed(rtsSession.keepCallingTask, 5000L);
            } else {
                rtsSession.handler.removeCallbacks(rtsSession.keepCallingTask);
            }
        }
    }
}
