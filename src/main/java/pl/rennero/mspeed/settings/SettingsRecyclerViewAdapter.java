/*
 * Adapts a list of SettingsDataModel objects to RecyclerView rows, each with a title, a subtitle
 * and a switch. Rows with an empty enum are switches: their state comes from the value and changes
 * go to SwitchListener; rows with an enum hide the switch and report taps to ItemListener. The
 * fragment's list is kept as the same object, so its edits to the models show after
 * notifyDataSetChanged.
 */
package pl.rennero.mspeed.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.rennero.mspeed.R;

public class SettingsRecyclerViewAdapter extends RecyclerView.Adapter {

    public interface ItemListener {
        void onItemClick(SettingsDataModel data);
    }

    public interface SwitchListener { void OnCheckedChangeListener(boolean state, SettingsDataModel data);}

    /**
     * Raw list; onBindViewHolder casts each element to SettingsDataModel, so it must hold only
     * those.
     */
    ArrayList mValues;
    Context mContext;

    private final ItemListener mListener;
    private final SwitchListener mSwitchListener;

    public SettingsRecyclerViewAdapter(Context context,
                                       ArrayList items,
                                       ItemListener itemListener,
                                       SettingsRecyclerViewAdapter.SwitchListener switchListener) {
        mValues = items;
        mContext = context;
        mListener = itemListener;
        mSwitchListener = switchListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.settings_recycler_view_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SettingsRecyclerViewAdapter.ViewHolder viewHolder = (SettingsRecyclerViewAdapter.ViewHolder)holder;
        viewHolder.setData((SettingsDataModel) mValues.get(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        SettingsDataModel mItem;

        TextView settingTitle;
        TextView settingSubtitle;
        SwitchCompat settingSwitch;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            settingTitle = itemView.findViewById(R.id.settingTitle);
            settingSubtitle = itemView.findViewById(R.id.settingSubtitle);
            settingSwitch = itemView.findViewById(R.id.settingSwitch);
        }

        /**
         * Rebinding a recycled holder replaces mItem, so later clicks and switch changes report
         * the model now at this position. setChecked runs before this call registers the holder as
         * the switch listener. Enum rows hide the switch and register nothing here, and
         * onCheckedChanged checks the enum again, so a listener left from an earlier switch row
         * never reports an enum row.
         */
        public void setData(SettingsDataModel data){
            mItem = data;
            settingTitle.setText(data.getTitle());
            settingSubtitle.setText(mItem.getSubtitle());
            settingSwitch.setVisibility(data.getEnum().isEmpty() ? View.VISIBLE : View.GONE);

            if (data.getEnum().isEmpty()) {
                settingSwitch.setChecked(data.getValue() == 1);

                //Update switch position function
                settingSwitch.setOnCheckedChangeListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // Taps on switch rows are ignored; their switch reports changes instead.
            if (null != mListener) {
                if (!mItem.getEnum().isEmpty()) {
                    mListener.onItemClick(mItem);
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (null != mSwitchListener) {
                if (mItem.getEnum().isEmpty()) {
                    mSwitchListener.OnCheckedChangeListener(isChecked, mItem);
                }
            }
        }
    }
}
