/*
 * Read-only schedule entry with its start and end times kept as strings and the teacher's name; it
 * is Serializable and, lacking setters, is filled by a parser.
 */
package com.netease.nim.musiceducation.protocol.model;

import com.netease.nim.musiceducation.common.annotation.KeepMemberNames;

import java.io.Serializable;

@KeepMemberNames
public class ScheduleListInfo implements Serializable {
    private String startTime;
    private String endTime;
    private String teacherName;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getTeacherName() {
        return teacherName;
    }
}
