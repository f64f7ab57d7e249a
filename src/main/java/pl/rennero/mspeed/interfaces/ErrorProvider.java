/*
 * Single-method contract for accepting an error message string.
 */
package pl.rennero.mspeed.interfaces;

public interface ErrorProvider {
    void setErrorMessage(String message);
}
