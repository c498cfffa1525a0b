/*
 * A GridView that draws its selected child last, so it sits on top of the others. Every
 * constructor enables custom child drawing order, and getChildDrawingOrder is overridden.
 * lastPosition carries state across the calls of one pass and restarts when i is 0.
 */
package com.talrilin.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.GridView;

public class CustomGridView extends GridView{

    private int position=0;
    
    @SuppressLint("NewApi")
    public CustomGridView(Context context, AttributeSet attrs,int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setChildrenDrawingOrderEnabled(true);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setChildrenDrawingOrderEnabled(true);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public CustomGridView(Context context) {
        super(context);
        setChildrenDrawingOrderEnabled(true);
    }

    public void setCurrentPosition(int position) {
        this.position=position;
    }
    int lastPosition; 
    //获取系统分配的ChildDrawingOrder，
    //childCount当前可见子view的总数
    //i代表第几个可见的子view
    //该函数典型计算：默认为系统分配的i,我们传入此次绘制view的index
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        Log.d("xxc", "CustomGridView getChildDrawingOrder childCount,i=>"+childCount+","+i);
        if (i == 0){//被选中的最后一个绘制画圈选中效果
            lastPosition = 0;
        }
        // Converts the adapter position into an index among the visible children.
        int select=getSelectedItemPosition()-getFirstVisiblePosition();
        if (select < 0 || select >= childCount) {//no selection, or it is off screen: the usual order
            return i;
        }
        if (i==childCount-1) {
            return select;
        }
        // From the selected child onward, the remaining children are drawn in reverse; for
        // example, childCount 4 and select 1 map i 0, 1, 2, 3 to 0, 3, 2, 1.
        if (i>=select) {
            lastPosition++;
            return childCount-lastPosition;
        }else {
            return i;
        }
    }
}
