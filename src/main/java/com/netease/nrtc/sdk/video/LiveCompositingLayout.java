/*
 * Public form of RtcLiveCompositingLayout: a layout mode code from Mode plus an optional extra
 * string. Both are kept in the inherited mode and extraInfo fields and are read or written through
 * plain accessors.
 */
package com.netease.nrtc.sdk.video;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;

public class LiveCompositingLayout extends RtcLiveCompositingLayout {
    public interface Mode {
        int LAYOUT_FLOATING_RIGHT_VERTICAL = 0;
        int LAYOUT_FLOATING_LEFT_VERTICAL = 1;
        int LAYOUT_SPLIT_SCREEN = 2;
        int LAYOUT_SPLIT_SCREEN_SCALING = 3;
        int LAYOUT_ENHANCE = 4;
        int LAYOUT_ONLY_AUDIO = 5;
    }

    public LiveCompositingLayout() {
        super();
    }

    public LiveCompositingLayout(int layoutMode) {
        super(layoutMode);
    }

    public LiveCompositingLayout(int layoutMode, String layoutExtra) {
        super(layoutMode, layoutExtra);
    }


    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setExtraInfo(String extra) {
        this.extraInfo = extra;
    }

    public int getMode() {
        return mode;
    }

    public String getExtraInfo() {
        return extraInfo;
    }


    @Override
    public String toString() {
        // Only says whether extra info is present, printing "layout" instead of its content, or
        // "null" when StringUtils.isEmpty reports it empty.
        return "mode:" + mode + ", extra:" + (StringUtils.isEmpty(extraInfo) ? "null" : "layout");
    }
}
