/*
 * Single-method callback that receives a result as a JSON string.
 */
package com.lannono.kiyicloud.util;

public interface TheCallback {
    public void done(String json);
}
