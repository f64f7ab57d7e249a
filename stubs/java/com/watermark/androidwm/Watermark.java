// Stand-in for AndroidWM (com.watermark.androidwm, not served by Maven Central):
// the result of WatermarkBuilder.getWatermark(), only the members mSpeed calls.
package com.watermark.androidwm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

import com.watermark.androidwm.bean.WatermarkText;

import java.util.List;

public class Watermark {

    private final Bitmap mOutputImage;

    Watermark(Context context, Bitmap background, List<WatermarkText> texts) {
        Bitmap output = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);
        for (WatermarkText text : texts) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(text.getTextColor());
            paint.setAlpha(text.getTextAlpha());
            // the size is taken in sp of the device's display
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    text.getTextSize(), context.getResources().getDisplayMetrics()));
            // the position is the top-left corner of the text, relative to the image size
            float x = (float) (text.getPositionX() * output.getWidth());
            float y = (float) (text.getPositionY() * output.getHeight()) - paint.ascent();
            canvas.drawText(text.getText(), x, y, paint);
        }
        mOutputImage = output;
    }

    public Bitmap getOutputImage() {
        return mOutputImage;
    }
}
