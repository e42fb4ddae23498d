/*
 * A checked throwable that carries only a message, extending Throwable directly.
 */
package com.mob.authorize;

public class AuthorizeException extends Throwable {
    public AuthorizeException(String msg) {
        super(msg);
    }
}
