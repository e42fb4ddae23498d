/*
 * Read-only room data: teacher account, room id, and the student's account and password. It is
 * Serializable, so Java serialization can carry it whole, and it has no setters, so its fields are
 * set by a parser.
 */
package com.netease.nim.musiceducation.protocol.model;

import com.netease.nim.musiceducation.common.annotation.KeepMemberNames;

import java.io.Serializable;

@KeepMemberNames
public class RoomInfo implements Serializable {
    private String teacherAccount;
    private String roomId;
    private String studentAccid;
    private String studentPassword;

    public String getTeacherAccount() {
        return teacherAccount;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getStudentAccid() {
        return studentAccid;
    }

    public String getStudentPassword() {
        return studentPassword;
    }
}
