// Stand-in for the weldabex framework's bean to JSON transformer; fastjson does the work.
package com.weldabex.framework.util;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class SerializableJSONTransformer {
    /**
     * Turns a Serializable bean into a fastjson JSONObject; anything else is refused.
     */
    public static Object transformPojo2Jso(Object pojo) {
        if (!(pojo instanceof Serializable)) {
            throw new IllegalArgumentException("not serializable: " + pojo);
        }
        return JSON.toJSON(pojo);
    }
}
