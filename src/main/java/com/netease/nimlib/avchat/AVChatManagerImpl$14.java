package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.Observer;

import java.util.Iterator;
import java.util.Map;

final class AVChatManagerImpl$14 implements Observer<Map<String, Long>> {
    final AVChatManagerImpl this$0;

    AVChatManagerImpl$14(AVChatManagerImpl this$0) {
        this.this$0 = this$0;
    }

    /**
     * Null or empty maps are ignored. Each pending uid found among the map's values gets a joined
     * callback posted, then all mapped uids leave pendingUids.
     */
    public final void onEvent(Map<String, Long> mapping) {
        if (mapping != null && !mapping.isEmpty()) {
            AVChatManagerImpl.access$6300(this.this$0, mapping);
            Iterator it = this.this$0.pendingUids.iterator();
            while (it.hasNext()) {
                long _uid = ((Long) it.next()).longValue();
                if (mapping.containsValue(Long.valueOf(_uid))) {
                    this.this$0.handler.post(new AVChatManagerImpl$14$1(this, _uid));
                }
            }
            this.this$0.pendingUids.removeAll(mapping.values());
        }
    }
}
