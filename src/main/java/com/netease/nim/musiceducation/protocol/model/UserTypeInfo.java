/*
 * Pairs an account id with an integer user type. Unlike the other models here, it is not
 * Serializable.
 */
package com.netease.nim.musiceducation.protocol.model;

import com.netease.nim.musiceducation.common.annotation.KeepMemberNames;

@KeepMemberNames
public class UserTypeInfo {

    private String accid;
    private int userType;

    /**
     * Fills both fields directly, without validation.
     */
    public static UserTypeInfo createFakeUserTypeInfo(String account, int userType) {
        UserTypeInfo info = new UserTypeInfo();
        info.accid = account;
        info.userType = userType;

        return info;
    }

    public String getAccid() {
        return accid;
    }

    /**
     * Reads the same accid field as getAccid, so both getters always return one value.
     */
    public String getAccount() {
        return accid;
    }

    public int getUserType() {
        return userType;
    }

    public void setAccid(String accid) {
        this.accid = accid;
    }


    public void setUserType(int userType) {
        this.userType = userType;
    }
}
