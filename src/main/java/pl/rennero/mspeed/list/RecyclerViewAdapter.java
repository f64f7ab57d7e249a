/*
 * Shows RecyclerViewItemDataModel rows in a RecyclerView using a layout id from the caller,
 * binding a title, a subtitle and a button whose visibility comes from each item's delete state.
 * Row taps go to ItemListener.onItemClick, and button taps go to onButtonClick together with the
 * RecyclerView the adapter is attached to. The item list is the caller's own list object, and
 * clear and addAll change it in place.
 */
package pl.rennero.mspeed.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.rennero.mspeed.R;

public class RecyclerViewAdapter extends RecyclerView.Adapter {

    public ArrayList<RecyclerViewItemDataModel> mValues;
    Context mContext;

    private final ItemListener mListener;

    /**
     * Set in onAttachedToRecyclerView and null before the adapter is attached, so a button
     * callback passes null until then.
     */
    private RecyclerView mRecyclerView;
    private final int mLayoutId;

    public RecyclerViewAdapter(Context context, int layoutId, ArrayList<RecyclerViewItemDataModel> items, ItemListener listener) {
        mValues = items;
        mContext = context;
        mLayoutId = layoutId;
        mListener = listener;
    }

    /**
     * Neither clear nor addAll notifies the RecyclerView, so the screen changes only after a
     * notify call; addAll ignores a null list.
     */
    public void clear() {
        if (mValues != null) {
            mValues.clear();
        }
    }

    public void addAll(ArrayList<RecyclerViewItemDataModel> list) {
        if (list != null){
            mValues.addAll(list);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public long getItemId(int position) {
        // The long tag is used directly as the item id, which RecyclerView uses only when stable
        // ids are turned on.
        return mValues.get(position).getTag();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflater = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        return new ViewHolder(inflater);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.setData(mValues.get(position));

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public interface ItemListener {
        void onItemClick(RecyclerViewItemDataModel item);
        void onButtonClick(RecyclerView recyclerView, RecyclerViewItemDataModel item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView subtitle;
        public Button button;

        RecyclerViewItemDataModel mItem;

        /**
         * title and subtitle may be missing from the layout, but attachmentListButton is required
         * because its listener is set without a null check.
         */
        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            title = view.findViewById(R.id.attachmentListTitle);
            subtitle = view.findViewById(R.id.attachmentListSubtitle);

            button = view.findViewById(R.id.attachmentListButton);
            // The button's clicks go to onButtonClick instead of onClick, so a tap on the button
            // reaches onButtonClick and not onItemClick.
            button.setOnClickListener(this::onButtonClick);
        }

        public void setData(RecyclerViewItemDataModel item) {
            mItem = item;

            if (title != null) {
                title.setText(mItem.getTitle());
            }
            if (subtitle != null) {
                subtitle.setText(mItem.getSubtitle());
            }
            // getDeleteState holds a View visibility constant, which is View.VISIBLE unless
            // changed.
            button.setVisibility(mItem.getDeleteState());
        }

        public void onButtonClick(View view){
            if (mListener != null) {
                mListener.onButtonClick(mRecyclerView, mItem);
            }
        }

        //View Events
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(mItem);
            }
        }
    }
}
