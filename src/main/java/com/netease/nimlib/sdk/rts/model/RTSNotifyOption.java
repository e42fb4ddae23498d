/*
 * A serializable holder for one public extra-message field, which is null by default.
 */
package com.netease.nimlib.sdk.rts.model;

import java.io.Serializable;

public class RTSNotifyOption implements Serializable {
    public String extendMessage;
}
