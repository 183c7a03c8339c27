/*
 * Wraps text in a SpannableString whose whole length is drawn at 60% of the surrounding text size.
 */
package com.mivolix.android.transitcheck.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

public class TextSpans {
    public static SpannableString smallText(String text) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new RelativeSizeSpan(0.6f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }
}
