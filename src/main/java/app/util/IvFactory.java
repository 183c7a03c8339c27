/*
 * Creates random 16-byte IVs from SecureRandom, matching the AES block size, and renders an IV's
 * bytes as text by collecting HexCodec's characters into a string.
 */
package app.util;

import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;

public class IvFactory {

    static IvParameterSpec create() {
        SecureRandom random = new SecureRandom();
        random.setSeed(random.generateSeed(16));

        byte[] bytes = new byte[16];
        random.nextBytes(bytes);

        return new IvParameterSpec(bytes);
    }


    static String ivToText(IvParameterSpec param) {
        StringBuilder ivText = new StringBuilder();

        for(char c : HexCodec.encode(param.getIV())) {
            ivText.append(c);
        }

        return ivText.toString();
    }

}
