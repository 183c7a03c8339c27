package amobile.android.barcodesdk.scanner;

import android.content.Context;

/**
 * Scanner1D2 gets its system services through onGetContext and always passes '\0' as the code id.
 */
public interface IScannerCallBack {
    void onDataReady(String data, char szCodeId);
    void onError(String error);
    void onTimeOut();

    Context onGetContext();
}
