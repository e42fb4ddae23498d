/*
 * Builds a non-cancellable consent dialog from an inflated layout sized from the screen. It fills
 * the title, HTML content and two buttons from an AuthorizeConfig and reports taps to an
 * AuthorizeListener. The constructor measures the screen and inflates the layout; onCreate then
 * attaches it, locates the views, applies the config and binds the clicks, in that order. Styling
 * errors are logged and leave the layout defaults in place, while a failure anywhere else in
 * onCreate dismisses the dialog and reports through onError.
 */
package com.mob.authorize;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mob.UiResources;
import com.mob.tools.Logger;
import com.mob.tools.utils.ReflectHelper;
import com.mob.tools.utils.ResHelper;

public class AuthorizeDialog extends AlertDialog {

    private TextView titleView;
    private TextView contentView;
    private TextView acceptView;
    private TextView rejectView;

    private ViewGroup rootView;
    private Context context;
    private AuthorizeListener listener;
    private AuthorizeConfig config;

    /**
     * Width in pixels used for the content layout params; it is 0 when the screen size cannot be
     * read.
     */
    private int dialogWidth;


    public AuthorizeDialog(Context context, AuthorizeConfig config, AuthorizeListener listener) {
        super(context, UiResources.getInstance().getDialogTheme());
        this.context = context;
        this.config = config;
        this.listener = listener;
        // 横屏时以屏幕高度为基准
        int width = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? this.getScreenHeight(this.context) : getScreenWidth(this.context);
        // In landscape the screen height is the base. The dialog takes 70% of the base, e.g. 1080 px
        // gives 756 px. If the screen size cannot be read, the base is 0.
        width = (int) (width * 0.7);

        // Neither the back key nor a tap outside dismisses the dialog, so the user must pick a
        // button.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        dialogWidth = width;

        // Inflated without a parent, so the layout params are supplied later in onCreate.
        rootView = (ViewGroup) LayoutInflater.from(this.context).inflate(UiResources.getInstance().getDialogLayout(), null);
    }

    private int getScreenHeight(Context context) {
        return this.getScreenSize(context)[1];
    }


    private int getScreenWidth(Context context) {
        return this.getScreenSize(context)[0];
    }

