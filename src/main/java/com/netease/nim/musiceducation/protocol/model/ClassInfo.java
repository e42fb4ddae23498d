/*
 * Serializable page of rooms: a list of RoomInfo entries plus a total count.
 */
package com.netease.nim.musiceducation.protocol.model;

import com.netease.nim.musiceducation.common.annotation.KeepMemberNames;

import java.io.Serializable;
import java.util.List;

@KeepMemberNames
public class ClassInfo implements Serializable {

    private List<RoomInfo> list;
    private int total;

    /**
     * Sets only total and leaves list null, so callers of getList must handle null for objects
     * built this way.
     */
    public static ClassInfo createFakeClassInfo(int total) {
        ClassInfo info = new ClassInfo();
        info.total = total;

        return info;
    }

    public List<RoomInfo> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }
}
