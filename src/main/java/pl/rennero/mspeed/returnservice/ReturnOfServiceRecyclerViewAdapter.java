/*
 * Holds a mutable list of data models and binds each to a row with two detail texts, whose
 * visibility comes from the model, and a checkbox. Row clicks and checkbox changes are forwarded
 * with the bound model to the ItemListener.
 */
package pl.rennero.mspeed.returnservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.rennero.mspeed.R;

public class ReturnOfServiceRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * Package-visible so the fragment can read the rows directly; clear and addAll change this
     * same instance rather than replacing it.
     */
    ArrayList<ReturnOfServiceDataModel> mValues;
    Context mContext;
    private final ItemListener mListener;


    ReturnOfServiceRecyclerViewAdapter(Context context, ArrayList<ReturnOfServiceDataModel> values, ItemListener listener) {
        mValues    = values;
        mContext   = context;
        mListener = listener;
    }

    void clear() {
        if (mValues != null) {
            mValues.clear();
        }
    }

    void addAll(ArrayList<ReturnOfServiceDataModel> points) {
        if (points != null) {
            mValues.addAll(points);
        }
    }

    @Override
    public long getItemId(final int position) {
        // The model's tag serves as the stable id, so tags must be distinct for the stable ids the
        // fragment enables.
        return mValues.get(position).getTag();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.return_service_recycler_view_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).setData(mValues.get(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

        TextView mDetail1;
        TextView mDetail2;
        CheckBox mCheckBox;

        ReturnOfServiceDataModel mItem;

        ViewHolder(final View itemView) {
            super(itemView);

            mDetail1 = itemView.findViewById(R.id.serviceDetail1);
            mDetail2 = itemView.findViewById(R.id.serviceDetail2);
            mCheckBox = itemView.findViewById(R.id.checkBox);
            itemView.setOnClickListener(this);
        }

        /**
         * mItem is set before setChecked, so a listener left from an earlier bind that fires
         * reports the new model with the value it already holds. The listener is attached only
         * after the initial state is shown.
         */
        public void setData(final ReturnOfServiceDataModel item) {

            mItem = item;

            mDetail1.setText(item.getDetail1());
            mDetail1.setVisibility(item.getDetail1State());
            mDetail2.setText(item.getDetail2());
            mDetail2.setVisibility(item.getDetail2State());

            mCheckBox.setChecked(item.getChecked());
            mCheckBox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener, clicks and check changes are ignored.
            if (mListener != null) {
                mListener.onClick(mItem);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (mListener != null) {
                mListener.onCheckedChanged(isChecked, mItem);
            }
        }
    }

    // Receives item clicks and check state changes
    public interface ItemListener {
        void onClick(final ReturnOfServiceDataModel item);

        void onCheckedChanged(boolean isChecked, ReturnOfServiceDataModel item);
    }
}
