package pl.rennero.mspeed.printer;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.CoffeeImage;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.ImageWrapperInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts an image into horizontal strips whose height is a multiple of 24 dots, so each strip can be
 * written as one ESC/POS raster block.
 */
public class ImageHelper {
    final int maxWidth;
    final int maxHeight;

    /**
     * Create instance with default settings:
     * - 576 dots maximum width
     * - 48 dots maximum slice height
     */
    public ImageHelper() {
        this(576, 48);
    }

    /**
     * The strip height is raised to at least 24 and rounded down to a multiple of 24, so 50 gives
     * 48 and 10 gives 24. maxWidth is used unchanged.
     */
    public ImageHelper(int maxWidth, int maxHeightMultiple) {
        if (maxHeightMultiple < 24) {
            maxHeightMultiple = 24;
        }
        int mod = maxHeightMultiple % 24;
        if (mod != 0) {
            maxHeightMultiple = maxHeightMultiple - mod;
        }
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeightMultiple;
    }

    /**
     * Break image original in many part, in vertical
     *
     * @param original raw/full image to be sliced
     * @return slices of image
     */
    public List<CoffeeImage> sliceImage(CoffeeImage original) {
        // Every strip starts at x = 0 and is at most maxWidth wide, so columns past maxWidth are
        // never printed.
        List<CoffeeImage> images = new ArrayList<>();

        int currentWidth = maxWidth;
        int currentHeight = maxHeight;
        int x = 0;
        int y = 0;
        // Every strip is maxHeight tall except the last, which takes the remainder. A 100-dot-high
        // image with maxHeight 48 gives strips of 48, 48 and 4.
        do {
            //slice width (if require)
            if (x > original.getWidth() - 1) {
                x = original.getWidth() - 1;
            }
            if (x + currentWidth > original.getWidth()) {
                currentWidth = original.getWidth() - x;
            }
            //slice height
            if (y >= original.getHeight() - 1) {
                y = original.getHeight() - 1;
            }
            //slice height (if require)
            if (y + currentHeight > original.getHeight()) {
                currentHeight = original.getHeight() - y;
            }
            CoffeeImage img = original.getSubimage(0, y, currentWidth, currentHeight);
            images.add(img);
            y = y + currentHeight;
        } while (y < original.getHeight());
        return images;
    }

    /**
     * slice the image and write every slice to the esc/pos output
     *
     * @param escPos esc/pos format
     * @param original image to be sliced
     * @param imageWrapper image data
     * @param algorithm output format
     * @throws IOException issue on print
     */
    public void write(EscPos escPos, CoffeeImage original, ImageWrapperInterface imageWrapper,
                      Bitonal algorithm) throws IOException {
        List<CoffeeImage> slices = sliceImage(original);
        for (CoffeeImage slice : slices) {
            EscPosImage escposImage = new EscPosImage(slice, algorithm);
            escPos.write(imageWrapper, escposImage);
        }
    }
}
