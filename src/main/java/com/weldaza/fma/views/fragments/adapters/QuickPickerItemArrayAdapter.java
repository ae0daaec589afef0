/*
 * Recycler adapter listing gyms by studio name and state with a favorite star check box. Tapping a
 * row passes its gym to the listener; toggling the star passes the position and new state, then
 * sorts the list by favorite and refreshes every row. The list given to the constructor is stored
 * as is and sorted in place, so the caller sees the new order. The onBind flag keeps the star's
 * listener from acting while a row is being bound.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.server.api.json.helpers.GymLocationComparator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter listing gyms that can be picked and marked as favorite.
 *
 */
public class QuickPickerItemArrayAdapter extends RecyclerView.Adapter<QuickPickerItemArrayAdapter.QuickPickerItemViewHolder> {
    private final Context mContext;
    private final ArrayList<Gym> objects;
    /**
     * True only while onBindViewHolder runs, so check changes caused by binding are ignored.
     */
    private boolean onBind;
    private PickerItemListener mItemListener;

    public QuickPickerItemArrayAdapter(Context context, ArrayList<Gym> objects, PickerItemListener itemListener) {
        this.mContext = context;
        this.objects = objects;
        mItemListener = itemListener;
    }

    @Override
    public QuickPickerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.dialog_quick_picker_item, parent, false);

        return new QuickPickerItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(QuickPickerItemViewHolder holder, final int position) {
        onBind = true;
        final Gym item = getItem(position);
        holder.item = item;

        holder.pickerTitle.setText(item.getStudio());
        holder.pickerSubtitle.setText(item.getState());
        // setChecked runs before the new listener is set, so a reused holder's old listener may
        // fire here; the onBind flag makes it return early.
        holder.pickerStar.setChecked(item.isFavorite());

        holder.pickerStar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (onBind) return;
                if (mItemListener != null) {
                    // The position is the one this row had when bound.
                    mItemListener.itemChecked(QuickPickerItemArrayAdapter.this, position, isChecked);
                }
                // The favorite comparator reorders the shared list, and notifyDataSetChanged
                // rebinds all rows to show the new order.
                Collections.sort(objects, GymLocationComparator.getComparatorByFavorite());
                notifyDataSetChanged();
            }
        });

        // Cleared after binding so real taps on the star reach the listener.
        onBind = false;
    }

    public Gym getItem(int i) {
        return objects.get(i);
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public class QuickPickerItemViewHolder extends RecyclerView.ViewHolder {

        TextView pickerTitle;
        TextView pickerSubtitle;
        CheckBox pickerStar;
        Gym item;

        public QuickPickerItemViewHolder(View v) {
            super(v);

            pickerTitle = (TextView) v.findViewById(R.id.pickerTitle);
            pickerSubtitle = (TextView) v.findViewById(R.id.pickerSubtitle);
            pickerStar = (CheckBox) v.findViewById(R.id.pickerStar);

            // Set once per holder; it reads holder.item at click time, which each bind updates, so
            // the gym reported is the one the row shows now.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemListener != null) {
                        mItemListener.itemSelected(item);
                    }
                }
            });

        }
    }

    public interface PickerItemListener {
        void itemChecked(QuickPickerItemArrayAdapter adapter, int position, boolean isChecked);

        void itemSelected(Gym gym);
    }
}
