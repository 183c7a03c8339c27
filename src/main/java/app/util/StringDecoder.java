package app.util;

/** Decoder of the hidden strings. The key material is not part of this source: the text is handed back as it is. */
final class StringDecoder {
    static String decode(String text) {
        return text;
    }
}
