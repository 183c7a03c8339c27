/*
 * Callback contract for flashlight mode, torch, availability and error-state changes.
 */
package app.core;

public interface FlashlightListener {
    void onModeChanged(int mode);
    void onTorchChanged(boolean on);
    void onAvailabilityChanged(boolean enabled);
    void onErrorStateChanged(boolean enabled);
}
