/*
 * Integer role codes separating students (0) from teachers (1).
 */
package com.netease.nim.musiceducation.business.constant;

/**
 * 用户角色
 */

public class UserType {
    public static final int STUDENT = 0; // 学生
    public static final int TEACHER = 1; // 老师
}
