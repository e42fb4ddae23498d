/*
 * Shows the about screen, with a toolbar that navigates back and the installed version name
 * formatted into the version string resource.
 */
package com.netease.nim.musiceducation.business.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.netease.nim.musiceducation.R;
import com.netease.nim.musiceducation.common.ui.ToolBarOptions;
import com.netease.nim.musiceducation.common.ui.UI;

public class AboutActivity extends UI {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ToolBarOptions options = new ToolBarOptions();
        options.titleString = getString(R.string.about);
        options.isNeedNavigate = true;
        options.navigateId = R.mipmap.ic_white_back;
        setToolBar(R.id.toolbar, options);

        String versionName;
        try {
            // Reads this app's own package info; a flags value of 0 asks for no extra data.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the version is left blank and the screen
            // still opens.
            versionName = "";
        }
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.version, versionName));
    }
}
