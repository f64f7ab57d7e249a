/*
 * Shows a list of rows in a RecyclerView, each row a strip of eight header cells above eight
 * footer cells, and reports taps on a cell to a listener. The adapter reads rows from a list it
 * shares with its caller, and clear and addAll change that list in place. onCreateViewHolder
 * inflates one row layout, and ViewHolder looks up its sixteen cell layouts and sixteen text views
 * once and handles clicks and long clicks for the cells and the row. onBindViewHolder passes the
 * model to setData, which paints the colors, texts and alignment. On a tap, buildItemData writes
 * the tapped cell's element name, index, waypoint and request into that same model before the
 * model goes to the ItemListener, so the listener reads the selection from the model.
 */
package pl.rennero.mspeed.dispatcher;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.rennero.mspeed.R;

/**
 * Extends the raw RecyclerView.Adapter type, so every holder arrives as a plain
 * RecyclerView.ViewHolder and has to be cast back to the inner ViewHolder before use.
 */
public class DispatcherRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * The constructor stores the caller's list itself, not a copy, so clear and addAll here and
     * any change the caller makes to the list act on the same rows the adapter shows.
     */
    ArrayList<DispatcherDataModel> mValues;
    /**
     * Used both to inflate rows and to look up resource entry names when a cell is tapped.
     */
    Context mContext;
    /**
     * May be null, in which case taps are ignored and the tapped row's model is left unchanged.
     */
    private final DispatcherRecyclerViewAdapter.ItemListener mListener;

    /**
     * Keeps the three references as given and does no work of its own, so the list should be
     * filled, or at least created, before the RecyclerView first asks for getItemCount.
     */
    DispatcherRecyclerViewAdapter(Context context, ArrayList<DispatcherDataModel> items, ItemListener itemListener) {
        this.mValues = items;
        this.mContext = context;
        this.mListener = itemListener;
    }

    /**
     * Empties the shared list in place. It doesn't notify the RecyclerView, so rows already on
     * screen stay until the caller signals the change.
     */
    void clear() {
        if (mValues != null) {
            mValues.clear();
        }
    }

    /**
     * Appends to the end of the shared list in the order given. A null argument is skipped, and
     * like clear it sends no change notification.
     */
    void addAll(ArrayList<DispatcherDataModel> models) {
        if (models != null){
            mValues.addAll(models);
        }
    }

    /**
     * Uses the item's tag as its id.
     */
    @Override
    public long getItemId(int position) {
        // RecyclerView uses this value only when stable ids are turned on for the adapter, and the
        // tags must then be unique across rows, or rows with equal tags are treated as the same
        // item when animating or rebinding.
        return mValues.get(position).getTag();
    }

    // Inflates the row view from xml when needed.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes the parent so that the layout's own size and margin attributes are resolved
        // against the RecyclerView, and passes false because RecyclerView attaches the returned
        // view itself.
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.dispatcher_recycler_view_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Called for every row that comes onto screen, including recycled views, so setData must
     * overwrite every visual property a previous row could have left behind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //Bind the data to the ViewHolder
        ViewHolder vh = (ViewHolder) holder;
        // The cast holds because onCreateViewHolder is the only place holders are made, and it
        // always makes this ViewHolder, whatever viewType is.
        vh.setData(mValues.get(position));
    }

    @Override
    public int getItemCount() {
        // Counts the current list, so after clear it returns zero and the RecyclerView shows no
        // rows once it is told to refresh.
        return mValues.size();
    }

    /**
     * Keeps the references to one row's thirty-two child views so they are looked up only once per
     * inflated row. The holder is its own click and long-click listener for the row and all
     * sixteen cell layouts.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Text views for the eight header cells, filled from the item's header texts in setData.
         */
        TextView headerText00;
        TextView headerText01;
        TextView headerText02;
        TextView headerText03;
        TextView headerText04;
        TextView headerText05;
        TextView headerText06;
        TextView headerText07;

        /**
         * Text views for the eight footer cells, set up in the same way as the header ones.
         */
        TextView footerText00;
        TextView footerText01;
        TextView footerText02;
        TextView footerText03;
        TextView footerText04;
        TextView footerText05;
        TextView footerText06;
        TextView footerText07;

        /**
         * Clickable containers of the sixteen cells. Their ids decide in buildItemData which
         * cell's index, waypoint and request become the current selection.
         */
        View headerResourceLayout00;
        View headerResourceLayout01;
        View headerResourceLayout02;
        View headerResourceLayout03;
        View headerResourceLayout04;
        View headerResourceLayout05;
        View headerResourceLayout06;
        View headerResourceLayout07;
        View footerResourceLayout00;
        View footerResourceLayout01;
        View footerResourceLayout02;
        View footerResourceLayout03;
        View footerResourceLayout04;
        View footerResourceLayout05;
        View footerResourceLayout06;
        View footerResourceLayout07;

        /**
         * The model bound most recently. Click handlers write the tapped cell's data into this
         * object, so it must be set by setData before any tap can arrive.
         */
        DispatcherDataModel mItem;

        ViewHolder(View itemView) {
            super(itemView);
            // Taps that land on the row outside any cell also arrive here, with the row's own
            // view, whose id matches none of the cell cases in buildItemData.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            // Each findViewById result is used right away, so the layout must contain every one of
            // these ids, or the setOnClickListener call fails with a null reference.
            headerResourceLayout00 = itemView.findViewById(R.id.headerResourceLayout00);
            headerResourceLayout00.setOnClickListener(this);
            headerResourceLayout00.setOnLongClickListener(this);

            headerResourceLayout01 = itemView.findViewById(R.id.headerResourceLayout01);
            headerResourceLayout01.setOnClickListener(this);
            headerResourceLayout01.setOnLongClickListener(this);

            headerResourceLayout02 = itemView.findViewById(R.id.headerResourceLayout02);
            headerResourceLayout02.setOnClickListener(this);
            headerResourceLayout02.setOnLongClickListener(this);

            headerResourceLayout03 = itemView.findViewById(R.id.headerResourceLayout03);
            headerResourceLayout03.setOnClickListener(this);
            headerResourceLayout03.setOnLongClickListener(this);

            headerResourceLayout04 = itemView.findViewById(R.id.headerResourceLayout04);
            headerResourceLayout04.setOnClickListener(this);
            headerResourceLayout04.setOnLongClickListener(this);

            headerResourceLayout05 = itemView.findViewById(R.id.headerResourceLayout05);
            headerResourceLayout05.setOnClickListener(this);
            headerResourceLayout05.setOnLongClickListener(this);

            headerResourceLayout06 = itemView.findViewById(R.id.headerResourceLayout06);
            headerResourceLayout06.setOnClickListener(this);
            headerResourceLayout06.setOnLongClickListener(this);

            headerResourceLayout07 = itemView.findViewById(R.id.headerResourceLayout07);
            headerResourceLayout07.setOnClickListener(this);
            headerResourceLayout07.setOnLongClickListener(this);

            // The text views get no listeners of their own, so a tap on the text goes up to the
            // enclosing cell layout.
            headerText00 = itemView.findViewById(R.id.headerText00);
            headerText01 = itemView.findViewById(R.id.headerText01);
            headerText02 = itemView.findViewById(R.id.headerText02);
            headerText03 = itemView.findViewById(R.id.headerText03);
            headerText04 = itemView.findViewById(R.id.headerText04);
            headerText05 = itemView.findViewById(R.id.headerText05);
            headerText06 = itemView.findViewById(R.id.headerText06);
            headerText07 = itemView.findViewById(R.id.headerText07);

            // Footer cells are wired exactly like the header cells, so a footer tap reaches
            // buildItemData with the footer layout's id.
            footerResourceLayout00 = itemView.findViewById(R.id.footerResourceLayout00);
            footerResourceLayout00.setOnClickListener(this);
            footerResourceLayout00.setOnLongClickListener(this);

            footerResourceLayout01 = itemView.findViewById(R.id.footerResourceLayout01);
            footerResourceLayout01.setOnClickListener(this);
            footerResourceLayout01.setOnLongClickListener(this);

            footerResourceLayout02 = itemView.findViewById(R.id.footerResourceLayout02);
            footerResourceLayout02.setOnClickListener(this);
            footerResourceLayout02.setOnLongClickListener(this);

            footerResourceLayout03 = itemView.findViewById(R.id.footerResourceLayout03);
            footerResourceLayout03.setOnClickListener(this);
            footerResourceLayout03.setOnLongClickListener(this);

            footerResourceLayout04 = itemView.findViewById(R.id.footerResourceLayout04);
            footerResourceLayout04.setOnClickListener(this);
            footerResourceLayout04.setOnLongClickListener(this);

            footerResourceLayout05 = itemView.findViewById(R.id.footerResourceLayout05);
            footerResourceLayout05.setOnClickListener(this);
            footerResourceLayout05.setOnLongClickListener(this);

            footerResourceLayout06 = itemView.findViewById(R.id.footerResourceLayout06);
            footerResourceLayout06.setOnClickListener(this);
            footerResourceLayout06.setOnLongClickListener(this);

            footerResourceLayout07 = itemView.findViewById(R.id.footerResourceLayout07);
            footerResourceLayout07.setOnClickListener(this);
            footerResourceLayout07.setOnLongClickListener(this);

            // Footer text views, like the header ones, only display data and pass taps up to their
            // cell layout.
            footerText00 = itemView.findViewById(R.id.footerText00);
            footerText01 = itemView.findViewById(R.id.footerText01);
            footerText02 = itemView.findViewById(R.id.footerText02);
            footerText03 = itemView.findViewById(R.id.footerText03);
            footerText04 = itemView.findViewById(R.id.footerText04);
            footerText05 = itemView.findViewById(R.id.footerText05);
            footerText06 = itemView.findViewById(R.id.footerText06);
            footerText07 = itemView.findViewById(R.id.footerText07);
        }

        /**
         * Paints one model into the row: the eight header backgrounds and texts, the header
         * alignment and weight, then the same for the footer. The single getHeader flag chooses
         * the style of both strips.
         */
        public void setData(DispatcherDataModel item) {
            // Remembered so that a later tap is applied to the model currently shown in this row,
            // not to whichever model the recycled view showed before.
            this.mItem = item;

            // The getters are passed straight to setBackgroundColor, so they must return packed
            // color ints, not color resource ids.
            headerResourceLayout00.setBackgroundColor(item.getHeaderResourceLayout00Color());
            headerResourceLayout01.setBackgroundColor(item.getHeaderResourceLayout01Color());
            headerResourceLayout02.setBackgroundColor(item.getHeaderResourceLayout02Color());
            headerResourceLayout03.setBackgroundColor(item.getHeaderResourceLayout03Color());
            headerResourceLayout04.setBackgroundColor(item.getHeaderResourceLayout04Color());
            headerResourceLayout05.setBackgroundColor(item.getHeaderResourceLayout05Color());
            headerResourceLayout06.setBackgroundColor(item.getHeaderResourceLayout06Color());
            headerResourceLayout07.setBackgroundColor(item.getHeaderResourceLayout07Color());

            // Header texts are set on every bind, since a recycled view still holds the previous
            // row's text.
            headerText00.setText(item.getHeader00Text());
            headerText01.setText(item.getHeader01Text());
            headerText02.setText(item.getHeader02Text());
            headerText03.setText(item.getHeader03Text());
            headerText04.setText(item.getHeader04Text());
            headerText05.setText(item.getHeader05Text());
            headerText06.setText(item.getHeader06Text());
            headerText07.setText(item.getHeader07Text());

            // Resets all header texts to normal weight. The branch below then sets the final
            // weight for both cases.
            headerText00.setTypeface(null, Typeface.NORMAL);
            headerText01.setTypeface(null, Typeface.NORMAL);
            headerText02.setTypeface(null, Typeface.NORMAL);
            headerText03.setTypeface(null, Typeface.NORMAL);
            headerText04.setTypeface(null, Typeface.NORMAL);
            headerText05.setTypeface(null, Typeface.NORMAL);
            headerText06.setTypeface(null, Typeface.NORMAL);
            headerText07.setTypeface(null, Typeface.NORMAL);

            // A row whose getHeader is true gets centered bold text in both strips, and any other
            // row gets left-aligned normal text. Both branches set bias, gravity and typeface so
            // that a recycled view never keeps the other style.
            if (item.getHeader()) {
                // Assumes each text view sits directly inside a ConstraintLayout. Under any other
                // parent, this cast throws ClassCastException.
                ConstraintLayout.LayoutParams params00 = (ConstraintLayout.LayoutParams) headerText00.getLayoutParams();
                // A horizontal bias of 0.5 places the text view halfway between its left and right
                // constraints, which centers it in its cell.
                params00.horizontalBias = 0.5f;
                // Setting the params again, rather than only changing the field, makes the view
                // lay itself out again with the new bias.
                headerText00.setLayoutParams(params00);
                // Gravity centers the text inside the text view, while the bias centers the view
                // inside its cell, so both are needed for text that is truly centered.
                headerText00.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params01 = (ConstraintLayout.LayoutParams) headerText01.getLayoutParams();
                params01.horizontalBias = 0.5f;
                headerText01.setLayoutParams(params01);
                headerText01.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params02 = (ConstraintLayout.LayoutParams) headerText02.getLayoutParams();
                params02.horizontalBias = 0.5f;
                headerText02.setLayoutParams(params02);
                headerText02.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params03 = (ConstraintLayout.LayoutParams) headerText03.getLayoutParams();
                params03.horizontalBias = 0.5f;
                headerText03.setLayoutParams(params03);
                headerText03.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params04 = (ConstraintLayout.LayoutParams) headerText04.getLayoutParams();
                params04.horizontalBias = 0.5f;
                headerText04.setLayoutParams(params04);
                headerText04.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params05 = (ConstraintLayout.LayoutParams) headerText05.getLayoutParams();
                params05.horizontalBias = 0.5f;
                headerText05.setLayoutParams(params05);
                headerText05.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params06 = (ConstraintLayout.LayoutParams) headerText06.getLayoutParams();
                params06.horizontalBias = 0.5f;
                headerText06.setLayoutParams(params06);
                headerText06.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params07 = (ConstraintLayout.LayoutParams) headerText07.getLayoutParams();
                params07.horizontalBias = 0.5f;
                headerText07.setLayoutParams(params07);
                headerText07.setGravity(Gravity.CENTER);
                // Bold marks header rows. The normal weight set before the branch is replaced
                // here.
                headerText00.setTypeface(null, Typeface.BOLD);
                headerText01.setTypeface(null, Typeface.BOLD);
                headerText02.setTypeface(null, Typeface.BOLD);
                headerText03.setTypeface(null, Typeface.BOLD);
                headerText04.setTypeface(null, Typeface.BOLD);
                headerText05.setTypeface(null, Typeface.BOLD);
                headerText06.setTypeface(null, Typeface.BOLD);
                headerText07.setTypeface(null, Typeface.BOLD);
            } else {
                // For ordinary rows each cell is pinned to the left instead, overwriting any
                // centered layout left by a header row that used this view earlier.
                ConstraintLayout.LayoutParams params00 = (ConstraintLayout.LayoutParams) headerText00.getLayoutParams();
                // A bias of 0 pushes the view fully against its left constraint, the opposite end
                // from the 0.5 used for header rows.
                params00.horizontalBias = 0;
                headerText00.setLayoutParams(params00);
                headerText00.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params01 = (ConstraintLayout.LayoutParams) headerText01.getLayoutParams();
                params01.horizontalBias = 0;
                headerText01.setLayoutParams(params01);
                headerText01.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params02 = (ConstraintLayout.LayoutParams) headerText02.getLayoutParams();
                params02.horizontalBias = 0;
                headerText02.setLayoutParams(params02);
                headerText02.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params03 = (ConstraintLayout.LayoutParams) headerText03.getLayoutParams();
                params03.horizontalBias = 0;
                headerText03.setLayoutParams(params03);
                headerText03.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params04 = (ConstraintLayout.LayoutParams) headerText04.getLayoutParams();
                params04.horizontalBias = 0;
                headerText04.setLayoutParams(params04);
                headerText04.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params05 = (ConstraintLayout.LayoutParams) headerText05.getLayoutParams();
                params05.horizontalBias = 0;
                headerText05.setLayoutParams(params05);
                headerText05.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params06 = (ConstraintLayout.LayoutParams) headerText06.getLayoutParams();
                params06.horizontalBias = 0;
                headerText06.setLayoutParams(params06);
                headerText06.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params07 = (ConstraintLayout.LayoutParams) headerText07.getLayoutParams();
                params07.horizontalBias = 0;
                headerText07.setLayoutParams(params07);
                headerText07.setGravity(Gravity.LEFT);
                // Normal weight again, which matches the reset above and clears any bold weight
                // left by a recycled header row.
                headerText00.setTypeface(null, Typeface.NORMAL);
                headerText01.setTypeface(null, Typeface.NORMAL);
                headerText02.setTypeface(null, Typeface.NORMAL);
                headerText03.setTypeface(null, Typeface.NORMAL);
                headerText04.setTypeface(null, Typeface.NORMAL);
                headerText05.setTypeface(null, Typeface.NORMAL);
                headerText06.setTypeface(null, Typeface.NORMAL);
                headerText07.setTypeface(null, Typeface.NORMAL);
            }

            // Footer backgrounds, like the header ones, must be packed color ints from the model.
            footerResourceLayout00.setBackgroundColor(item.getFooterResourceLayout00Color());
            footerResourceLayout01.setBackgroundColor(item.getFooterResourceLayout01Color());
            footerResourceLayout02.setBackgroundColor(item.getFooterResourceLayout02Color());
            footerResourceLayout03.setBackgroundColor(item.getFooterResourceLayout03Color());
            footerResourceLayout04.setBackgroundColor(item.getFooterResourceLayout04Color());
            footerResourceLayout05.setBackgroundColor(item.getFooterResourceLayout05Color());
            footerResourceLayout06.setBackgroundColor(item.getFooterResourceLayout06Color());
            footerResourceLayout07.setBackgroundColor(item.getFooterResourceLayout07Color());

            // Footer texts are replaced on each bind for the same recycling reason as the header
            // texts.
            footerText00.setText(item.getFooter00Text());
            footerText01.setText(item.getFooter01Text());
            footerText02.setText(item.getFooter02Text());
            footerText03.setText(item.getFooter03Text());
            footerText04.setText(item.getFooter04Text());
            footerText05.setText(item.getFooter05Text());
            footerText06.setText(item.getFooter06Text());
            footerText07.setText(item.getFooter07Text());

            // The footer follows the same getHeader flag as the header, so both strips of a row
            // always share one alignment and weight.
            if (item.getHeader()) {
                // Same centering as for the header cells: bias 0.5 for the view, Gravity.CENTER
                // for the text, then bold weight.
                ConstraintLayout.LayoutParams params00 = (ConstraintLayout.LayoutParams) footerText00.getLayoutParams();
                params00.horizontalBias = 0.5f;
                footerText00.setLayoutParams(params00);
                footerText00.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params01 = (ConstraintLayout.LayoutParams) footerText01.getLayoutParams();
                params01.horizontalBias = 0.5f;
                footerText01.setLayoutParams(params01);
                footerText01.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params02 = (ConstraintLayout.LayoutParams) footerText02.getLayoutParams();
                params02.horizontalBias = 0.5f;
                footerText02.setLayoutParams(params02);
                footerText02.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params03 = (ConstraintLayout.LayoutParams) footerText03.getLayoutParams();
                params03.horizontalBias = 0.5f;
                footerText03.setLayoutParams(params03);
                footerText03.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params04 = (ConstraintLayout.LayoutParams) footerText04.getLayoutParams();
                params04.horizontalBias = 0.5f;
                footerText04.setLayoutParams(params04);
                footerText04.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params05 = (ConstraintLayout.LayoutParams) footerText05.getLayoutParams();
                params05.horizontalBias = 0.5f;
                footerText05.setLayoutParams(params05);
                footerText05.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params06 = (ConstraintLayout.LayoutParams) footerText06.getLayoutParams();
                params06.horizontalBias = 0.5f;
                footerText06.setLayoutParams(params06);
                footerText06.setGravity(Gravity.CENTER);
                ConstraintLayout.LayoutParams params07 = (ConstraintLayout.LayoutParams) footerText07.getLayoutParams();
                params07.horizontalBias = 0.5f;
                footerText07.setLayoutParams(params07);
                footerText07.setGravity(Gravity.CENTER);
                footerText00.setTypeface(null, Typeface.BOLD);
                footerText01.setTypeface(null, Typeface.BOLD);
                footerText02.setTypeface(null, Typeface.BOLD);
                footerText03.setTypeface(null, Typeface.BOLD);
                footerText04.setTypeface(null, Typeface.BOLD);
                footerText05.setTypeface(null, Typeface.BOLD);
                footerText06.setTypeface(null, Typeface.BOLD);
                footerText07.setTypeface(null, Typeface.BOLD);
            } else {
                // Same left alignment as the header's else branch: bias 0, Gravity.LEFT, normal
                // weight.
                ConstraintLayout.LayoutParams params00 = (ConstraintLayout.LayoutParams) footerText00.getLayoutParams();
                params00.horizontalBias = 0;
                footerText00.setLayoutParams(params00);
                footerText00.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params01 = (ConstraintLayout.LayoutParams) footerText01.getLayoutParams();
                params01.horizontalBias = 0;
                footerText01.setLayoutParams(params01);
                footerText01.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params02 = (ConstraintLayout.LayoutParams) footerText02.getLayoutParams();
                params02.horizontalBias = 0;
                footerText02.setLayoutParams(params02);
                footerText02.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params03 = (ConstraintLayout.LayoutParams) footerText03.getLayoutParams();
                params03.horizontalBias = 0;
                footerText03.setLayoutParams(params03);
                footerText03.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params04 = (ConstraintLayout.LayoutParams) footerText04.getLayoutParams();
                params04.horizontalBias = 0;
                footerText04.setLayoutParams(params04);
                footerText04.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params05 = (ConstraintLayout.LayoutParams) footerText05.getLayoutParams();
                params05.horizontalBias = 0;
                footerText05.setLayoutParams(params05);
                footerText05.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params06 = (ConstraintLayout.LayoutParams) footerText06.getLayoutParams();
                params06.horizontalBias = 0;
                footerText06.setLayoutParams(params06);
                footerText06.setGravity(Gravity.LEFT);
                ConstraintLayout.LayoutParams params07 = (ConstraintLayout.LayoutParams) footerText07.getLayoutParams();
                params07.horizontalBias = 0;
                footerText07.setLayoutParams(params07);
                footerText07.setGravity(Gravity.LEFT);
                // Unlike the header strip, the footer has no reset before the branch, so this
                // branch alone sets the footer weight for ordinary rows.
                footerText00.setTypeface(null, Typeface.NORMAL);
                footerText01.setTypeface(null, Typeface.NORMAL);
                footerText02.setTypeface(null, Typeface.NORMAL);
                footerText03.setTypeface(null, Typeface.NORMAL);
                footerText04.setTypeface(null, Typeface.NORMAL);
                footerText05.setTypeface(null, Typeface.NORMAL);
                footerText06.setTypeface(null, Typeface.NORMAL);
                footerText07.setTypeface(null, Typeface.NORMAL);
            }
        }

        // Copies the index, waypoint and request of the clicked cell into the item's current selection.
        private void buildItemData(DispatcherDataModel item, View view) {
            // Stores the entry name of the tapped view's id, for example headerResourceLayout03
            // for R.id.headerResourceLayout03, so the listener can tell which cell was tapped.
            item.setElement(mContext.getResources().getResourceEntryName(view.getId()));
            // Each case copies one cell's three values into the item's shared selection fields. A
            // view whose id matches no case, such as the row itself, changes only the element name
            // and leaves the index, waypoint and request from an earlier tap.
            switch (view.getId()) {
                case R.id.headerResourceLayout00:
                    item.setIndex(item.getHeader00Index());
                    item.setWaypoint(item.getHeader00Waypoint());
                    item.setRequest(item.getHeader00Request());
                    break;
                case R.id.headerResourceLayout01:
                    item.setIndex(item.getHeader01Index());
                    item.setWaypoint(item.getHeader01Waypoint());
                    item.setRequest(item.getHeader01Request());
                    break;
                case R.id.headerResourceLayout02:
                    item.setIndex(item.getHeader02Index());
                    item.setWaypoint(item.getHeader02Waypoint());
                    item.setRequest(item.getHeader02Request());
                    break;
                case R.id.headerResourceLayout03:
                    item.setIndex(item.getHeader03Index());
                    item.setWaypoint(item.getHeader03Waypoint());
                    item.setRequest(item.getHeader03Request());
                    break;
                case R.id.headerResourceLayout04:
                    item.setIndex(item.getHeader04Index());
                    item.setWaypoint(item.getHeader04Waypoint());
                    item.setRequest(item.getHeader04Request());
                    break;
                case R.id.headerResourceLayout05:
                    item.setIndex(item.getHeader05Index());
                    item.setWaypoint(item.getHeader05Waypoint());
                    item.setRequest(item.getHeader05Request());
                    break;
                case R.id.headerResourceLayout06:
                    item.setIndex(item.getHeader06Index());
                    item.setWaypoint(item.getHeader06Waypoint());
                    item.setRequest(item.getHeader06Request());
                    break;
                case R.id.headerResourceLayout07:
                    item.setIndex(item.getHeader07Index());
                    item.setWaypoint(item.getHeader07Waypoint());
                    item.setRequest(item.getHeader07Request());
                    break;

                // The footer cases follow the header pattern with the matching footer getters, for
                // example footerResourceLayout05 copies footer 05's index, waypoint and request.
                case R.id.footerResourceLayout00:
                    item.setIndex(item.getFooter00Index());
                    item.setWaypoint(item.getFooter00Waypoint());
                    item.setRequest(item.getFooter00Request());
                    break;
                case R.id.footerResourceLayout01:
                    item.setIndex(item.getFooter01Index());
                    item.setWaypoint(item.getFooter01Waypoint());
                    item.setRequest(item.getFooter01Request());
                    break;
                case R.id.footerResourceLayout02:
                    item.setIndex(item.getFooter02Index());
                    item.setWaypoint(item.getFooter02Waypoint());
                    item.setRequest(item.getFooter02Request());
                    break;
                case R.id.footerResourceLayout03:
                    item.setIndex(item.getFooter03Index());
                    item.setWaypoint(item.getFooter03Waypoint());
                    item.setRequest(item.getFooter03Request());
                    break;
                case R.id.footerResourceLayout04:
                    item.setIndex(item.getFooter04Index());
                    item.setWaypoint(item.getFooter04Waypoint());
                    item.setRequest(item.getFooter04Request());
                    break;
                case R.id.footerResourceLayout05:
                    item.setIndex(item.getFooter05Index());
                    item.setWaypoint(item.getFooter05Waypoint());
                    item.setRequest(item.getFooter05Request());
                    break;
                case R.id.footerResourceLayout06:
                    item.setIndex(item.getFooter06Index());
                    item.setWaypoint(item.getFooter06Waypoint());
                    item.setRequest(item.getFooter06Request());
                    break;
                case R.id.footerResourceLayout07:
                    item.setIndex(item.getFooter07Index());
                    item.setWaypoint(item.getFooter07Waypoint());
                    item.setRequest(item.getFooter07Request());
                    break;
            }
        }

        /**
         * Handles taps on the row and on every cell, because the constructor registered this
         * holder for all of them.
         */
        @Override
        public void onClick(View view) {
            // Without a listener the tap does nothing, and the model is not changed either.
            if (mListener != null) {
                // Must run before the callback, since the listener reads the tapped cell's data
                // from fields of the model rather than from arguments.
                buildItemData(mItem, view);
                // Passes the same model object that the list holds, so anything the listener
                // changes on it is visible in the adapter's data.
                mListener.onItemClick(mItem);
            }
        }

        /**
         * Long presses select the cell in the same way as clicks, and then let the listener decide
         * whether the press is consumed.
         */
        @Override
        public boolean onLongClick(View view) {
            if (mListener != null) {
                buildItemData(mItem, view);
                // If the listener returns true, the press is consumed and no click follows. If it
                // returns false, a click is also delivered on release, so buildItemData runs again
                // and onItemClick is called as well.
                return mListener.onLongClick(mItem);
            }
            // With no listener the press is reported as unhandled, so the view falls back to its
            // normal click handling, which also does nothing here.
            return false;
        }
    }

    /**
     * Callback for cell taps. Each method receives the row's model after its element, index,
     * waypoint and request have been set to the tapped cell.
     */
    public interface ItemListener {
        /**
         * Called for a short tap and also after a long press that was not consumed.
         */
        void onItemClick(DispatcherDataModel dataModel);
        /**
         * The return value becomes the long-click result, and true stops the click that would
         * otherwise follow.
         */
        boolean onLongClick(DispatcherDataModel dataModel);
    }

}
