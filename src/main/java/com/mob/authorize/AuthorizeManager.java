/*
 * Builds one default AuthorizeConfig on the shared instance the first time it is needed, and
 * returns that config's content as the grant info.
 */
package com.mob.authorize;

/**
 * Holds the grant dialog's config; the grant info submitted with an answer is the content shown.
 */
public class AuthorizeManager {
    private static final AuthorizeManager instance = new AuthorizeManager();

    private AuthorizeConfig config;

    public static AuthorizeManager getInstance() {
        return instance;
    }

    /**
     * Synchronized so that two first callers at once build only one config; every later call
     * returns that same object.
     */
    public synchronized AuthorizeConfig getConfig() {
        if (config == null) {
            config = new AuthorizeConfig.AuthorizeConfigBuilder().build();
        }
        return config;
    }

    public String getGrantInfo() {
        return getConfig().getContent();
    }
}
