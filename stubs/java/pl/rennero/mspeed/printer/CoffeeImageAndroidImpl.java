// Stand-in for CoffeeImageAndroidImpl from the escpos-coffee samples (not served by Maven Central):
// a CoffeeImage over an android.graphics.Bitmap, as ThermalPrinter uses it.
package pl.rennero.mspeed.printer;

import android.graphics.Bitmap;

import com.github.anastaciocintra.escpos.image.CoffeeImage;

public class CoffeeImageAndroidImpl implements CoffeeImage {

    private final Bitmap mBitmap;

    public CoffeeImageAndroidImpl(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public int getWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public CoffeeImage getSubimage(int x, int y, int w, int h) {
        return new CoffeeImageAndroidImpl(Bitmap.createBitmap(mBitmap, x, y, w, h));
    }

    @Override
    public int getRGB(int x, int y) {
        return mBitmap.getPixel(x, y);
    }
}
