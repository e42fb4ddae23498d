package com.netease.nimlib.avchat;

import java.io.Serializable;
import java.util.List;

public final class KeepCallingResult implements Serializable {

    private List<String> uidList;

    public KeepCallingResult(List<String> uidList) {
        this.uidList = uidList;
    }

    /**
     * False for a null or empty list; AVChatManagerImpl.KeepCallingCallback cancels keepCallingTask in that case.
     */
    public boolean hasUids() {
        if (uidList == null || uidList.size() <= 0) {
            return false;
        }
        return true;
    }

    public List<String> getUidList() {
        return uidList;
    }
}
