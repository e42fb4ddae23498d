/*
 * Drives the app under Robolectric the way a user would, while test app, media and report servers
 * run. Every action ends in settle, which advances the main looper and virtual time, opens each
 * activity the app asked to start and destroys finishing ones, until three quiet seconds pass.
 * stack mirrors the activity back stack with the newest last, and current, find and texts read the
 * top activity or the dialog in front of it. close tears everything down and resets static app
 * state, so the next driver starts like a new process.
 */
package com.netease.nim.musiceducation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.nim.musiceducation.app.AppCache;
import com.netease.nim.musiceducation.business.activity.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.app.AppServer;
import stubs.media.ReportServer;
import stubs.nrtc.MediaServers;

/** Drives the app under Robolectric as a user would: starts activities that the app starts, taps views, follows the stack. */
public class AppDriver implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private AppServer server;
    private final MediaServers media;
    private final ReportServer reports;

    /** Starts the stand-in servers the app talks to: the app server and the media servers. */
    public AppDriver() throws Exception {
        // The app server listens on the address from the app's own resources, which is where the
        // app sends its requests.
        server = AppServer.start(app.getString(R.string.app_server_address));
        media = MediaServers.start();
        reports = ReportServer.start();
    }

    /** Stops the app server, as when the network drops, or starts it again. */
    public void appServer(boolean up) throws Exception {
        if (up) {
            server = AppServer.start(app.getString(R.string.app_server_address));
        } else {
            // A later appServer(true) replaces the closed instance with a new one on the same
            // address.
            server.close();
        }
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public AppDriver launch() {
        return start(launcher());
    }

    public Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public AppDriver start(Intent intent) {
        open(intent);
        return settle();
    }

    /** Opens an activity without running the looper further. */
    @SuppressWarnings("unchecked")
    public void open(Intent intent) {
        try {
            // The class comes from the intent's explicit component. An intent without one throws
            // NullPointerException here.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start and resume, and the controller becomes the new top of the
            // stack.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (virtual time too) until nothing new happens for a while (3 s, past the engine's 2 s stats period): answers, started and finished activities. */
    public AppDriver settle() {
        // quiet counts consecutive 250 ms steps without a change. Twelve such steps make 3 s, and
        // any change resets the count to 0.
        for (int quiet = 0; quiet < 12; ) {
            // idleFor advances the virtual clock, so posted delays and timers fire without waiting
            // in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (current() != null) {
                // scrolls (a ViewPager's page change) advance when the view is drawn
                List<View> views = new ArrayList<>();
                collect(current().getWindow().getDecorView(), views);
                for (View v : views) {
                    v.computeScroll();
                }
            }
            boolean changed = false;
            Intent next;
            // Drains every intent started since the last step and opens each, in order, on top of
            // the stack.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                open(next);
                changed = true;
            }
            // The loop walks backwards so that remove(i) does not shift indexes not yet visited.
            // Finishing activities are taken through pause, stop and destroy.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).pause().stop().destroy();
                    changed = true;
                }
            }
            quiet = changed ? 0 : quiet + 1;
            try {
                // A short real-time pause gives background threads time to post their results
                // before the next looper step.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The dialog in front of the current screen, or null. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so whether it is showing is checked as
        // well.
        return d != null && d.isShowing() ? d : null;
    }

    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    public View find(String idOrText) {
        // getIdentifier returns 0 when no id resource has this name, and the argument then matches
        // by text only.
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        List<View> views = new ArrayList<>();
        collect(root(), views);
        // The sort puts on-screen views first. List.sort is stable, so tree order is kept within
        // each group and the first visible match wins over a hidden one.
        views.sort((a, b) -> Boolean.compare(onScreen(b), onScreen(a)));
        for (View v : views) {
            if ((id != 0 && v.getId() == id) || (v instanceof TextView && idOrText.contentEquals(((TextView) v).getText()))) {
                return v;
            }
        }
        // The failure message lists the visible texts, to show what was on screen.
        throw new AssertionError("no view '" + idOrText + "' on " + current().getClass().getSimpleName() + ": " + texts());
    }

    public AppDriver type(String id, String text) {
        ((EditText) find(id)).setText(text);
        return this;
    }

    /** Taps a view by id name or text; a tap on a text lands on its nearest clickable parent. */
    public AppDriver click(String idOrText) {
        View v = find(idOrText);
        // The loop climbs until it reaches a clickable view, a direct child of a ListView, or the
        // root. For example, a text inside a list row climbs up to the row.
        while (!(v.getParent() instanceof ListView) && !v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        // A row that is not clickable is clicked through its list, so the list's item click
        // listener gets the row's position and adapter id.
        if (v.getParent() instanceof ListView && !v.isClickable()) {
            ListView list = (ListView) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        return settle();
    }

    public AppDriver menu(String id) {
        shadowOf(current()).clickMenuItem(app.getResources().getIdentifier(id, "id", app.getPackageName()));
        return settle();
    }

    /** Flings the first list on screen to its end and lets it come to rest. */
    public AppDriver scrollToEnd() {
        List<View> views = new ArrayList<>();
        collect(root(), views);
        for (View v : views) {
            if (v instanceof AbsListView && v.isShown()) {
                AbsListView list = (AbsListView) v;
                // The list scrolls one list height per item, which passes the end whenever no row
                // is taller than the list. The idle scroll state is then reported by hand.
                for (int i = 0; i < list.getCount(); i++) {
                    list.scrollListBy(list.getHeight());
                }
                ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                return settle();
            }
        }
        throw new AssertionError("no list on " + current().getClass().getSimpleName());
    }

    /** The back key: closes the dialog in front, else goes back from the current screen. */
    public AppDriver back() {
        if (dialog() != null) {
            dialog().onBackPressed();
        } else {
            current().onBackPressed();
        }
        return settle();
    }

    /** The texts a user sees now: the current screen's, or the dialog's in front of it. */
    public List<String> texts() {
        List<View> views = new ArrayList<>();
        collect(root(), views);
        List<String> texts = new ArrayList<>();
        for (View v : views) {
            if (v instanceof TextView && onScreen(v)) {
                TextView t = (TextView) v;
                // Empty text falls back to the hint in brackets. Images with an id appear as their
                // id name in angle brackets, for example <btn_class>.
                if (t.getText().length() > 0) {
                    texts.add(t.getText().toString());
                } else if (t.getHint() != null) {
                    texts.add("[" + t.getHint() + "]");
                }
            } else if (v instanceof ImageView && v.getId() > 0 && onScreen(v)) {
                texts.add("<" + app.getResources().getResourceEntryName(v.getId()) + ">");
            }
        }
        return texts;
    }

    private static boolean onScreen(View v) {
        // isShown requires the view and all its ancestors to be visible, and getGlobalVisibleRect
        // requires part of the view to lie inside the window, so rows scrolled out of view count
        // as off screen.
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    /**
     * The walk is depth-first with each parent before its children, so the list order follows the
     * view tree.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Stops the server and forgets this process's app state (a new process starts clean). */
    @Override
    public void close() throws Exception {
        // The app server closes first, then activities are destroyed newest first, then the media
        // and report servers close.
        server.close();
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        media.close();
        reports.close();
        // The AppCache values and WelcomeActivity's static firstEnter flag outlive the driver in
        // the same JVM, so they are reset by hand. firstEnter is set back to true through
        // reflection.
        AppCache.setAccount(null);
        AppCache.setRoomInfo(null);
        Field firstEnter = WelcomeActivity.class.getDeclaredField("firstEnter");
        firstEnter.setAccessible(true);
        firstEnter.setBoolean(null, true);
    }
}
