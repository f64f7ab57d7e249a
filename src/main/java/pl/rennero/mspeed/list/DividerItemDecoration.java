/*
 * Draws a divider drawable below each visible RecyclerView child. Each divider spans the parent's
 * width minus its padding and optional left and right insets given in dp. The drawable comes from
 * the theme's listDivider attribute or from a given resource. Only the package-private constructor
 * sets the insets; the other constructors leave them at zero.
 */
package pl.rennero.mspeed.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The theme attribute is resolved when a constructor runs, and its drawable is read at index
     * 0.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private int mLeft = 0;
    private int mRight = 0;
    private final Drawable mDivider;
    private final Context mContext;

    public DividerItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        mContext = context;
        styledAttributes.recycle();
    }

    /**
     * This constructor draws a full-width divider with no insets, using a drawable taken from
     * resources.
     */
    public DividerItemDecoration(Context context, int resId) {
        mContext = context;
        mDivider = context.getResources().getDrawable(resId);
    }

    DividerItemDecoration(Context context,int left, int right) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mLeft = left;
        mRight = right;
        mDivider = styledAttributes.getDrawable(0);
        mContext = context;
        styledAttributes.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The insets are converted to pixels on every draw. For example, 16 dp at density 2 gives
        // 32 px.
        int left = parent.getPaddingLeft() + dpToPx(mLeft);
        int right = parent.getWidth() - parent.getPaddingRight() - dpToPx(mRight);

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts at the child's bottom edge plus its bottom margin, and its height
            // is the drawable's intrinsic height.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            // The last divider is inset by only half of the side margins
            if(i == childCount-1) {
                // With 16 dp at density 2, earlier dividers are inset 32 px and the last one 16
                // px. The halved values are assigned only on the final iteration, so no earlier
                // divider uses them.
                left = parent.getPaddingLeft() + dpToPx(mLeft)/2;
                right = parent.getWidth() - parent.getPaddingRight() - dpToPx(mRight)/2;
            }

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * Scales dp by the display density and rounds to whole pixels.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics()));
    }
}
