/*
 * Chaining contract like ActivityResultReceiver, but it forwards permission request results with
 * their grant codes.
 */
package pl.rennero.mspeed.interfaces;

public interface PermisionResultReceiver {
    void setPermisionResultReceiver(PermisionResultReceiver r);
    PermisionResultReceiver getPermisionResultReceiver();
    void requestPermissionsResult(int id, String[] permissions, int[] grantResults);
}
