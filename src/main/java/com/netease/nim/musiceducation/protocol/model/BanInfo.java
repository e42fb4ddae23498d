/*
 * Serializable record of one entry: ids, names, a status, class-time counts, a teaching type and
 * its schedules. It has plain getters and setters that check nothing.
 */
package com.netease.nim.musiceducation.protocol.model;

import com.netease.nim.musiceducation.common.annotation.KeepMemberNames;

import java.io.Serializable;
import java.util.List;

@KeepMemberNames
public class BanInfo implements Serializable {

    /**
     * Numeric id, kept apart from the string banId.
     */
    private int id;
    private String banId;// 乐团编号
    private String banName;// 乐团名称
    private String teacherName; // 老师姓名
    private String studentName; // 学生姓名
    private String studentId; // 学生ID
    private String banStatus; // 乐团状态
    /**
     * Class-time counts are held as strings, so any arithmetic needs the caller to parse them
     * first.
     */
    private String remainClassTime; // 剩余课时
    private String usedClassTime; // 已上课时
    private String teachWayType; // 教学类型
    /**
     * Has no default value. The list adapters read its first element, so entries shown in a list
     * need at least one schedule.
     */
    private List<ScheduleListInfo> scheduleList;

    public String getBanId() {
        return banId;
    }

    public String getBanName() {
        return banName;
    }

    public String getBanStatus() {
        return banStatus;
    }

    public int getId() {
        return id;
    }

    public String getRemainClassTime() {
        return remainClassTime;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this object.
     */
    public List<ScheduleListInfo> getScheduleList() {
        return scheduleList;
    }

    public String getStudentId() {
        return studentId;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getTeachWayType() {
        return teachWayType;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getUsedClassTime() {
        return usedClassTime;
    }

    public void setBanId(String banId) {
        this.banId = banId;
    }

    public void setBanName(String banName) {
        this.banName = banName;
    }

    public void setBanStatus(String banStatus) {
        this.banStatus = banStatus;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRemainClassTime(String remainClassTime) {
        this.remainClassTime = remainClassTime;
    }

    /**
     * Stores the given list reference as is, without copying it.
     */
    public void setScheduleList(List<ScheduleListInfo> scheduleList) {
        this.scheduleList = scheduleList;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public void setTeachWayType(String teachWayType) {
        this.teachWayType = teachWayType;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public void setUsedClassTime(String usedClassTime) {
        this.usedClassTime = usedClassTime;
    }
}
