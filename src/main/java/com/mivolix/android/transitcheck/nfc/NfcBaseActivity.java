/*
 * Base for activities that read and write NFC cards in the foreground. onResume and onPause turn
 * foreground dispatch on and off, so every tapped tag arrives through onNewIntent. Depending on
 * writeMode, the tag is either written with writePayload plus its own UID, or read and its text
 * handed to onNfcRead. Card data is a two-record NDEF message: a MIME text record holding the
 * JSON, then an application record holding this app's package name. readTag only accepts that
 * layout, which is exactly what writeTag produces.
 */
package com.mivolix.android.transitcheck.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.activities.BaseActivity;

import app.util.Logger;
import app.util.XorCipher;

import java.io.IOException;

import org.json.JSONObject;

public abstract class NfcBaseActivity extends BaseActivity
{
    //region Private Variables

    private static final String logTag = NfcBaseActivity.class.getSimpleName();

    /**
     * Null when the device has no NFC; every use of it is guarded.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;

    //endregion

    //region Public Variables

    protected String tagId;

    //endregion

    //region Public Events

    protected abstract void onNfcError(String message);

    protected abstract void onNfcRead(String message);

    protected abstract void onNfcWrite(String message);

    //endregion

    //region Private Methods

    boolean writeMode = false;
    /**
     * Stays null when there is no NFC adapter; otherwise onCreate creates it empty. onNewIntent
     * adds the tag UID under the encrypted TAG key right before each write.
     */
    JSONObject writePayload = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            // Without an adapter the activity still runs, but writePayload and pendingIntent are
            // never created.
            return;
        }

        writePayload = new JSONObject();

        // SINGLE_TOP makes the dispatched tag intent return to this same instance through
        // onNewIntent rather than starting a new activity. FLAG_CANCEL_CURRENT replaces any
        // earlier pending intent.
        pendingIntent = PendingIntent.getActivity(this, 0,  new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte [] uid = tag.getId();

        // UID bytes become uppercase hex with no separators, so bytes 04 A2 1F give "04A21F".
        tagId = bytesToHex(uid);

        if(writeMode) {
            try {
                // Storing the UID in the payload makes the written card carry the id of the
                // physical tag it was written to.
                writePayload.put(XorCipher.encryptWithDefaultKey("TAG"), tagId);
                writeTag(tag, writePayload.toString());
            }
            catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag, e.getMessage());
            }
        }
        else {
            // readTag returns null after reporting any problem through onNfcError, and onNfcRead
            // is still called with that null.
            onNfcRead(readTag(tag));
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (nfcAdapter != null) {
            // Foreground dispatch is only allowed while the activity is resumed, so it is turned
            // off on pause.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (nfcAdapter != null) {
            // Null filters and tech lists mean every discovered tag is delivered to this activity
            // while it is in front.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    private String readTag(Tag mytag)
    {
        String result = null;
        Ndef ndef;
        String[] techList = mytag.getTechList();

        // Only the Ndef technology entry is handled; a tag without it produces no callback and a
        // null result.
        for (String tech : techList) {
            if (tech.equals(Ndef.class.getName())) {
                ndef = Ndef.get(mytag);

                try {
                    ndef.connect();
                    NdefMessage message = ndef.getNdefMessage();

                    if (message == null) {
                        onNfcError("Invalid card format, Missing NDEF");
                    }
                    else {
                        Log.d("Ndef", message.toString());
                        NdefRecord[] records = message.getRecords();

                        // Exactly two records are required, matching the
                        // MIME-plus-application-record pair that writeTag writes.
                        if (records.length != 2) {
                            onNfcError("Invalid card format, Record Count");
                        }
                        else {
                            byte[] payload1 = records[0].getPayload();
                            short tnf1 = records[0].getTnf();

                            byte[] payload2 = records[1].getPayload();
                            short tnf2 = records[1].getTnf();

                            String payload1Text = "";
                            String payload2Text = "";

                            // The first record counts only if it is non-empty MIME media;
                            // otherwise its text stays empty.
                            if ((payload1 != null && payload1.length > 0)
                                    && (tnf1 == NdefRecord.TNF_MIME_MEDIA)
                            ) {
                                payload1Text = new String(payload1);
                            }

                            // createApplicationRecord stores the package name as the payload of an
                            // external-type record, which is what this branch reads back.
                            if ((payload2 != null && payload2.length > 0)
                                    && tnf2 == NdefRecord.TNF_EXTERNAL_TYPE
                            ) {
                                payload2Text = new String(payload2);
                            }

                            Log.d("NDFE", "PL1: " + payload1Text);
                            Log.d("NDFE", "PL2: " + payload2Text);

                            // If right card, check stored app package
                            if (payload2Text.matches(getPackageName())) {
                                // Only a card whose second record carries this app's package name
                                // yields a result.
                                result = payload1Text;
                            }
                            else {
                                onNfcError("Invalid Record, Missing Package");
                            }
                        }
                    }

                    // Closed on the normal path so the tag can be reached again on the next tap.
                    if (ndef.isConnected()) {
                        ndef.close();
                    }

                }
                catch (IOException | FormatException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(logTag, e.getMessage());
                    // I/O and format failures pass their message to onNfcError; other exceptions
                    // pass their toString.
                    onNfcError(e.getMessage());
                }
                catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(logTag, e.getMessage());
                    onNfcError(e.toString());
                }
            }
        }

        return result;
    }

    private String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for (byte b : in) {
            // %02X turns each byte, negative ones included, into two uppercase digits.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    private void writeTag(Tag mytag, String message)
    {

        try {
            Ndef ndef = Ndef.get(mytag);

            if (ndef != null) {

                if(!ndef.isConnected()) {
                    ndef.connect();
                }

                // The JSON goes in a text/plain MIME record first and the application record
                // second, the order readTag checks for.
                NdefRecord mimeRecord = NdefRecord.createMime("text/plain", message.getBytes());
                NdefRecord aarRecord = NdefRecord.createApplicationRecord(getPackageName());

                NdefMessage ndefMessage = new NdefMessage(new NdefRecord[]{
                        mimeRecord, aarRecord
                });
                ndef.writeNdefMessage(ndefMessage);

                onNfcWrite("WRITE SUCCESSFUL");
                // Leaving write mode after a successful write makes the next tap a read.
                writeMode = false;

                if(ndef.isConnected()) {
                    ndef.close();
                }
            }
            else {
                // A tag without NDEF support keeps writeMode on, so the next tap tries the write
                // again.
                writeMode = true;
                onNfcWrite("WRITE IS NOT SUCCESSFUL \nTRY PLACING CARD NEXT TO TABLET AGAIN");
            }

            return;
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag, e.getMessage());
            // writeMode is not changed here, so it stays on after a failed write and the next tag
            // is written again.
            onNfcWrite("WRITE EXCEPTION ERROR \nTRY PLACING CARD NEXT TO TABLET AGAIN");
        }

    }

    //endregion
}
