// Stand-in for TextDrawable (com.amulyakhare.textdrawable, not served by Maven Central):
// only the members mSpeed calls.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class TextDrawable extends ShapeDrawable {

    private final String mText;
    private final Paint mTextPaint;
    private final int mFontSize;

    private TextDrawable(Builder builder, String text, int color) {
        super(new OvalShape());
        mText = text;
        mFontSize = builder.mFontSize;
        getPaint().setColor(color);
        getPaint().setAntiAlias(true);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(builder.mTextColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(builder.mBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mText == null || mText.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        // without a configured size the text takes half of the smaller side
        float size = mFontSize > 0 ? mFontSize : Math.min(bounds.width(), bounds.height()) / 2f;
        mTextPaint.setTextSize(size);
        float x = bounds.centerX();
        float y = bounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, x, y, mTextPaint);
    }

    public interface IShapeBuilder {

        IConfigBuilder beginConfig();

        TextDrawable buildRound(String text, int color);
    }

    public interface IConfigBuilder {

        IConfigBuilder fontSize(int size);

        IConfigBuilder bold();

        IConfigBuilder textColor(int color);

        IShapeBuilder endConfig();
    }

    private static class Builder implements IShapeBuilder, IConfigBuilder {

        private int mFontSize = -1;
        private boolean mBold;
        private int mTextColor = Color.WHITE;

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IConfigBuilder fontSize(int size) {
            mFontSize = size;
            return this;
        }

        @Override
        public IConfigBuilder bold() {
            mBold = true;
            return this;
        }

        @Override
        public IConfigBuilder textColor(int color) {
            mTextColor = color;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
