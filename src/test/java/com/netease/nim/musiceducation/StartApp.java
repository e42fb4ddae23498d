/*
 * Runs only when started as the start command. It opens the launcher activity, prints the screen
 * before and after settling, then applies each step from the steps property in order and prints
 * the screen after every step. At the end it saves a screenshot of the activity with any open
 * dialog drawn over it. Phones created by join steps are collected in a list and closed in the
 * outer finally, after the driver itself has closed.
 */
package com.netease.nim.musiceducation;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import imserver.ImServer;
import imserver.OtherPhone;

/**
 * The start command (README): starts the app as Android does, with the stand-in servers running, prints the screen
 * shown and its texts, and saves a screenshot. Optional -Dsteps="type:edit_account=teacher1;click:btn_login;..."
 * (type:id=text, click:id-or-text, menu:id, scroll, back) act as a user would; join:account@room lets another phone
 * (the stand-in) join a room, notify:json sends the app a custom notification. The screen is printed after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // String.valueOf turns a missing property into "null", which does not contain StartApp, so
        // ordinary suite runs are skipped rather than failed.
        Assume.assumeTrue("runs only as the start command", String.valueOf(System.getProperty("test")).contains("StartApp"));
        List<OtherPhone> phones = new ArrayList<>();
        try (AppDriver app = new AppDriver()) {
            app.open(app.launcher());
            print(app, "launch");
            app.settle();
            print(app, "start");
            String steps = System.getProperty("steps", "");
            // An empty property yields no steps, instead of one empty step that would reach the
            // default branch and throw.
            for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
                // The split limit of 2 keeps colons inside the argument, so a JSON notify payload
                // stays whole. For "scroll" and "back", s has length 1 and s[1] is never read.
                String[] s = step.trim().split(":", 2);
                switch (s[0]) {
                    // The step splits at the first '=', so "type:edit_password=a=b" types "a=b"
                    // into edit_password. A step with no '=' makes substring throw.
                    case "type": app.type(s[1].substring(0, s[1].indexOf('=')), s[1].substring(s[1].indexOf('=') + 1)); break;
                    case "click": app.click(s[1]); break;
                    case "menu": app.menu(s[1]); break;
                    case "scroll": app.scrollToEnd(); break;
                    case "back": app.back(); break;
                    case "join":
                        // "join:teacher1@room1001" creates a phone for teacher1 and joins it to
                        // room1001.
                        phones.add(new OtherPhone(s[1].split("@")[0]));
                        phones.get(phones.size() - 1).joinRoom(s[1].split("@")[1]);
                        app.settle();
                        break;
                    case "notify": ImServer.sendCustomNotification(s[1]); app.settle(); break;
                    default: throw new IllegalArgumentException("unknown step " + step);
                }
                print(app, step.trim());
            }
            // The default path is relative to the working directory.
            File shot = new File(System.getProperty("shot", "target/app-screen.png"));
            screenshot(app, shot);
            System.out.println("screenshot: " + shot.getAbsolutePath());
        } finally {
            for (OtherPhone phone : phones) {
                phone.close();
            }
        }
    }

    private static void print(AppDriver app, String step) {
        System.out.println("== after " + step + ": screen " + app.current().getClass().getSimpleName()
                + (app.dialog() != null ? " with a dialog" : ""));
        System.out.println("   texts: " + app.texts());
        // ShadowToast reports the latest toast ever shown, so the same toast can be printed again
        // after later steps.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("   last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void screenshot(AppDriver app, File file) throws Exception {
        View root = app.current().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = app.dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // A half-transparent black fill dims the activity, and the dialog is then drawn
            // centred. For example, a 1080x1920 root with an 800x400 dialog translates by (140,
            // 760).
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
