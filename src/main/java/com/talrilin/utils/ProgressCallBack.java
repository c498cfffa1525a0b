/*
 * Callback that receives progress as a single int value.
 */
package com.talrilin.utils;

public interface ProgressCallBack {
    void progress(int progress);
}
