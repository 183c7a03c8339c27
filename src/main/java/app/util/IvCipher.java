/*
 * Builds an AesCipher whose IV is freshly random instead of the fixed default, and keeps that IV
 * as hex text through getIvString. Decrypting with decryptNested requires the same IV that
 * encrypted the data.
 */
package app.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class IvCipher extends AesCipher {

    private String ivString;

    public IvCipher() throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException
    {
        super(null);
        // Read only after super(null) returns, because the random IV is assigned inside that
        // constructor.
        ivString = IvFactory.ivToText(iv);
    }

    public String getIvString() {
        return ivString;
    }
}
