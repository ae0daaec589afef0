package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

/**
 * Adapter to display the booking summary.
 *
 */
public class ReservationArrayAdapter extends ArrayAdapter<ReservationCellInfo> {

    /**
     * Construct an adapter for a list of reservation cells.
     *
     * @param context The context.
     * @param objects The reservation cells to display.
     */
    public ReservationArrayAdapter(Context context, List<ReservationCellInfo> objects) {
        // A resource ID of 0 is passed because getView inflates its own layout and never uses the
        // default one.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context ctx = getContext();
        // The holder is created only for freshly inflated views; recycled views keep the tag from
        // their first creation.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.reservation_row, parent, false);

            createHolder(convertView);
        }


        // Binding runs for both new and recycled views so reused rows always show the current
        // item.
        bindView(position, convertView, parent);

        return convertView;
    }

    /**
     * Create a holder for a reservation view.
     *
     * @param convertView The reservation view.
     */
     public void createHolder(View convertView) {
        ReservationHolder holder = new ReservationHolder();
        holder.text = (TextView) convertView.findViewById(R.id.reservation_text);
        holder.title = (TextView) convertView.findViewById(R.id.reservation_title);
        holder.arrow = (IconTextView) convertView.findViewById(R.id.arrow_right);

        convertView.setTag(holder);
    }

    /**
     * Bind a reservation info to a view.
     *
     * @param position The reservation position in a list.
     * @param convertView The reservation view.
     * @param parent The reservation parent view.
     */
    public void bindView(int position, View convertView, ViewGroup parent) {
        ReservationCellInfo item = getItem(position);

        ReservationHolder holder = (ReservationHolder) convertView.getTag();
        holder.text.setText(item.getText());
        holder.title.setText(item.getTitle());
        // The arrow is removed from layout, not just hidden, when the cell does not request it.
        holder.arrow.setVisibility(item.isShowArrow() ? View.VISIBLE : View.GONE);
    }

    /**
     * Holder for a reservation out of a list.
     */
    private class ReservationHolder {
        TextView text;
        TextView title;
        IconTextView arrow;
    }
}
