package com.mivolix.android.transitcheck.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import com.acs.smartcard.Reader;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.activities.ActivityStaffMenu;
import com.mivolix.android.transitcheck.usb.UsbCardReader;
import com.mivolix.android.transitcheck.usb_card_reader.services.USBReaderService;

import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestRunner;
import testsupport.InspectionStart;
import testsupport.Tablet;
import testsupport.Tiles;

/**
 * Admin writes Maria Garcia's staff card on the tablet's NFC; the card signs her in on the tablet's NFC and
 * on the USB reader (ACS stand-in holding the card's memory); blank and other apps' cards are refused.
 */
@RunWith(AppTestRunner.class)
public class StaffCardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** An NTAG in the tablet's field; what it holds is memory[0]. */
    private static Tag tag(byte[] uid, NdefMessage[] memory) {
        INfcTag chip = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "ndefRead": return memory[0];
                        case "ndefWrite": memory[0] = (NdefMessage) args[1]; return 0;
                        default: return method.getReturnType() == boolean.class ? Boolean.TRUE
                                : method.getReturnType() == int.class ? 0 : null;
                    }
                });
        Bundle ndef = new Bundle();
        ndef.putInt("ndefmaxlength", 496);
        ndef.putInt("ndefcardstate", 2);
        Tag tag = new Tag(uid, new int[]{6}, new Bundle[]{ndef}, 1, 1L, chip);
        tag.setConnectedTechnology(6); // the NFC service's connect (Robolectric's Ndef.connect only flags itself)
        return tag;
    }

    /** The foreground dispatch hands the tag to the screen on top. */
    private static void tap(Activity screen, Tag tag) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen,
                new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        Tablet.idle();
    }

    /** The same card as the Type 2 memory a USB reader reads: 4 header pages, then 03 len message FE. */
    private static byte[] memory(byte[] uid, NdefMessage message) {
        byte[] ndef = message == null ? new byte[0] : message.toByteArray();
        byte[] pages = new byte[(16 + ndef.length + 3 + 3) / 4 * 4];
        System.arraycopy(uid, 0, pages, 0, 3);
        System.arraycopy(uid, 3, pages, 4, 4);
        pages[12] = (byte) 0xE1;
        pages[13] = 0x10;
        pages[14] = 0x3E;
        if (message != null) {
            pages[16] = 3;
            pages[17] = (byte) ndef.length;
            System.arraycopy(ndef, 0, pages, 18, ndef.length);
            pages[18 + ndef.length] = (byte) 0xFE;
        }
        return pages;
    }

    private static View row(Activity nfc, String name) {
        View list = nfc.findViewById(R.id.my_recycler_view);
        return InspectionStart.find(list, v -> v.getParent() == list && InspectionStart.find(v,
                t -> t instanceof TextView && name.contentEquals(((TextView) t).getText())) != null);
    }

    private static String toast() {
        View shown = ShadowToast.getLatestToast().getView();
        return ((TextView) InspectionStart.find(shown, v -> v instanceof TextView)).getText().toString();
    }

    @Test
    public void cardWrittenByAdminSignsInOnNfcAndUsbReader() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice acr122 = new UsbDevice.Builder("/dev/bus/usb/001/004", 0x072F, 0x2200, 0, 0, 0, "ACS",
                "ACR122U PICC Interface", "2.14", new UsbConfiguration[0], null, false, false, false, false, false)
                .build((IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
                        new Class<?>[]{IUsbSerialReader.class}, (proxy, method, args) -> null));
        shadowOf(usb).addOrUpdateUsbDevice(acr122, false);
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        Activity menu = tablet.pickVehicle("1402");
        Activity admin = Tiles.open(menu, "ADMIN");

        Activity nfc = Tiles.open(admin, "NFC USER MANAGEMENT");
        nfc.findViewById(R.id.b_NFC_Write).performClick();
        Tablet.idle();
        row(nfc, "MARIA GARCIA").performClick();
        Tablet.idle();
        row(nfc, "MARIA GARCIA").findViewById(R.id.btn_start_new_form).performClick();
        Tablet.idle();
        byte[] uid = {4, 0x52, 0x1F, 0x3A, 0x6B, 0x40, (byte) 0x80};
        NdefMessage[] card = new NdefMessage[1];
        tap(nfc, tag(uid, card));
        TextView status = nfc.findViewById(R.id.tv_NFC_write_status);
        assertEquals("WRITE SUCCESSFUL\nFOR MARIA GARCIA", status.getText().toString());
        nfc.findViewById(R.id.b_NFC_Read).performClick();
        Tablet.idle();
        tap(nfc, tag(uid, card));
        assertEquals("Maria Garcia", ((TextView) nfc.findViewById(R.id.tv_nfc_user_name)).getText().toString());
        assertEquals("WRITTEN BY: John Doe", ((TextView) nfc.findViewById(R.id.tv_nfc_written_by)).getText().toString());
        nfc.finish();

        // the USB reader is switched on in the settings (About five times, then the settings PIN)
        Activity settings = Tiles.open(admin, "SETTINGS");
        PreferenceFragmentCompat preferences = (PreferenceFragmentCompat) ((AppCompatActivity) settings)
                .getSupportFragmentManager().findFragmentById(R.id.FRAGMENT_CONTAINER);
        for (int i = 0; i < 5; i++) preferences.findPreference("about").performClick();
        Tablet.idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.prompt_input_edittext)).setText("5732");
        Tablet.dialogButton(R.id.submit_btn);
        preferences.findPreference("usb_reader").performClick();
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<USBReaderService> service = Robolectric.buildService(USBReaderService.class, start).create()
                .startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, USBReaderService.class),
                service.get().onBind(start));
        Tablet.await("the reader found", () -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction("com.android.example.USB_PERMISSION")));
        // the user allows the app to use the reader
        shadowOf(usb).addOrUpdateUsbDevice(acr122, true);
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, acr122)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Reader reader = UsbCardReader.getInstance(app).getReader();
        Tablet.await("reader opened", () -> reader.getReaderName() != null);
        settings.finish();
        admin.finish();
        menu.onBackPressed();
        Activity login = Tablet.follow(menu);
        for (Intent again; (again = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(again).startCommand(0, 2);
        }

        // tablet NFC: a blank tag and another app's card are refused, Maria's card signs her in
        tap(login, tag(new byte[]{4, 1, 2, 3, 4, 5, 6}, new NdefMessage[1]));
        assertEquals("CARD WAS BLANK OR RETURNED NO VALUE", toast());
        NdefMessage otherApp = new NdefMessage(NdefRecord.createMime("text/plain", card[0].getRecords()[0].getPayload()),
                NdefRecord.createApplicationRecord("com.example.access"));
        int toasts = ShadowToast.shownToastCount();
        tap(login, tag(new byte[]{4, 1, 2, 3, 4, 5, 7}, new NdefMessage[]{otherApp}));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("CARD WAS BLANK OR RETURNED NO VALUE", toast());
        assertNull(Tablet.peekNext(login));
        tap(login, tag(uid, card));
        Intent signedIn = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityStaffMenu.class.getName(), signedIn.getComponent().getClassName());
        assertEquals(104, signedIn.getIntExtra("USER", -1));

        // USB reader: a blank card, another app's card (a web link), then Maria's card
        reader.insertCard(memory(uid, null));
        Tablet.await("blank card refused", () -> "INVALID DATA TYPE ON THE CARD".equals(toast()));
        reader.removeCard();
        reader.insertCard(memory(uid, new NdefMessage(NdefRecord.createUri("https://example.com/badge"))));
        Tablet.await("other card refused", () -> "MISSING REQUIRED TRANSITCHECK INFO".equals(toast()));
        reader.removeCard();
        assertNull(Tablet.peekNext(login));
        reader.insertCard(memory(uid, card[0]));
        Tablet.await("signed in", () -> Tablet.peekNext(login) != null);
        assertEquals(104, Tablet.peekNext(login).getIntExtra("USER", -1));
    }
}
