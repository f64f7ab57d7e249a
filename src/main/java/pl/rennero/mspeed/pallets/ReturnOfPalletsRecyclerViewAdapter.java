/*
 * Shows pallet return entries in a RecyclerView, one row per ReturnOfPalletsDataModel, and lets
 * the user type a counted amount for each. The adapter mutates the very list it was given in clear
 * and addAll. onBindViewHolder hands each model to a ViewHolder, which fills the box, declared
 * amount, entered amount and delete button, and writes a new amount back into the model when Enter
 * is pressed.
 */
package pl.rennero.mspeed.pallets;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.utils.DataUtils;

public class ReturnOfPalletsRecyclerViewAdapter extends RecyclerView.Adapter{

    /**
     * Same list object the caller passed in, so clear and addAll change the caller's list as well;
     * indexes here are the adapter positions.
     */
    ArrayList<ReturnOfPalletsDataModel> mValues;
    Context mContext;

    private final ItemListener mListener;

    public interface ItemListener{
        public void onClick(ReturnOfPalletsDataModel item);
    }

    ReturnOfPalletsRecyclerViewAdapter(Context context, ArrayList<ReturnOfPalletsDataModel> items, ItemListener listener){
        mValues = items;
        mContext = context;
        mListener = listener;
    }

     void clear(){
        if(mValues != null){ mValues.clear(); }
    }

    void addAll(ArrayList<ReturnOfPalletsDataModel> items){
        if(items != null){ mValues.addAll(items); }
    }

    @Override
    public long getItemId(int position) {
        // Row id comes from the model's tag rather than from the position.
        return mValues.get(position).getTag();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.return_of_pallets_recycler_view_item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // Holders are recycled, so each bind replaces the item, texts and key listener left over
        // from the previous row.
        holder.setData(mValues.get(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView mBox;
        TextView mDeclaredAmount;

        EditText mAmount;

        Button mDelete;
        ReturnOfPalletsDataModel mItem;

        ViewHolder(View view) {
            super(view);

            mBox = (TextView)view.findViewById(R.id.returnOfPalletsBox);
            mDeclaredAmount = (TextView)view.findViewById(R.id.returnOfPalletsDeclaredAmount);
            mAmount = (EditText)view.findViewById(R.id.returnOfPalletsAmount);
            mDelete = (Button)view.findViewById(R.id.returnOfPalletsDeleteBox);
        }

        public void setData(ReturnOfPalletsDataModel item){
            mItem = item;
            mBox.setText(item.getBox());
            mDeclaredAmount.setText(String.valueOf(mItem.getDeclaredAmout()));
            mAmount.setText(String.valueOf(mItem.getAmount()));
            // The listener reads mItem, so an edit goes to the item currently bound, not to the
            // one the holder was first created for.
            mAmount.setOnKeyListener(this::onKey);
            mDelete.setText(mItem.getDeleteLabel());
            // Label and visibility come from the model, so each row decides on its own whether its
            // delete button shows.
            mDelete.setVisibility(mItem.getDeleteVisibility());
        }

        @Override
        public void onClick(View v) {
            if(mListener != null){ mListener.onClick(mItem); }
        }

        private boolean onKey(View v, int keyCode, KeyEvent event){
            try{
                // Only key-down is handled, so one Enter press commits once; other keys return
                // false and keep their default handling.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch(keyCode){
                        case KeyEvent.KEYCODE_ENTER:
                            // Blank text falls through to default and returns false. The emptiness
                            // test trims but parsing does not: "12" sets amount 12 and consumes
                            // the key, while " 12" or "abc" throw NumberFormatException, caught
                            // below, leaving the amount unchanged.
                            if(!((EditText)v).getText().toString().trim().isEmpty()){
                                DataUtils.hideSoftKeyboard(mContext,v);
                                mItem.setAmount(Integer.valueOf(((EditText)v).getText().toString()));
                                return true;
                            }

                        default:
                            break;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            return false;
        }

    }
}
