package com.mivolix.android.transitcheck.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Display data type codes an inspection item may carry: 1 to 17, the codes InputValidator.validateInput knows.
 */
public class MaintItemsTableCheck {

    public static List<Integer> getSupportedDisplayDataTypes() {
        List<Integer> codes = new ArrayList<>();
        for (int code = 1; code <= 17; code++) {
            codes.add(code);
        }
        return codes;
    }
}
