/*
 * Single-method callback that hands a text result to its receiver.
 */
package app.ui;

// Recibe un texto como resultado.
public interface StringCallback {
    void onResult(String result);
}
