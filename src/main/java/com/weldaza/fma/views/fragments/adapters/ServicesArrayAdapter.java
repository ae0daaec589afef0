/*
 * Adapts a list of Service objects to rows showing name, description and a price formatted as
 * currency for the default locale. Row selection is kept by position in a sparse map, apart from
 * the list itself. Toggling or clearing a selection calls notifyDataSetChanged, so getView
 * repaints every visible row's background from that map.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Service;

import java.text.NumberFormat;
import java.util.List;

/**
 * The store's services, each with its price; a selected row is highlighted.
 */
public class ServicesArrayAdapter extends ArrayAdapter<Service> {

    /**
     * Keyed by row position, not by Service, and a missing key reads as false, so unselected rows
     * need no entry.
     */
    private final SparseBooleanArray selections = new SparseBooleanArray();

    public ServicesArrayAdapter(Context context, CredentialsManager credentialsManager, List<Service> services) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, services);
    }

    public void toggleItemAtPosition(int position) {
        // A position with no entry reads false, so its first toggle stores true and the second
        // stores false.
        selections.put(position, !selections.get(position));
        notifyDataSetChanged();
    }

    public void clearSelections() {
        selections.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused. Otherwise the row is inflated against the parent for its
            // layout params, but not attached, since the list attaches it.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.service_row, parent, false);
        }
        Service service = getItem(position);
        ((TextView) convertView.findViewById(R.id.service_name)).setText(service.getName());
        ((TextView) convertView.findViewById(R.id.service_description)).setText(service.getDescription());
        ((TextView) convertView.findViewById(R.id.service_price)).setText(NumberFormat.getCurrencyInstance().format(service.getPrice()));
        // Both branches set a colour on every call, because a recycled view still carries the
        // background of the row it last showed.
        convertView.setBackgroundResource(selections.get(position) ? R.color.scheduleBackgroundSelected : R.color.scheduleBackgroundNormal);
        return convertView;
    }
}
