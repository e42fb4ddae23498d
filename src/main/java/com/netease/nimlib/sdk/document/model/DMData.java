/*
 * Turns a converted document's JSON into fields and per-quality page URL lists through fromJson,
 * then serves them through getters. The file type, state, image type and quality codes each become
 * enums through that enum's typeOfValue.
 */
package com.netease.nimlib.sdk.document.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A converted document: its pages as images, one URL list per quality.
 * JSON: {"id","name","fileType","state","pages","imageType","urls":{"&lt;quality code&gt;":[page urls]}}
 */
public class DMData {

    private String docId;

    private String docName;

    private DocTransFileType fileType;

    private DocTransState transState;

    private int pageNum;

    private DocTransImageType imageType;

    /**
     * EnumMap keyed by quality; qualities absent here make getPageUrls return an empty list.
     */
    private final Map<DMDocTransQuality, List<String>> pageUrls = new EnumMap<>(DMDocTransQuality.class);

    public static DMData fromJson(JSONObject json) {
        DMData data = new DMData();
        data.docId = json.getString("id");
        data.docName = json.getString("name");
        // getIntValue yields 0 for an absent key, so a missing code reaches typeOfValue as 0.
        data.fileType = DocTransFileType.typeOfValue(json.getIntValue("fileType"));
        data.transState = DocTransState.typeOfValue(json.getIntValue("state"));
        data.pageNum = json.getIntValue("pages");
        data.imageType = DocTransImageType.typeOfValue(json.getIntValue("imageType"));
        JSONObject urls = json.getJSONObject("urls");
        if (urls != null) {
            // Quality keys are numeric strings; for example, the key "2" parses to 2L, while a
            // non-numeric key makes Long.parseLong throw NumberFormatException.
            for (String quality : urls.keySet()) {
                JSONArray list = urls.getJSONArray(quality);
                // If two keys resolve to the same quality, the later one in iteration order
                // replaces the earlier list.
                data.pageUrls.put(DMDocTransQuality.typeOfValue(Long.parseLong(quality)), list.toJavaList(String.class));
            }
        }
        return data;
    }

    public String getDocId() {
        return docId;
    }

    public String getDocName() {
        return docName;
    }

    public DocTransFileType getFileType() {
        return fileType;
    }

    public DocTransState getTransState() {
        return transState;
    }

    public int getPageNum() {
        return pageNum;
    }

    public DocTransImageType getImageType() {
        return imageType;
    }

    public List<String> getPageUrls(DMDocTransQuality quality) {
        List<String> urls = pageUrls.get(quality);
        // Never returns null: an absent quality yields an immutable empty list.
        return urls != null ? urls : Collections.<String>emptyList();
    }
}
