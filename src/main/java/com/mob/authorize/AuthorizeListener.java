/*
 * Callbacks through which the dialog reports accept, reject or a setup failure.
 */
package com.mob.authorize;

public interface AuthorizeListener {

  /**
   * 同意
   */
  void onAccept();

  /**
   * 拒绝
   */
  void onReject();

  /**
   * 错误处理。
   */
  void onError(Throwable error);
}