    /**
     * Finds views by position first. The title is child 0, a ScrollView holding the content is
     * child 2, and a LinearLayout at child 4 holds reject at 0 and accept at 2. The id lookup is
     * used only when a position is out of range and getChildAt returns null. A view of the wrong
     * type throws a ClassCastException, which onCreate catches.
     */
    private void initViews() {
        titleView = (TextView) rootView.getChildAt(0);
        if (titleView == null) {
            titleView = (TextView) rootView.findViewById(ResHelper.getIdRes(context, "mobcommon_authorize_dialog_title_tv"));
        }
        ScrollView contentContainer = (ScrollView) rootView.getChildAt(2);
        if (contentContainer != null) {
            contentView = (TextView) contentContainer.getChildAt(0);
            if (contentView == null) {
                contentView = (TextView) rootView.findViewById(ResHelper.getIdRes(context, "mobcommon_authorize_dialog_content_tv"));
            }
        }
        if (contentView != null) {
            // Lets the anchor tags in the HTML content respond to taps.
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // 按钮
        LinearLayout buttonLayout = (LinearLayout) rootView.getChildAt(4);
        if (buttonLayout != null) {
            rejectView = (TextView) buttonLayout.getChildAt(0);
            if (rejectView == null) {
                rejectView = (TextView) rootView.findViewById(ResHelper.getIdRes(context, "mobcommon_authorize_dialog_reject_tv"));
            }

            acceptView = (TextView) buttonLayout.getChildAt(2);
            if (acceptView == null) {
                acceptView = (TextView) rootView.findViewById(ResHelper.getIdRes(context, "mobcommon_authorize_dialog_accept_tv"));
            }

        }
        applyCustomStyle();
    }

    /**
     * Only values the config supplies override the layout; a non-positive size and empty texts are
     * skipped. Because of the outer catch, a missing view or a background that is not a
     * GradientDrawable stops the remaining styling but still lets the dialog show.
     */
    private void applyCustomStyle() {
        try {
            if (config != null) {
                // 文字大小
                int textSize = config.getTextSize();
                if (textSize > 0) {
                    titleView.setTextSize(textSize);
                }
                // 文字内容
                String title = config.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }
                String content = config.getContent();
                if (!TextUtils.isEmpty(content)) {
                    // The content is parsed as HTML, so markup such as links is rendered rather
                    // than shown as plain text.
                    Spanned span = Html.fromHtml(content);
                    if (span != null) {
                        contentView.setText(span);
                    }
                }
                String accept = config.getAcceptText();
                if (!TextUtils.isEmpty(accept)) {
                    acceptView.setText(accept);
                }
                String reject = config.getRejectText();
                if (!TextUtils.isEmpty(reject)) {
                    rejectView.setText(reject);
                }

                // 获取背景图形绘制对象
                GradientDrawable drawable;
                drawable = (GradientDrawable) rootView.getBackground();
                if (drawable != null) {
                    // A resource colour wins. A result of 0 comes from an unset id, a missing
                    // resource or a fully transparent colour, and falls back to the colour string.
                    // A string that fails to parse is logged and leaves the layout colour
                    // unchanged.
                    int color = ResourceUtils.getColorOrZero(config.getRootBgColor());
                    if (color != 0) {
                        drawable.setColor(color);
                    } else {
                        String colorStr = config.getRootBgColorStr();
                        if (!TextUtils.isEmpty(colorStr)) {
                            try {
                                drawable.setColor(Color.parseColor(colorStr));
                            } catch (Throwable t) {
                                Logger.getInstance().warn(t, "Parse color failed");
                            }
                        }
                    }
                }

                // The accept button and then the reject button use the same order: resource colour
                // first, then colour string.
                drawable = (GradientDrawable) acceptView.getBackground();
                if (drawable != null) {
                    int color = ResourceUtils.getColorOrZero(config.getAcceptBgColor());
                    if (color != 0) {
                        drawable.setColor(color);
                    } else {
                        String colorStr = config.getAcceptBgColorStr();
                        if (!TextUtils.isEmpty(colorStr)) {
                            try {
                                drawable.setColor(Color.parseColor(colorStr));
                            } catch (Throwable t) {
                                Logger.getInstance().warn(t, "Parse color failed");
                            }
                        }
                    }
                }

                drawable = (GradientDrawable) rejectView.getBackground();
                if (drawable != null) {
                    int color = ResourceUtils.getColorOrZero(config.getRejectBgColor());
                    if (color != 0) {
                        drawable.setColor(color);
                    } else {
                        String colorStr = config.getRejectBgColorStr();
                        if (!TextUtils.isEmpty(colorStr)) {
                            try {
                                drawable.setColor(Color.parseColor(colorStr));
                            } catch (Throwable t) {
                                Logger.getInstance().warn(t, "Parse color failed");
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Logger.getInstance().warn(t, "Customize auth dialog ui exception.");
        }
    }

    private void bindClickListeners() {
        // Dismisses before notifying, so the dialog is closed before AuthorizeActivity's listener
        // finishes the host activity.
        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowing()) {
                    dismiss();
                }

                if (null != listener) {
                    listener.onAccept();
                }
            }
        });
        rejectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowing()) {
                    dismiss();
                }

                if (null != listener) {
                    listener.onReject();
                }
            }
        });

    }

    /**
     * Returns {width, height} in pixels, or {0, 0} if the window manager is unavailable or the
     * reflective call fails. Before HONEYCOMB_MR2 it reads display metrics. On later versions it
     * calls getRealSize by reflection, which reports the full display including system bars.
     */
    private int[] getScreenSize(Context context) {
        WindowManager windowManager = null;
        try {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        } catch (Throwable t) {
            Logger.getInstance().error(t, "get ScreenSize Exception");
        }

        if (windowManager == null) {
            return new int[]{0, 0};
        } else {
            Display display = windowManager.getDefaultDisplay();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                return new int[]{metrics.widthPixels, metrics.heightPixels};
            } else {
                try {
                    Point size = new Point();
                    ReflectHelper.invokeMethod(display, "getRealSize", size);
                    return new int[]{size.x, size.y};
                } catch (Throwable t) {
                    Logger.getInstance().error(t, "get SCreenSize Exception");
                    return new int[]{0, 0};
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The width is the precomputed dialogWidth, the height wraps the content, and the
            // weight is 0.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 0);

            setContentView(rootView, params);

            initViews();
            bindClickListeners();

        } catch (Throwable t) {
            // Covers attaching the layout, looking up views and binding clicks. The dialog is
            // closed and the failure goes to onError, which in AuthorizeActivity finishes the
            // activity and notifies the caller.
            Logger.getInstance().warn(t);
            dismiss();
            listener.onError(t);
        }
    }
}
