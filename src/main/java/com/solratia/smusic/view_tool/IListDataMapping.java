/*
 * Contract for filling one child view of a list row from an item of type T.
 */
package com.solratia.smusic.view_tool;

import android.view.View;

/**
 * 将数据填充到adapter中
 */
public interface IListDataMapping<T> {
    public abstract void setDataToView(ListViewAdapter adapter,int position, T mode, View view);
}
