/*
 * Holds the text and colour settings for the consent dialog, built through a nested builder that
 * starts from defaults and ignores blank or non-positive input. The default strings are resolved
 * once, when the class loads, from named string resources through the SDK context. Each falls back
 * to a built-in literal when its resource is missing. The dialog reads the colour ints as colour
 * resource ids and the colour strings as parseable colour text.
 */
package com.mob.authorize;

import android.text.TextUtils;

import com.mob.Sdk;
import com.mob.tools.utils.ResHelper;

public class AuthorizeConfig {
    private int textSize;
    private String title;
    private String content;
    private String acceptText;
    private String rejectText;

    /**
     * These are colour resource ids, not colour values. The dialog treats any id of zero or below
     * as unset and then tries the matching string field.
     */
    private int rootBgColor;
    private int acceptBgColor;
    private int rejectBgColor;

    /**
     * Colour text handed to Color.parseColor when the matching resource id yields no colour.
     */
    private String rootBgColorStr;
    private String acceptBgColorStr;
    private String rejectBgColorStr;

    /**
     * Requires Sdk.getContext() to be usable at class-load time. getStringOr returns the literal
     * when the id is zero or below or when the lookup throws.
     */
    public static final String DEFAULT_TITLE = ResourceUtils.getStringOr(ResHelper.getStringRes(Sdk.getContext(), "mobcommon_authorize_dialog_title"), "\u670d\u52a1\u6388\u6743");
    public static final String DEFAULT_CONTENT = ResourceUtils.getStringOr(ResHelper.getStringRes(Sdk.getContext(), "mobcommon_authorize_dialog_content"), "\u4e3a\u4e86\u7ed9\u60a8\u63d0\u4f9bAcme\u76f8\u5173\u4ea7\u54c1\u670d\u52a1\uff0c\u8bf7\u60a8\u8be6\u7ec6\u67e5\u770b\u6211\u4eec\u7684\u9690\u79c1\u653f\u7b56\uff0c\u8be6\u89c1<a href=\"http://www.acme.example/about/policy\">http://www.acme.example/about/policy</a>\u3002\u5982\u60a8\u540c\u610f\u6211\u4eec\u7684\u9690\u79c1\u653f\u7b56\uff0c\u8bf7\u70b9\u51fb\u201c\u63a5\u53d7\u201d\uff0c\u5982\u60a8\u4e0d\u540c\u610f\u6211\u4eec\u7684\u9690\u79c1\u653f\u7b56\uff0c\u8bf7\u70b9\u51fb\u201c\u62d2\u7edd\u201d\u3002");
    public static final String DEFAULT_ACCEPT = ResourceUtils.getStringOr(ResHelper.getStringRes(Sdk.getContext(), "mobcommon_authorize_dialog_accept"), "\u540c\u610f");
    public static final String DEFAULT_REJECT = ResourceUtils.getStringOr(ResHelper.getStringRes(Sdk.getContext(), "mobcommon_authorize_dialog_reject"), "\u62d2\u7edd");

    /**
     * Copies every builder field, so later builder changes do not affect a config that is already
     * built.
     */
    private AuthorizeConfig(AuthorizeConfigBuilder builder) {
        this.textSize = builder.textSize;
        this.title = builder.title;
        this.content = builder.content;
        this.acceptText = builder.acceptText;
        this.rejectText = builder.rejectText;
        this.rootBgColor = builder.rootBgColor;
        this.acceptBgColor = builder.acceptBgColor;
        this.rejectBgColor = builder.rejectBgColor;
        this.rootBgColorStr = builder.rootBgColorStr;
        this.acceptBgColorStr = builder.acceptBgColorStr;
        this.rejectBgColorStr = builder.rejectBgColorStr;
    }

    public int getTextSize() {
        return this.textSize;
    }

    public String getTitle() {
        return this.title;
    }

    public String getContent() {
        return this.content;
    }

    public String getAcceptText() {
        return this.acceptText;
    }

    public String getRejectText() {
        return this.rejectText;
    }

    public int getRootBgColor() {
        return this.rootBgColor;
    }

    public int getAcceptBgColor() {
        return this.acceptBgColor;
    }

    public int getRejectBgColor() {
        return this.rejectBgColor;
    }


    public String getRootBgColorStr() {
        return rootBgColorStr;
    }

    public String getAcceptBgColorStr() {
        return acceptBgColorStr;
    }

    public String getRejectBgColorStr() {
        return rejectBgColorStr;
    }

    public static class AuthorizeConfigBuilder {
        private int textSize;
        private String title;
        private String content;
        private String acceptText;
        private String rejectText;

        private String rootBgColorStr;
        private String acceptBgColorStr;
        private String rejectBgColorStr;

        private int rootBgColor;
        private int acceptBgColor;
        private int rejectBgColor;

        /**
         * Values of -1 mark a field as unset, and the setters then install the defaults. A fresh
         * builder therefore already has size 18 and the default texts, while the three colour ids
         * stay -1 and so count as unset.
         */
        public AuthorizeConfigBuilder() {
            this.textSize = -1;
            this.rootBgColor = -1;
            this.acceptBgColor = -1;
            this.rejectBgColor = -1;
            this.setTextSize(18);
            this.setTitle(AuthorizeConfig.DEFAULT_TITLE);
            this.setContent(AuthorizeConfig.DEFAULT_CONTENT);
            this.setAcceptText(AuthorizeConfig.DEFAULT_ACCEPT);
            this.setRejectText(AuthorizeConfig.DEFAULT_REJECT);
        }


        /**
         * Ignores zero and negative values and keeps the previous one: setTextSize(0) on a new
         * builder leaves the size at 18.
         */
        public AuthorizeConfigBuilder setTextSize(int textSize) {
            if (textSize > 0) {
                this.textSize = textSize;
            }
            return this;
        }

        /**
         * A null or empty title is ignored, so the default title survives setTitle(""). The other
         * text setters follow the same rule.
         */
        public AuthorizeConfigBuilder setTitle(String title) {
            if (!TextUtils.isEmpty(title)) {
                this.title = title;
            }
            return this;
        }

        public AuthorizeConfigBuilder setContent(String content) {
            if (!TextUtils.isEmpty(content)) {
                this.content = content;
            }
            return this;
        }

        public AuthorizeConfigBuilder setAcceptText(String accept) {
            if (!TextUtils.isEmpty(accept)) {
                this.acceptText = accept;
            }
            return this;
        }

        public AuthorizeConfigBuilder setRejectText(String reject) {
            if (!TextUtils.isEmpty(reject)) {
                this.rejectText = reject;
            }
            return this;
        }


        /**
         * Each call makes a new config snapshot from the builder's current values.
         */
        public AuthorizeConfig build() {
            return new AuthorizeConfig(this);
        }
    }
}
