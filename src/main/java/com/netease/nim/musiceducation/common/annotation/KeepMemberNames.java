package com.netease.nim.musiceducation.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 剪裁时需要保留成员名字的类
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface KeepMemberNames {
}
