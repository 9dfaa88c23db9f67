package com.renleren.common.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * An ArrayAdapter whose row text comes from {@link #getItemText}, so that a subclass picks the
 * label of an item without relying on its toString.
 */
public class CFArrayAdapter<T> extends ArrayAdapter<T> {

    public CFArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Works with a row layout that is a TextView itself or holds one with id text1; a row with
        // neither keeps the text super set.
        TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
        if (text != null) text.setText(getItemText(getItem(position)));
        return view;
    }

    protected CharSequence getItemText(T item) {
        // By default toString, and "null" for a null item.
        return String.valueOf(item);
    }
}
