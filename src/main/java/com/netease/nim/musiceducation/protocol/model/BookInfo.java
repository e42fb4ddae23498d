/*
 * Read-only book id and name; with no setters, the fields can be filled only by a parser that
 * writes private fields.
 */
package com.netease.nim.musiceducation.protocol.model;

import com.netease.nim.musiceducation.common.annotation.KeepMemberNames;

@KeepMemberNames
public class BookInfo {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
