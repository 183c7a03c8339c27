package net.jalvovia;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.database.ConfigStore;
import app.util.IvCipher;
import app.util.Logger;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides utilities for performing network operations.
 */
public class HttpRequests {

    /**
     * Prefix on every log line written by this class.
     */
    public static final String TAG = "a";

    /**
     * Downloads the resource at the given URL into the target file.
     *
     * @param url               request URL
     * @param cryptography      cipher used for the API headers, may be null
     * @param store             source of the entity headers
     * @param targetStorageFile file the response body is written to
     * @return the number of bytes written, or -1 if the request failed with an exception
     */
    public static Long downloadFile(String url, IvCipher cryptography, ConfigStore store, File targetStorageFile) {
        // Three outcomes: bytes written after a 200 with a body; 0 when code() is not 200 or there is
        // no body; -1 when any exception escapes, including one thrown while building the request.
        Long result = 0L;
        try { result = downloadToFile(RequestBuilder.buildDownloadRequest(url, cryptography, store), targetStorageFile); }
        catch (Exception exception) {
            // Every failure is reported to Crashlytics and logged with the URL before it becomes
            // the sentinel return.
            FirebaseCrashlytics.getInstance().recordException(exception);
            Logger.logFatal(TAG + " PROCESS GET BINARY REQUEST " + url + " | ", Logger.formatStackTrace(exception.getStackTrace()));
            result = null;
        }
        return (result != null ? result : -1L);
    }

    /**
     * Sends a GET request.
     *
     * @param url          request URL
     * @param cryptography cipher used for the API headers, may be null
     * @param store        source of the entity headers
     * @return the response body, or null on failure
     */
    public static String getString(String url, IvCipher cryptography, ConfigStore store) {
        // Callers cannot tell an exception from a non-200 value or a missing body, because all
        // three return null.
        String result = null;
        try { result = executeForBody(RequestBuilder.buildGetRequest(url, cryptography, store)); }
        catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            Logger.logFatalDetail(TAG + " PROCESS GET REQUEST " + url + " | ", exception.getMessage(), Logger.formatStackTrace(exception.getStackTrace()));
            result = null;
        }
        return result;
    }

    /**
     * Uploads a file as an octet-stream body.
     *
     * @param url               request URL
     * @param cryptography      cipher used for the API headers, may be null
     * @param store             source of the entity headers
     * @param targetStorageFile file to upload
     * @return the response body, or null on failure
     */
    public static String postMedia(String url, IvCipher cryptography, ConfigStore store, File targetStorageFile) {
        String result = null;
        try { result = executeForBody(RequestBuilder.buildMediaRequest(url, cryptography, store, targetStorageFile)); }
        catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            Logger.logFatal(TAG + " PROCESS POST MEDIA REQUEST " + url + " | ", Logger.formatStackTrace(exception.getStackTrace()));
            result = null;
        }
        return result;
    }

    /**
     * Sends a form-encoded POST request.
     *
     * @param url          request URL
     * @param cryptography cipher used for the API headers, may be null
     * @param store        source of the entity headers
     * @param target       form-encoded request body
     * @return the response body, or null on failure
     */
    public static String postForm(String url, IvCipher cryptography, ConfigStore store, String target) {
        String result = null;
        try { result = executeForBody(RequestBuilder.buildFormRequest(url, cryptography, store, target)); }
        catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            Logger.logFatal(TAG + " PROCESS POST REQUEST " + url + " | ", Logger.formatStackTrace(exception.getStackTrace()));
            result = null;
        }
        return result;
    }

    /**
     * Executes the request and writes the response body to the target file.
     *
     * @param request           request to execute
     * @param targetStorageFile file the body is written to
     * @return the number of bytes written, 0 for a non-200 response
     */
    private static long downloadToFile(Request request, File targetStorageFile) throws IOException {
        // When code() is not 200, nothing is written and 0 is returned. Logging covers only values up
        // to 599, split at 399 and 499.
        long result = 0;
        // try-with-resources closes the response even when the throw below fires.
        try (Response response = FirebasePerfOkHttpClient.execute(RequestBuilder.getClient().newCall(request))) {
            // THE RESPONSE MUST BE SUCCESSFUL
            if (!response.isSuccessful()) throw new IOException("Unexpected response: " + response);
            if (response.code() != 200) {
                if      (response.code() <= 399) { Logger.logFatal(TAG, "Error -- Redirection response code: " + response.code()); }
                else if (response.code() <= 499) { Logger.logFatal(TAG, "Error -- Client Error response code: " + response.code()); }
                else if (response.code() <= 599) { Logger.logFatal(TAG, "Error -- Server Error response code: " + response.code()); }
            }
            else {
                try (ResponseBody body = response.body()) {
                    if (body != null) {
                        InputStream inputStream = body.byteStream();
                        // The target file is created or truncated only after a 200 with a body, so
                        // every other outcome leaves an existing file untouched.
                        FileOutputStream fileOutputStream = new FileOutputStream(targetStorageFile);
                        // 1024 * 1024 = 1,048,576 bytes, reused for every read.
                        byte[] dataBuffer = new byte[1024 * 1024];
                        int bytesRead;
                        // COPY THE RESPONSE BODY TO THE TARGET FILE IN 1 MB CHUNKS
                        while ((bytesRead = inputStream.read(dataBuffer)) > 0) {
                            fileOutputStream.write(dataBuffer, 0, bytesRead);
                            // Counts the bytes actually read, so a 2,500,000-byte body returns
                            // 2,500,000 however the reads are split.
                            result += bytesRead;
                        }
                        fileOutputStream.close();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Applies the same checks as downloadToFile but returns the body as a String. It returns null
     * when code() is not 200 or there is no body.
     */
    private static String executeForBody(Request request) throws IOException {
        String result = null;
        try (Response response = FirebasePerfOkHttpClient.execute(RequestBuilder.getClient().newCall(request))) {
            // THE RESPONSE MUST BE SUCCESSFUL
            if (!response.isSuccessful()) throw new IOException("Unexpected response: " + response);
            if (response.code() != 200) {
                if      (response.code() <= 399) { Logger.logFatal(TAG, "Error -- Redirection response code: " + response.code()); }
                else if (response.code() <= 499) { Logger.logFatal(TAG, "Error -- Client Error response code: " + response.code()); }
                else if (response.code() <= 599) { Logger.logFatal(TAG, "Error -- Server Error response code: " + response.code()); }
            }
            else {
                try (ResponseBody body = response.body()) {
                    if (body != null) {
                        result = body.string();
                    }
                }
            }
        }
        return result;
    }

}
