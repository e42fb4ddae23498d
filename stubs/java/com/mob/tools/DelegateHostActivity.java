// Stand-in for the outside Mob core's host activity: runs the ActivityDelegate handed over by ActivityDelegate.show.
package com.mob.tools;

import android.app.Activity;
import android.os.Bundle;

public class DelegateHostActivity extends Activity {
    private ActivityDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        delegate = ActivityDelegate.pending;
        ActivityDelegate.pending = null;
        if (delegate == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        delegate.activity = this;
        delegate.onCreate();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (delegate != null) delegate.onResume();
    }

    @Override
    protected void onDestroy() {
        if (delegate != null) delegate.onDestroy();
        super.onDestroy();
    }
}
