/*
 * Inflates one layout per row and hands each listed child view, with the row's position and item,
 * to the mapping to fill. The mapping receives the adapter itself, so it can reach the context and
 * the listener set by setEvenLister; the adapter never calls that listener itself.
 */
package com.solratia.smusic.view_tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用适配器：每行用 layoutId 填充，把 viewIds 中的每个子view交给 mapping 绑定数据
 */
public class ListViewAdapter extends BaseAdapter {
    public Context context;
    public EvenLister evenLister;
    private List list;
    private IListDataMapping mapping;
    private int layoutId;
    private int[] viewIds;

    public ListViewAdapter(Context context, List list, IListDataMapping mapping, int layoutId, int... viewIds) {
        this.context = context;
        this.list = list;
        this.mapping = mapping;
        this.layoutId = layoutId;
        this.viewIds = viewIds;
    }

    public void setEvenLister(EvenLister evenLister) {
        this.evenLister = evenLister;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused without inflating, so the mapping must set every state it
        // changes on each call.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        for (int id : viewIds) {
            mapping.setDataToView(this, position, list.get(position), convertView.findViewById(id));
        }
        return convertView;
    }

    public interface EvenLister {
        void onEven(Object... objects);
    }
}
