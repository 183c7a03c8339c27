package amobile.android.barcodesdk.scanner;

/**
 * Receives one of three scan outcomes: an error text, the decoded barcode, or a timeout.
 */
public interface IBackgroundScan {
    void onScanError(String error);
    void onScanFinished(String barcode);

    void onScanTimeout();
}
