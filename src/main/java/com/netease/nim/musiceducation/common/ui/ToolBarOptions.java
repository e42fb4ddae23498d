/*
 * Plain settings applied by UI.setToolBar: the title, and a navigation icon when navigation is
 * turned on.
 */
package com.netease.nim.musiceducation.common.ui;

public class ToolBarOptions {
    public String titleString;
    public boolean isNeedNavigate;
    public int navigateId;
}
