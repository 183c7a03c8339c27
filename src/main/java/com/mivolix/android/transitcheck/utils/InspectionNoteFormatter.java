/*
 * Turns inspection repair data from a JSON object, plus a free-text note, into one display string.
 * A labelled segment is added only for each field that is present and non-empty.
 */
package com.mivolix.android.transitcheck.utils;

import org.json.JSONObject;

public final class InspectionNoteFormatter {
    private final String note;
    private final JSONObject json;

    public InspectionNoteFormatter(JSONObject data, String content) {
        json = data;
        note = content;
    }

    public final String format() {
        StringBuilder noteBuilder = new StringBuilder();

        String repairType = json.optString("REPAIR_TYPE", "");
        String warrantyStatus = json.optString("WARRANTY_STATUS", "");

        String rmaNumber = json.optString("RMA_NUMBER", "");

        String serialNumber = json.optString("SERIAL_NUMBER", "");

        String replaceNumber = json.optString("REQUIRE_REPLACEMENT", "");

        // Repair type and warranty status share the first line. RMA, replacement and serial each
        // start a new line, in that order, and the note always comes last. For example,
        // REPAIR_TYPE "X" with note "ok" gives "REPAIR TYPE: X - ", then a newline, then "NOTE:
        // ok".
        if(!repairType.isEmpty()) {
            noteBuilder.append("REPAIR TYPE: " + repairType + " - ");
        }

        if(!warrantyStatus.isEmpty()) {
            noteBuilder.append("WARRANTY STATUS: " + warrantyStatus + " - ");
        }

        if(!rmaNumber.isEmpty()) {
            noteBuilder.append("\nRMA NUMBER: " + rmaNumber + " - ");
        }

        if(!replaceNumber.isEmpty()) {
            noteBuilder.append("\nREQUIRE REPLACEMENT: " + replaceNumber + " - ");
        }

        if(!serialNumber.isEmpty()) {
            noteBuilder.append("\nSERIAL NUMBER: " + serialNumber + " - ");
        }

        noteBuilder.append("\nNOTE: " + note);

        String formattedNote = noteBuilder.toString();
        return formattedNote;
    }
}
