/*
 * Contract for objects that can render themselves as a JSON string.
 */
package com.talrilin.utils;

public interface JSONString {
    /**
     * @return json字符串
     */
     String toJSONString();
}
