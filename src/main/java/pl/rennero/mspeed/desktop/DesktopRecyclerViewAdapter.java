/*
 * Binds a list of DesktopDataModel tiles to RecyclerView items, each inflated from
 * desktop_recycler_view_item and held by the inner ViewHolder, which is also its click listener.
 * setData fills the label, an optional colour-filled background, the icon decoded from the model's
 * image stream, the enabled state and the badge. A click on an item passes the bound model to
 * ItemListener.
 */
package pl.rennero.mspeed.desktop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.json.utils.JSONUtils;

/**
 * DesktopRecyclerViewAdapter.
 * View elements are database driven
 */
public class DesktopRecyclerViewAdapter extends RecyclerView.Adapter {
	/**
	 * The caller's list itself is stored, and getItemCount reads its size on each call.
	 */
	ArrayList<DesktopDataModel> mValues;
	Context mContext;
	private final ItemListener mListener;

    public interface ItemListener {
        void onItemClick(DesktopDataModel item);
    }


    public DesktopRecyclerViewAdapter(Context context, ArrayList<DesktopDataModel> values, ItemListener listener) {
		mValues = values;
		mContext = context;
		mListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// Inflated with the parent for layout parameters but not attached, as RecyclerView
		// attaches it itself.
		View view = LayoutInflater.from(mContext).inflate(R.layout.desktop_recycler_view_item, parent, false);
		ViewHolder vh = new ViewHolder(view);
		return vh;
	}

	@SuppressWarnings({"unchecked"})
    @Override
	public void onBindViewHolder(@SuppressWarnings("squid:S1172") RecyclerView.ViewHolder holder, final int position) {
        // Holders come from onCreateViewHolder, so the cast matches this adapter's ViewHolder.
        ViewHolder vh = (ViewHolder) holder;

        vh.setData(mValues.get(position));
	}

	@Override
	public int getItemCount() {
		return mValues.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView textView;
        private final ImageView imageView;
        private final ImageView backgroundImageView;

        private final ImageView badgeView;
        private final TextView badgeTextView;

        DesktopDataModel mItem;

	    public ViewHolder(View view) {
			super(view);
			// The whole item view is the click target, reported through onClick below.
			view.setOnClickListener(this);
			textView = view.findViewById(R.id.textView);
			imageView = view.findViewById(R.id.desktopImageView);
            backgroundImageView = view.findViewById(R.id.backgroundImageView);

            badgeView = view.findViewById(R.id.desktopBadge);
            badgeTextView = view.findViewById(R.id.desktopBadgeText);
		}

		public void setData(DesktopDataModel item) {
            mItem = item;
            textView.setText(mItem.getText());

            // Color.parseColor accepts forms such as "#FF0000" and throws IllegalArgumentException
            // otherwise. mutate() keeps the colour filter from spreading to other users of the
            // same drawable resource.
            if (mItem.getIconDefinition() != null && JSONUtils.has(mItem.getIconDefinition(), "backgroundColor")) {
                String colorString = (String) JSONUtils.get(mItem.getIconDefinition(), "backgroundColor");
                int color = Color.parseColor(colorString);

                Drawable backgroundDrawable = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.decktop_background, null);
                backgroundDrawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC);
                backgroundImageView.setImageDrawable(backgroundDrawable);
            } else {
                // Holders are recycled, so the background is cleared here; otherwise a previous
                // tile's background would remain.
                backgroundImageView.setImageDrawable(null);
            }

            // decodeStream returns null for data it cannot decode, and the image view then shows
            // nothing.
            Bitmap bMap = BitmapFactory.decodeStream(mItem.getImage());
            imageView.setImageBitmap(bMap);
            imageView.setEnabled(mItem.getEnabled());

            // An empty badge clears both views so a recycled holder shows no stale badge.
            if (!mItem.getBadge().isEmpty()) {
                badgeView.setImageResource(mItem.getBadgeImage());
                badgeTextView.setText(mItem.getBadge());
            } else {
                badgeView.setImageDrawable(null);
                badgeTextView.setText("");
            }
        }

        @Override
        public void onClick(View v) {
			// Without a listener, clicks do nothing.
			if (mListener != null){
				mListener.onItemClick(mItem);
            }
		}

	}

}
