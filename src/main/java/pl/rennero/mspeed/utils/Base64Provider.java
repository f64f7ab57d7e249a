/*
 * Implements the speedmap Base64 interface with Android's Base64 codec using DEFAULT flags, so
 * encoded output is wrapped with newlines.
 */
package pl.rennero.mspeed.utils;

import android.util.Base64;

public class Base64Provider implements pl.rennero.speedmap.security.Base64Provider {
    @Override
    public byte[] decode(String base64) {
        return android.util.Base64.decode(base64, Base64.DEFAULT);
    }

    @Override
    public String encode(byte[] input) {
        return android.util.Base64.encodeToString(input, Base64.DEFAULT);
    }
}
