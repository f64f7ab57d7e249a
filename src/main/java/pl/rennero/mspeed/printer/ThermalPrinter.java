/*
 * Prints a bitmap on a Bluetooth ESC/POS printer. printImage scales the image so its longer side
 * matches maxWidth and rotates it. It then opens an RFCOMM socket to the device address and writes
 * the image in dithered 24-dot slices through ImageHelper, followed by a feed and a full cut. The
 * socket is kept in a field so that close() can release it, which makes the class meant for
 * try-with-resources. Failures are printed and reported as a false result rather than thrown.
 */
package pl.rennero.mspeed.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.image.BitImageWrapper;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.BitonalOrderedDither;

import java.io.OutputStream;
import java.util.UUID;

public class ThermalPrinter implements AutoCloseable {
    private final Context mContext;
    private final String mDevice;
    // Serial Port Profile service UUID
    private final UUID mUUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Set only by printImage and closed only by close(). It stays null if printImage fails before
     * the socket is created.
     */
    private BluetoothSocket mSocket;

    public ThermalPrinter(Context context, String deviceName) {
        mContext = context;
        mDevice = deviceName;
    }

    /**
     * Scales the longer side to maxWidth and keeps the aspect ratio. For example, 800x1600 at 1200
     * gives ratio 0.5, hence 600x1200, and 1600x800 gives 1200x600. A maxWidth of zero or less
     * returns the bitmap unchanged.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int maxWidth) {
        if (maxWidth > 0) {
            int newHeight = maxWidth;
            int newWidth = maxWidth;
            float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
            if (ratio < 1) {
                newHeight = (int) (maxWidth * 1);
                newWidth = (int) (maxWidth * ratio);
            } else {
                newHeight = (int) (maxWidth / ratio);
                newWidth = maxWidth;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
        return bitmap;
    }

    public boolean printImage(Bitmap bitmap, int maxWidth, int rotate, Justification justification) {
        try {
            Bitmap scaled = resizeBitmap(bitmap,maxWidth);
            // Rotation is in degrees around the image, using a new bitmap. For example, 90 turns
            // 1200x600 into 600x1200.
            if(rotate!=0){
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                scaled = Bitmap.createBitmap(scaled,0,0,scaled.getWidth(),scaled.getHeight(), matrix, false);
            }
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The stored string is used as the Bluetooth hardware address. An invalid address
            // throws, and that ends in a false return.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mDevice);
            mSocket = device.createInsecureRfcommSocketToServiceRecord(mUUID);
            // connect() blocks until the link is up or fails. A failure falls through to the
            // catch.
            mSocket.connect();
            OutputStream outputStream = mSocket.getOutputStream();
            EscPos escpos = new EscPos(outputStream);
            escpos.initializePrinter();
            BitImageWrapper imageWrapper = new BitImageWrapper();
            imageWrapper.setJustification(EscPosConst.Justification.Center);
            // The 24-dot mode matches ImageHelper, whose slice heights are multiples of 24.
            imageWrapper.setMode(BitImageWrapper.BitImageMode._24DotDoubleDensity_Default);
            Bitonal algorithm = new BitonalOrderedDither();
            CoffeeImageAndroidImpl image = new CoffeeImageAndroidImpl(scaled);
            // With the default settings, each slice is at most 576 dots wide and 48 rows high,
            // written top to bottom.
            ImageHelper printer = new ImageHelper();
            printer.write(escpos, image, imageWrapper, algorithm);
            escpos.write("\n");
            // Feeds three lines so the image clears the cutter, then makes a full cut.
            escpos.feed(3).cut(EscPos.CutMode.FULL);
            return true;

        }catch (Exception ex){
            // The socket may already be open here. It is left for close() to release.
            ex.printStackTrace();
        }
        return false;

    }
    public enum Justification {
        Left(0x30),
        Center(0x31),
        Right(0x32);

        public int value;

        Justification(int value){
            this.value = value;
        }
    }

    @Override
    public void close() throws Exception {
        // mSocket is null when printImage never reached socket creation, and then there is nothing
        // to close.
        if (mSocket != null)
            mSocket.close();
    }
}
