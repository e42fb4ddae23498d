/*
 * Robolectric tests of the grant dialog flow, the device id cache and the file lock helper. The
 * answer helper shows AuthorizeActivity through ActivityDelegate, builds the DelegateHostActivity
 * from the intent the application recorded, checks the dialog's default texts and single link,
 * clicks one button, and waits for the Callback's result. The grant tests check GrantChecker
 * before and after the click. The remaining tests reset the static DeviceIdProvider.cachedDuid and
 * drive FileLockUtils.runWithLock from several threads.
 */
package com.mob.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.mob.Callback;
import com.mob.authorize.AuthorizeActivity;
import com.mob.authorize.AuthorizeConfig;
import com.mob.authorize.AuthorizeDialog;
import com.mob.core.authorize.check.GrantChecker;
import com.mob.tools.ActivityDelegate;
import com.mob.tools.DelegateHostActivity;
import com.netease.nim.musiceducation.R;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import sms.verify.core.FileLockUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobGrantTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the grant dialog in its host activity, clicks one button and returns the callback's answer. */
    private Object answer(int buttonId) throws Exception {
        // The capacity of 1 holds the single answer. poll below returns null if no callback
        // arrives within 5 s, and the caller's equality check then fails.
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);
        ActivityDelegate.show(app, new AuthorizeActivity(new Callback<Boolean>() {
            public void onSuccess(Boolean granted) { results.add(granted); }
            public void onFailure(Throwable t) { results.add(t); }
        }));
        ActivityController<DelegateHostActivity> host =
                Robolectric.buildActivity(DelegateHostActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AuthorizeDialog dialog = (AuthorizeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(AuthorizeConfig.DEFAULT_TITLE, ((TextView) dialog.findViewById(R.id.mobcommon_authorize_dialog_title_tv)).getText().toString());
        Spanned content = (Spanned) ((TextView) dialog.findViewById(R.id.mobcommon_authorize_dialog_content_tv)).getText();
        // The content text must carry exactly one link.
        assertEquals(1, content.getSpans(0, content.length(), URLSpan.class).length);
        assertEquals(AuthorizeConfig.DEFAULT_ACCEPT, ((TextView) dialog.findViewById(R.id.mobcommon_authorize_dialog_accept_tv)).getText().toString());
        assertEquals(AuthorizeConfig.DEFAULT_REJECT, ((TextView) dialog.findViewById(R.id.mobcommon_authorize_dialog_reject_tv)).getText().toString());
        dialog.findViewById(buttonId).performClick();
        assertFalse(dialog.isShowing());
        // Either button must both dismiss the dialog and finish the host activity before the
        // answer is read.
        assertTrue(host.get().isFinishing());
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void grantDialogAcceptGrants() throws Exception {
        // A new GrantChecker is built for each check, so the granted state seen after the click
        // cannot come from the first instance.
        assertFalse(new GrantChecker(app).isGranted());
        assertEquals(true, answer(R.id.mobcommon_authorize_dialog_accept_tv));
        assertTrue(new GrantChecker(app).isGranted());
    }

    @Test
    public void grantDialogRejectStaysUngranted() throws Exception {
        assertEquals(false, answer(R.id.mobcommon_authorize_dialog_reject_tv));
        assertFalse(new GrantChecker(app).isGranted());
    }

    @Test
    public void grantDialogNotStackedWhenUserReturns() {
        // The callback is null because this test only clicks the dialog and never waits for an
        // answer.
        ActivityDelegate.show(app, new AuthorizeActivity(null));
        ActivityController<DelegateHostActivity> host =
                Robolectric.buildActivity(DelegateHostActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        host.pause().stop().restart().resume(); // the user leaves the app and comes back
        // After the host is paused, stopped, restarted and resumed, one reject click must leave no
        // dialog showing. A second dialog shown on resume would fail the loop below.
        ShadowDialog.getLatestDialog().findViewById(R.id.mobcommon_authorize_dialog_reject_tv).performClick();
        assertTrue(host.get().isFinishing());
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void duidStableAcrossCallsAndRestart() throws Exception {
        // Clearing the static cache makes requestDuid produce a value. The second call, with a
        // different supplier, must return the same value, and after a second clear getDuid must
        // read it back from outside the cache.
        DeviceIdProvider.cachedDuid = null;
        String first = DeviceIdProvider.requestDuid(() -> "smssdk");
        assertNotNull(first);
        assertEquals(first, DeviceIdProvider.requestDuid(() -> "other"));
        DeviceIdProvider.cachedDuid = null;
        assertEquals(first, DeviceIdProvider.getDuid());
    }

    @Test
    public void runWithLockHoldsAndReleasesLockFile() throws Exception {
        File file = FileLockUtils.getLockFile(app, "test.lock");
        boolean[] ran = new boolean[1];
        // The action sees the lock file already existing and returns false. runWithLock still
        // returns true because it got the lock and ran the action, and the next call can take the
        // lock again.
        assertTrue(FileLockUtils.runWithLock(file, false, lock -> !(ran[0] = file.exists())));
        assertTrue(ran[0]);
        com.mob.tools.g.g[] held = new com.mob.tools.g.g[1];
        // An action that returns true, as here, leaves the file locked after runWithLock returns.
        // The non-blocking call below therefore gets false without running its action.
        assertTrue(FileLockUtils.runWithLock(file, false, lock -> (held[0] = lock) != null));
        assertFalse(FileLockUtils.runWithLock(file, false, lock -> { throw new AssertionError("ran while busy"); }));
        // a blocking call waits until the earlier action's lock is released
        new Thread(() -> { try { Thread.sleep(100); } catch (InterruptedException e) { } held[0].a(); }).start();
        // This call blocks until the background thread has called a() on the held lock after 100
        // ms. The action then sets ran[0] to false and returns false.
        assertTrue(FileLockUtils.runWithLock(file, true, lock -> ran[0] = false));
        assertFalse(ran[0]);

        // a second thread in this process waits for the lock instead of failing beside the holder
        CountDownLatch inside = new CountDownLatch(1), release = new CountDownLatch(1);
        boolean[] second = new boolean[1];
        Thread holder = new Thread(() -> FileLockUtils.runWithLock(file, true, lock -> {
            inside.countDown();
            try { release.await(); } catch (InterruptedException e) { }
            return false;
        }));
        // The waiter builds its own File for the same name, so exclusion between the two threads
        // cannot rest on sharing one File instance.
        Thread waiter = new Thread(() -> FileLockUtils.runWithLock(FileLockUtils.getLockFile(app, "test.lock"), true, lock -> !(second[0] = true)));
        holder.start();
        inside.await();
        waiter.start();
        // The waiter gets 100 ms to reach the lock while the holder still owns it. second[0] ends
        // true only if the waiter waited and then ran, not if it returned false at once.
        Thread.sleep(100);
        release.countDown();
        holder.join();
        waiter.join();
        assertTrue(second[0]);
    }

}
