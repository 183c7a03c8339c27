package amobile.android.barcodesdk.api;

/**
 * Callbacks of Wrapper: each scan result or error string from the service, and the binding going
 * up or down.
 */
public interface IWrapperCallBack {
    void onDataReady(String data);

    void onServiceConnected();

    void onServiceDisConnected();
}
