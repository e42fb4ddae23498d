/*
 * Turns a fastjson JSONObject into an instance of the given class by writing it back to JSON text
 * and parsing that text into the class.
 */
package com.netease.nim.musiceducation.protocol.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class JsonObject2Model {

    public static Object parseJsonObjectToModel(JSONObject jsonObject, Class<?> clazz) {
        // SupportNonPublicField lets the parser fill private fields that have no setters; the
        // caller casts the returned Object.
        return JSON.parseObject(jsonObject.toJSONString(), clazz, Feature.SupportNonPublicField);
    }
}
