/*
 * Callback that runWithLock invokes with the acquired lock object.
 */
package sms.verify.core;

public interface LockAction {

    boolean apply(com.mob.tools.g.g lock);

}
