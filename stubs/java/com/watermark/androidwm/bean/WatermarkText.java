// Stand-in for AndroidWM (com.watermark.androidwm, not served by Maven Central):
// only the members mSpeed calls.
package com.watermark.androidwm.bean;

import android.graphics.Color;

public class WatermarkText {

    private final String mText;
    private double mPositionX;
    private double mPositionY;
    private int mTextColor = Color.BLACK;
    private int mTextAlpha = 255;
    private int mTextSize = 20;

    public WatermarkText(String text) {
        mText = text;
    }

    public WatermarkText setPositionX(double x) {
        mPositionX = x;
        return this;
    }

    public WatermarkText setPositionY(double y) {
        mPositionY = y;
        return this;
    }

    public WatermarkText setTextColor(int color) {
        mTextColor = color;
        return this;
    }

    public WatermarkText setTextAlpha(int alpha) {
        mTextAlpha = alpha;
        return this;
    }

    public WatermarkText setTextSize(int size) {
        mTextSize = size;
        return this;
    }

    public String getText() {
        return mText;
    }

    public double getPositionX() {
        return mPositionX;
    }

    public double getPositionY() {
        return mPositionY;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getTextAlpha() {
        return mTextAlpha;
    }

    public int getTextSize() {
        return mTextSize;
    }
}
