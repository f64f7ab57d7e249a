/*
 * Adapts a list of ListDataModel rows to a RecyclerView, inflating a row layout looked up by name
 * and binding each row's texts, indicators, images and badges. It also filters rows by a text
 * query. It keeps two lists: mDataValues is the full list handed in, and mValues is the list
 * shown, which starts as the same object and is replaced by the filter's result. ViewHolder binds
 * a row in setData and forwards row clicks, long clicks, icon clicks and checkbox changes, with
 * the bound item, to the ItemListener.
 */
package pl.rennero.mspeed.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.rennero.mspeed.R;

public class ListRecyclerViewAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * The list indexed by adapter positions; after a non-empty filter it is a separate filtered
     * list, otherwise it is mDataValues itself.
     */
    ArrayList<ListDataModel> mValues;
    /**
     * Full unfiltered list; it is the caller's own list object, so clear and addAll change that
     * list too.
     */
    ArrayList<ListDataModel> mDataValues;
    Context mContext;
    /**
     * Name of a layout resource, turned into an id at runtime both for inflation and for the
     * layout check in setData.
     */
    String mRecyclerViewItem;
    private final ItemListener mListener;

    public ListRecyclerViewAdapter(Context context,ArrayList<ListDataModel> items
            , ItemListener listener
            , String recyclerViewItem) {
        mValues = items;
        mDataValues = items;
        mContext = context;
        mRecyclerViewItem = recyclerViewItem;
        mListener = listener;
    }

    /**
     * Points the shown list back at the full list before emptying it, so any filtered view is
     * dropped as well; neither this nor addAll notifies the RecyclerView, so the screen changes
     * only after a notify call.
     */
    public void clear() {
        mValues = mDataValues;
        if (mValues != null) {
            mValues.clear();
        }
    }

    /**
     * Appends only to the full list; while a filtered list is shown, the new rows appear after the
     * next filter run or clear. A null list is ignored.
     */
    public void addAll(ArrayList<ListDataModel> list) {
        if (list != null){
            mDataValues.addAll(list);
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the tag of the item at this position in the shown list, so an id follows its item
        // across filtering; RecyclerView uses these ids only when stable ids are turned on.
        return mValues.get(position).getTag();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getIdentifier returns 0 when no layout has this name, and inflation then fails, so
        // mRecyclerViewItem must name a layout in the app package.
        int id = mContext.getResources().getIdentifier(mRecyclerViewItem
                , "layout", mContext.getPackageName());

        View inflater = LayoutInflater.from(mContext).inflate(id, parent, false);
        return new ViewHolder(inflater);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewHolder viewHolder = (ViewHolder) holder;
        // Binds from mValues, so while a filter is active the positions refer to the filtered
        // rows.
        viewHolder.setData(mValues.get(position));

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Matching ignores case because both the query and each field are lowercased
                // before contains; for example, the query "Abc" becomes "abc" and matches a
                // subtitle "xABCx".
                String filterString = charSequence.toString().toLowerCase();

                // An empty query returns the full list object itself, which shows every row again.
                ArrayList<ListDataModel> resultList = mDataValues;
                if (!filterString.isEmpty()) {
                    ArrayList<ListDataModel> filteredList = new ArrayList<>();
                    // Fields are tried in the order title, subtitle, subdetail, detail, footer,
                    // and the else-if chain adds a row at most once even when several fields
                    // match.
                    for (ListDataModel listDataModel : mDataValues) {
                        if (listDataModel.getTitle().toLowerCase().contains(filterString)) {
                            filteredList.add(listDataModel);
                        } else if (listDataModel.getSubtitle().toLowerCase().contains(filterString)) {
                            filteredList.add(listDataModel);
                        } else if (listDataModel.getSubdetail().toLowerCase().contains(filterString)) {
                            filteredList.add(listDataModel);
                        } else if (listDataModel.getDetail().toLowerCase().contains(filterString)) {
                            filteredList.add(listDataModel);
                        } else if (listDataModel.getFooter().toLowerCase().contains(filterString)) {
                            filteredList.add(listDataModel);
                        }
                        // This runs for each row, so a non-empty query over a non-empty list
                        // always yields the new list, even when nothing matched and it stays
                        // empty.
                        resultList = filteredList;
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown list and redraws every row; mDataValues is left unchanged.
                mValues = (ArrayList<ListDataModel>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Callbacks the holder calls with its bound item; the value onLongClick returns becomes the
     * result of the long click.
     */
    public interface ItemListener {
        void onItemClick(ListDataModel item);
        boolean onLongClick(ListDataModel item);
        void onMasterIconClick(ListDataModel item);
        void onCheckedChanged(boolean isChecked, ListDataModel item);
    }

    /**
     * Looks up each child view once; views the inflated layout lacks stay null and most of setData
     * skips them, but listImage and listCheckbox get listeners here without a null check, so every
     * row layout used must contain both.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener , View.OnLongClickListener
            ,CompoundButton.OnCheckedChangeListener{
        TextView title;
        TextView subtitle;
        TextView detail;
        TextView subdetail;
        TextView footer;
        ImageView imageView;
        ImageView informationImageView;
        ImageView imageViewIndicator;
        TextView textIndicator;
        CheckBox checkBox;
        ConstraintLayout indicator;
        ImageView navigationIndicator;
        TextView navigationIndicatorText;

        ImageView rightIndicator;
        TextView rightIndicatorText;
        ImageView bootomLeftIndicator;
        TextView bootomLeftIndicatorText;
        ImageView bootomRightIndicator;
        TextView bootomRightIndicatorText;

        TextView badge1;
        TextView badge2;
        TextView badge3;

        /**
         * The item last bound by setData, passed to every listener callback.
         */
        ListDataModel mItem;

        ViewHolder(View view) {
            super(view);
            // The whole row handles click and long click, while the image gets its own click
            // handler, so onClick can tell an image tap apart by the view id.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            title = view.findViewById(R.id.listTitle);
            subtitle = view.findViewById(R.id.listSubtitle);
            detail = view.findViewById(R.id.listDetail);
            subdetail = view.findViewById(R.id.listSubdetail);
            footer = view.findViewById(R.id.listFooter);
            imageView = view.findViewById(R.id.listImage);
            imageView.setOnClickListener(this);
            informationImageView = view.findViewById(R.id.informationImageView);
            imageViewIndicator = view.findViewById(R.id.listImageIndicator);
            textIndicator = view.findViewById(R.id.textIndicator);
            rightIndicator = view.findViewById(R.id.rightIndicator);
            rightIndicatorText = view.findViewById(R.id.rightIndicatorText);
            bootomLeftIndicator = view.findViewById(R.id.bootomLeftIndicator);
            bootomLeftIndicatorText = view.findViewById(R.id.bootomLeftIndicatorText);
            bootomRightIndicator = view.findViewById(R.id.bootomRightIndicator);
            bootomRightIndicatorText = view.findViewById(R.id.bootomRightIndicatorText);
            checkBox = view.findViewById(R.id.listCheckbox);
            checkBox.setOnCheckedChangeListener(this);
            indicator = view.findViewById(R.id.listIndicatorLayout);

            badge1 = view.findViewById(R.id.badge1);
            badge2 = view.findViewById(R.id.badge2);
            badge3 = view.findViewById(R.id.badge3);
        }

        public void setData(ListDataModel item) {
            mItem = item;

            // Resolved again here so the badge code below can tell whether this row uses
            // list_recycler_view_item.
            int id = mContext.getResources().getIdentifier(mRecyclerViewItem
                    , "layout", mContext.getPackageName());

            // Resets the title to normal first because holders are reused, and a row bound earlier
            // with a non-empty title color would otherwise stay bold.
            title.setTypeface(null, Typeface.NORMAL);

            // From Android N on, Html.fromHtml takes a mode flag, and older versions use the
            // one-argument form; texts are parsed as HTML, so tags in item text show as
            // formatting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                title.setText(Html.fromHtml(mItem.getTitle(), Html.FROM_HTML_MODE_COMPACT));
                subtitle.setText(Html.fromHtml(mItem.getSubtitle(), Html.FROM_HTML_MODE_COMPACT));

                if (detail != null) {
                    detail.setText(Html.fromHtml(mItem.getDetail(), Html.FROM_HTML_MODE_COMPACT));
                    // An empty detail hides its view, but only in this branch; the pre-N branch
                    // leaves the detail visibility as it was.
                    if ("".equalsIgnoreCase(mItem.getDetail())) {
                        detail.setVisibility(View.GONE);
                    } else {
                        detail.setVisibility(View.VISIBLE);
                    }
                }
                if (subdetail != null) {
                    subdetail.setText(Html.fromHtml(mItem.getSubdetail(), Html.FROM_HTML_MODE_COMPACT));
                }
                if (footer != null) {
                    footer.setText(Html.fromHtml(mItem.getFooter(), Html.FROM_HTML_MODE_COMPACT));
                    if ("".equalsIgnoreCase(mItem.getFooter())) {
                        footer.setVisibility(View.GONE);
                    } else {
                        footer.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                title.setText(Html.fromHtml(mItem.getTitle()));
                subtitle.setText(Html.fromHtml(mItem.getSubtitle()));
                if (detail != null) {
                    detail.setText(Html.fromHtml(mItem.getDetail()));
                }
                if (subdetail != null) {
                    subdetail.setText(Html.fromHtml(mItem.getSubdetail()));
                }
                if (footer != null) {
                    footer.setText(Html.fromHtml(mItem.getFooter()));
                    if ("".equalsIgnoreCase(mItem.getFooter())) {
                        footer.setVisibility(View.GONE);
                    } else {
                        footer.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The checked-change listener is already attached, so when the new value differs from
            // the reused box's state this also fires onCheckedChanged with this item, which mItem
            // already holds.
            checkBox.setChecked(mItem.getChecked());
            // getCheckboxState goes straight to setVisibility, so it must be View.VISIBLE,
            // View.INVISIBLE or View.GONE.
            checkBox.setVisibility(mItem.getCheckboxState());

            if (indicator != null) {

                indicator.setVisibility(mItem.getIndicatorState());
                // Each indicator is brought to the front of its parent only when shown, so it
                // draws over overlapping views in the row.
                if (indicator.getVisibility() == View.VISIBLE) {
                    indicator.bringToFront();
                }
            }
            if (rightIndicator != null) {
                rightIndicator.setVisibility(mItem.getRightIndicator());
                if (rightIndicator.getVisibility() == View.VISIBLE) {
                    rightIndicator.bringToFront();
                }
            }

            if (bootomLeftIndicator != null) {
                bootomLeftIndicator.setVisibility(mItem.getBootomLeftIndicator());
                if (bootomLeftIndicator.getVisibility() == View.VISIBLE) {
                    bootomLeftIndicator.bringToFront();
                }
            }

            if (bootomRightIndicator != null) {
                bootomRightIndicator.setVisibility(mItem.getBootomRightIndicator());
                if (bootomRightIndicator.getVisibility() == View.VISIBLE) {
                    bootomRightIndicator.bringToFront();
                }
            }

            if (imageViewIndicator != null) {
                imageViewIndicator.setVisibility(mItem.getImageIndicator());
                if (imageViewIndicator.getVisibility() == View.VISIBLE) {
                    imageViewIndicator.bringToFront();
                }
            }


            // Decodes the image stream on each bind; when the item has no image, the old bitmap
            // stays in the view, but the next step hides the view.
            if (mItem.getImage() != null && imageView != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(mItem.getImage());
                imageView.setImageBitmap(bitmap);
            }

            if (imageView != null) {
                imageView.setVisibility(mItem.getImage() == null ? View.GONE : View.VISIBLE);
            }

            if (mItem.getInformationImage() != null && informationImageView != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(mItem.getInformationImage());
                informationImageView.setImageBitmap(bitmap);
            }

            if (informationImageView != null) {
                informationImageView.setVisibility(mItem.getInformationImage() == null ? View.GONE : View.VISIBLE);
            }
            //Title
            if (!mItem.getTitleColor().isEmpty()) {
                title.setTypeface(title.getTypeface(), Typeface.BOLD);
            }

            if (badge1 != null) {
                // Visibility comes from getBadge1State, and text and colors are set only while the
                // badge is visible; the color step casts the background, so it must be a
                // GradientDrawable such as a shape drawable.
                badge1.setVisibility(mItem.getBadge1State());
                if (badge1.getVisibility() == View.VISIBLE) {
                    badge1.setText(mItem.getBadge1());
                    badge1.setTextColor(mItem.getBadge1TextColor());
                    ((GradientDrawable) badge1.getBackground()).setColor(mItem.getBadge1Color());
                    // A badge with text forces the footer visible, and with
                    // list_recycler_view_item the detail as well, overriding the hiding done above
                    // for empty text; detail has no null check here, so that layout must contain
                    // listDetail.
                    if (!"".equalsIgnoreCase(mItem.getBadge1())) {
                        if (footer != null) {
                            footer.setVisibility(View.VISIBLE);
                        }
                        if (id == R.layout.list_recycler_view_item)
                            detail.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Same steps and rules as the first badge.
            if (badge2 != null) {
                badge2.setVisibility(mItem.getBadge2State());
                if (badge2.getVisibility() == View.VISIBLE) {
                    badge2.setText(mItem.getBadge2());
                    badge2.setTextColor(mItem.getBadge2TextColor());
                    ((GradientDrawable) badge2.getBackground()).setColor(mItem.getBadge2Color());

                    if (!"".equalsIgnoreCase(mItem.getBadge2())) {
                        if (footer != null) {
                            footer.setVisibility(View.VISIBLE);
                        }
                        if (id == R.layout.list_recycler_view_item)
                            detail.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Same steps and rules as the first two badges.
            if (badge3 != null) {
                badge3.setVisibility(mItem.getBadge3State());
                if (badge3.getVisibility() == View.VISIBLE) {
                    badge3.setText(mItem.getBadge3());
                    badge3.setTextColor(mItem.getBadge3TextColor());
                    ((GradientDrawable) badge3.getBackground()).setColor(mItem.getBadge3Color());
                    if (!"".equalsIgnoreCase(mItem.getBadge3())) {
                        if (footer != null) {
                            footer.setVisibility(View.VISIBLE);
                        }
                        if (id == R.layout.list_recycler_view_item)
                            detail.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The image indicator text is always set and brought to the front, whatever its
            // visibility.
            if (textIndicator != null) {
                textIndicator.setText(mItem.getImageIndicatorText());
                textIndicator.bringToFront();
            }


            // setData never changes the visibility of this or the two bottom text views, so they
            // are brought forward only when they are already visible.
            if (rightIndicatorText != null) {
                rightIndicatorText.setText(mItem.getRightIndicatorText());
                if (rightIndicatorText.getVisibility() == View.VISIBLE) {
                    rightIndicatorText.bringToFront();
                }
            }

            if (bootomLeftIndicatorText != null) {
                bootomLeftIndicatorText.setText(mItem.getBootomLeftIndicatorText());
                if (bootomLeftIndicatorText.getVisibility() == View.VISIBLE) {
                    bootomLeftIndicatorText.bringToFront();
                }
            }

            if (bootomRightIndicatorText != null) {
                bootomRightIndicatorText.setText(mItem.getBootomRightIndicatorText());
                if (bootomRightIndicatorText.getVisibility() == View.VISIBLE) {
                    bootomRightIndicatorText.bringToFront();
                }
            }
        }

        //View Events
        @Override
        public void onClick(View v) {
            // With no listener, taps are ignored.
            if (mListener == null) return;
            // Only the image has this id, so it tells an icon tap apart from a tap anywhere else
            // on the row.
            if (v.getId() == R.id.listImage) {
                mListener.onMasterIconClick(mItem);
            } else {
                mListener.onItemClick(mItem);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Stays false with no listener, so the long press is then not consumed.
            boolean bReturn = false;
            if (mListener != null) {
                bReturn = mListener.onLongClick(mItem);
            }
            return bReturn;
        }

        @Override
        public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
            // Also fires for changes made by setChecked in setData, not only for taps by the user.
            if (mListener != null) {
                mListener.onCheckedChanged(isChecked, mItem);
            }
        }
    }
}
