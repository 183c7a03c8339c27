package net.https.client;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens an HTTPS connection to the URL, instrumented by Firebase Performance.
 */
public class HttpsConnectionFactory {

    public static HttpsURLConnection open(URL url) throws IOException {
        return (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
    }
}
