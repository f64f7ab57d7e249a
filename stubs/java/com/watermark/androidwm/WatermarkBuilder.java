// Stand-in for AndroidWM (com.watermark.androidwm, not served by Maven Central):
// only the members mSpeed calls.
package com.watermark.androidwm;

import android.content.Context;
import android.graphics.Bitmap;

import com.watermark.androidwm.bean.WatermarkText;

import java.util.ArrayList;
import java.util.List;

public class WatermarkBuilder {

    private final Context mContext;
    private final Bitmap mBackground;
    private final List<WatermarkText> mTexts = new ArrayList<>();

    private WatermarkBuilder(Context context, Bitmap background) {
        mContext = context;
        mBackground = background;
    }

    public static WatermarkBuilder create(Context context, Bitmap background) {
        return new WatermarkBuilder(context, background);
    }

    public WatermarkBuilder loadWatermarkText(WatermarkText watermarkText) {
        mTexts.add(watermarkText);
        return this;
    }

    public Watermark getWatermark() {
        return new Watermark(mContext, mBackground, mTexts);
    }
}
