/*
 * Holds one lazily created OkHttp client shared by every HttpRequests call, and assembles four
 * request shapes: download, GET, octet-stream upload and form POST. Each builder writes the same
 * identity headers: the entity id from the ConfigStore, the API key, token and IV from the
 * IvCipher, and the device id, app version and serial number from DeviceInfo. The client is built
 * on the first getClient call and reused afterwards, so its timeouts and TLS limits apply to every
 * request made through HttpRequests.
 */
package net.jalvovia;

import app.database.ConfigStore;
import app.util.DeviceInfo;
import app.util.IvCipher;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.TlsVersion;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Builds the shared OkHttp client and the requests used by HttpRequests.
 */
public class RequestBuilder {

    /**
     * Media type for form bodies. It names a utf-8 charset, which matches the UTF-8 encoding
     * JsonRequests applies to its payload.
     */
    private static final MediaType formType = MediaType.get("application/x-www-form-urlencoded; charset=utf-8");
    private static final MediaType octetType = MediaType.get("application/octet-stream");
    /**
     * Null until the first getClient call. After that, the same instance and its connection pool
     * serve every request.
     */
    private static OkHttpClient client;
    /**
     * GET - OKHTTP3.
     *
     * @return the okhttp3 callable client.
     */
    static OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient.Builder client_b = new OkHttpClient.Builder();
            client_b.connectTimeout(15, TimeUnit.SECONDS);
            client_b.writeTimeout(20, TimeUnit.SECONDS);
            client_b.readTimeout(35, TimeUnit.SECONDS);
            // callTimeout caps the whole call at 75 seconds, covering connect, write and read
            // together. A long download can therefore fail even when each single read finishes
            // within 35 seconds.
            client_b.callTimeout(75, TimeUnit.SECONDS);
            // This single spec replaces OkHttp's default list and leaves out CLEARTEXT, so the
            // client refuses plain http URLs.
            client_b.connectionSpecs(buildConnectionSpecs());
            client = client_b.build();
        }
        return client;
    }

    private static List<ConnectionSpec> buildConnectionSpecs() {
        // CONNECTION SPECIFICATIONS FOR OKHTTP CLIENT
        ConnectionSpec.Builder specsBuilder =
                new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
        // Allows only TLS 1.2 in the handshake, so a server that offers no other version than a
        // different one cannot connect.
        specsBuilder.tlsVersions(TlsVersion.TLS_1_2);
        // Only these two ECDHE AES-128-GCM suites are offered, so the server must support at least
        // one of them.
        specsBuilder.cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256);
        return Collections.singletonList(specsBuilder.build());
    }

    /**
     * Sends the same headers as buildGetRequest plus Connection: Keep-Alive. No method is set, so
     * OkHttp sends a GET.
     */
    static Request buildDownloadRequest(String url, IvCipher cryptography, ConfigStore store) {
        // ASSEMBLE A REQUEST TO DOWNLOAD A BINARY FILE
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // store must not be null because getEntity is called unconditionally. A null entity is
        // sent as the literal 0.
        builder.addHeader("ENTITY_ID", store.getEntity() != null ? store.getEntity() : "0");
        // With a null cipher, the three API headers are still sent, but with empty values.
        builder.addHeader("API_KEY", cryptography != null ? cryptography.encryptString(store.getEntityKey()) : "");
        builder.addHeader("API_CK", cryptography != null ? cryptography.getToken() : "");
        builder.addHeader("API_IV", cryptography != null ? cryptography.getIvString() : "");
        builder.addHeader("ANDROID_ID", DeviceInfo.getAndroidId());
        builder.addHeader("SOFTWARE_VERSION", DeviceInfo.getAppVersion());
        builder.addHeader("SERIAL_NO", DeviceInfo.getSerialNumber());
        builder.addHeader("Connection", "Keep-Alive");
        return builder.build();
    }

    static Request buildGetRequest(String url, IvCipher cryptography, ConfigStore store) {
        // ASSEMBLE A GET REQUEST
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("ENTITY_ID", store.getEntity() != null ? store.getEntity() : "0");
        builder.addHeader("API_KEY", cryptography != null ? cryptography.encryptString(store.getEntityKey()) : "");
        builder.addHeader("API_CK", cryptography != null ? cryptography.getToken() : "");
        builder.addHeader("API_IV", cryptography != null ? cryptography.getIvString() : "");
        builder.addHeader("ANDROID_ID", DeviceInfo.getAndroidId());
        builder.addHeader("SOFTWARE_VERSION", DeviceInfo.getAppVersion());
        builder.addHeader("SERIAL_NO", DeviceInfo.getSerialNumber());
        return builder.build();
    }

    static Request buildMediaRequest(String url, IvCipher cryptography, ConfigStore store, File target) {
        // ASSEMBLE A REQUEST TO UPLOAD THE TARGET FILE
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // The body is created from the File, so the file is read when the request is written, not
        // at this point.
        builder.post(RequestBody.create(octetType, target));
        builder.addHeader("ENTITY_ID", store.getEntity() != null ? store.getEntity() : "0");
        builder.addHeader("API_KEY", cryptography != null ? cryptography.encryptString(store.getEntityKey()) : "");
        builder.addHeader("API_CK", cryptography != null ? cryptography.getToken() : "");
        builder.addHeader("API_IV", cryptography != null ? cryptography.getIvString() : "");
        builder.addHeader("ANDROID_ID", DeviceInfo.getAndroidId());
        builder.addHeader("SOFTWARE_VERSION", DeviceInfo.getAppVersion());
        builder.addHeader("SERIAL_NO", DeviceInfo.getSerialNumber());
        builder.addHeader("Content-type", "application/octet-stream");
        builder.addHeader("Connection", "Keep-Alive");
        builder.addHeader("Cache-Control", "no-cache");
        return builder.build();
    }

    static Request buildFormRequest(String url, IvCipher cryptography, ConfigStore store, String target) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // The string is sent exactly as given, for example the json=... value from JsonRequests,
        // so callers must URL-encode it first.
        builder.post(RequestBody.create(formType, target));
        builder.addHeader("ENTITY_ID", store.getEntity() != null ? store.getEntity() : "0");
        builder.addHeader("API_KEY", cryptography != null ? cryptography.encryptString(store.getEntityKey()) : "");
        builder.addHeader("API_CK", cryptography != null ? cryptography.getToken() : "");
        builder.addHeader("API_IV", cryptography != null ? cryptography.getIvString() : "");
        builder.addHeader("ANDROID_ID", DeviceInfo.getAndroidId());
        builder.addHeader("SOFTWARE_VERSION", DeviceInfo.getAppVersion());
        builder.addHeader("SERIAL_NO", DeviceInfo.getSerialNumber());
        builder.addHeader("Content-type", "application/x-www-form-urlencoded");
        return builder.build();
    }

}
