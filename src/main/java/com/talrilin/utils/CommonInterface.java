/*
 * Nests GroupCallBack, whose ok receives ours_group and a list of GroupShare lists.
 */
package com.talrilin.utils;

import com.talrilin.activity.entry.GroupShare;

import java.util.List;

public class CommonInterface {
    public static interface GroupCallBack{
        public void ok(List<GroupShare> ours_group,List<List<GroupShare>> groups);
    }

}
