/*
 * Base screen whose setToolBar takes a Toolbar from the layout and installs it as the action bar,
 * using the ToolBarOptions it is given.
 */
package com.netease.nim.musiceducation.common.ui;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public abstract class UI extends AppCompatActivity {

    public void setToolBar(int toolBarId, ToolBarOptions options) {
        Toolbar toolbar = (Toolbar) findViewById(toolBarId);
        toolbar.setTitle(options.titleString);
        setSupportActionBar(toolbar);
        // When navigation is off, navigateId is ignored.
        if (options.isNeedNavigate) {
            toolbar.setNavigationIcon(options.navigateId);
            // Navigation goes through onBackPressed, so overrides such as RoomActivity's
            // leave-room step still run.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }
}
