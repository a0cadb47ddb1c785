package com.melnebex.hseq;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a List<T>; subclasses build the rows in getView.
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

    private List<T> data = new ArrayList<>();

    public BaseAdapter() {
    }

    /** Keeps the given list (not a copy); notify redraws the rows. */
    public void setData(List<T> data, boolean notify) {
        this.data = data;
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public T getData(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return getData(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
