/*
 * Recycler view adapter that lists the setup steps in a fixed order and acts as their shared
 * listener. A change reported by any step refreshes the whole list. Each bind reads the step's
 * title, help text, enabled state and done state afresh. The host must call open before use and
 * close afterwards, and these open and close every step. A tap on a row is routed by adapter
 * position to that step's onClick.
 */
package com.belvomex.socketscan.home.setup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belvomex.socketscan.R;

import java.util.ArrayList;
import java.util.List;

public class SetupListItemAdapter extends RecyclerView.Adapter<SetupListItemAdapter.ViewHolder> implements ISetupListItem.ISetupListItemListener {
    private List<ISetupListItem> items;
    private Context mContext;

    public SetupListItemAdapter(@NonNull Context ctx) {
        mContext = ctx;
        // List order is the displayed step order, numbered from 1: enable the input method,
        // Bluetooth, select the input method, connect a scanner.
        items = new ArrayList<>();
        items.add(new InputEnableSetupItem(ctx, this));
        items.add(new BluetoothSetupItem(ctx, this));
        items.add(new InputSelectSetupItem(ctx, this));
        items.add(new ConnectScannerSetupItem(ctx, this));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
            .inflate(R.layout.list_setup_item, null);

        ViewHolder viewHolder = new ViewHolder(itemLayoutView, new ViewHolder.IViewHolderListener() {
            @Override
            public void onClick(int adapterPosition) {
                // The position is read when the tap happens, so the tap goes to the step the
                // holder is currently bound to; none while a refresh is not laid out yet.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    items.get(adapterPosition).onClick();
                }
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        ISetupListItem item = items.get(i);

        // Step numbers are one-based, e.g. index 2 shows "3.".
        viewHolder.mStepNumber.setText(String.format("%d.", i + 1));
        viewHolder.mTitleView.setText(item.getTitle());
        viewHolder.mHelpTextView.setText(item.getHelpText());
        // Enabled and done state are read separately on each bind, so the checkbox shows whatever
        // the step reports at that moment.
        viewHolder.mCheckBox.setEnabled(item.isEnabled());
        viewHolder.mCheckBox.setChecked(item.isDone());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void notifyItemChanged() {
        // A change in any step redraws every row because steps depend on each other; e.g.
        // selecting the input method is enabled only after it has been enabled.
        notifyDataSetChanged();
    }

    public void open() {
        for(ISetupListItem item : items) {
            item.open();
        }
        // Refresh after opening so the rows reflect state read with the managers and receivers now
        // in place.
        notifyDataSetChanged();
    }

    public void close() {
        // No refresh here; each step unregisters its receivers or drops its manager.
        for(ISetupListItem item : items) {
            item.close();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mStepNumber;
        TextView mTitleView;
        TextView mHelpTextView;
        CheckBox mCheckBox;
        private IViewHolderListener mListener;

        public ViewHolder(View itemLayoutView, IViewHolderListener listener) {
            super(itemLayoutView);
            mListener = listener;

            mStepNumber = (TextView) itemLayoutView.findViewById(R.id.setup_item_step_number);
            mTitleView = (TextView) itemLayoutView.findViewById(R.id.setup_item_title);
            mHelpTextView = (TextView) itemLayoutView.findViewById(R.id.setup_item_help_text);
            mCheckBox = (CheckBox) itemLayoutView.findViewById(R.id.setup_item_done_checkbox);

            itemLayoutView.setOnClickListener(this);
        }

        interface IViewHolderListener {
            void onClick(int adapterPosition);
        }

        @Override
        public void onClick(View v) {
            // Passes the holder's current adapter position, which may be NO_POSITION, to the
            // listener.
            mListener.onClick(getAdapterPosition());
        }
    }
}
