/*
 * Flattens the objects into a rows list of section titles and items, at construction and on each
 * notifyDataSetChanged, so positions count header rows too. Header rows are inflated and filled
 * here; item rows are left to subclasses through getItemResource, createItemViewHolder on a new
 * view and bindItemView on every display. Headers are disabled, so only item rows can be clicked.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items with a header row before each item whose section differs from the one before.
 * getItem answers the section title (a String) at a header row and the item elsewhere.
 */
public abstract class SectionArrayAdapter<T> extends BaseAdapter {

    public interface Sectionizer<T> {
        /**
         * Must not return null, because the row building calls equals on the result.
         */
        String getSection(T e);
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final Context context;
    private final int headerResource;
    private final int headerTextViewId;
    private final List<T> objects;
    private final Sectionizer<T> sectionizer;
    /**
     * A String marks a header row and anything else an item, so T itself must not be String or
     * every item would count as a header.
     */
    private final List<Object> rows = new ArrayList<>();

    public SectionArrayAdapter(Context context, int headerResource, int headerTextViewId, List<T> objects,
                               Sectionizer<T> sectionizer) {
        this.context = context;
        this.headerResource = headerResource;
        this.headerTextViewId = headerTextViewId;
        this.objects = objects;
        this.sectionizer = sectionizer;
        buildRows();
    }

    protected abstract int getItemResource(int position);

    protected abstract void createItemViewHolder(int position, View v);

    protected abstract void bindItemView(int position, View view, ViewGroup parent, int viewType);

    /** The text of a section without a title; null shows such a header empty. */
    protected abstract CharSequence getEmptySectionText();

    public Context getContext() {
        return context;
    }

    private void buildRows() {
        rows.clear();
        String section = null;
        for (T item : objects) {
            String itemSection = sectionizer.getSection(item);
            // A header is added for the first item and at each change; sections A, A, B give rows
            // A, a1, a2, B, b1, and A, B, A gives three headers.
            if (rows.isEmpty() || !itemSection.equals(section)) {
                rows.add(itemSection);
                section = itemSection;
            }
            rows.add(item);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rows are rebuilt before the notification, so the list sees the new count.
        buildRows();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so an item's id changes whenever the rows before it change.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list recycle header views only for headers and item views only
        // for items.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof String ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(headerResource, parent, false);
            }
            String section = (String) rows.get(position);
            ((TextView) convertView.findViewById(headerTextViewId)).setText(section.isEmpty() ? getEmptySectionText() : section);
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(getItemResource(position), parent, false);
            // The view holder is made only on a new inflation, while bindItemView runs every time;
            // both get the row position, headers included.
            createItemViewHolder(position, convertView);
        }
        bindItemView(position, convertView, parent, type);
        return convertView;
    }
}
