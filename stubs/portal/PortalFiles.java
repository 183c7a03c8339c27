/*
 * Stands in for the files and secrets the portal server keeps for its entity: template images,
 * logos and maintenance photos (solid-colour PNG/JPEG drawn from the seed's COLOR values), the
 * manual and inspection report PDFs (one text page built from the data), and the PIN/password
 * hash and check pairs of the staff records. The portal shares the app's key material: it is
 * read from app.util.AesCipher as the app has it, not written here.
 */
package portal;

import app.util.AesCipher;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class PortalFiles {

    private PortalFiles() {
    }

    /** A w x h image of one colour ("#RRGGBB"), as "png" or "jpg". */
    static byte[] image(String color, int w, int h, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(color.replace("#", ""), 16);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** A one-page PDF showing the lines (Helvetica 11pt); the same lines give the same bytes. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n");
        for (String line : lines) {
            text.append('(').append(line.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\")
                    .replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * {hash, check} for a secret, the pair Staff.getPin()/getPassword() decrypt with
     * AesCipher.decryptNested(check, hash): the check holds the time text the hash key is derived
     * from, encrypted with the key seed (AES/CBC/PKCS5, zero IV, lower-case hex, as AesCipher does).
     * The time text is cut to the length that gives a valid AES key together with the prefix. The
     * key material is read from an AesCipher made without its constructor, whose cipher set-up
     * needs the Android crypto provider.
     */
    static String[] secret(String plain) throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        Object app = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, AesCipher.class);
        String prefix = (String) method("getPrefix").invoke(app);
        String time = new SimpleDateFormat("yyyy-MM-ddHHmmss", Locale.US).format(new Date());
        int n = time.length();
        while (n > 0 && !isAesKeyLength(prefix.length() + n)) {
            n--;
        }
        if (!isAesKeyLength(prefix.length() + n)) {
            throw new IllegalStateException("no AES key length fits the prefix");
        }
        time = time.substring(0, n);
        return new String[]{encrypt(prefix + time, plain), encrypt((String) method("getKeySeed").invoke(app), time)};
    }

    private static String encrypt(String key, String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
        StringBuilder hex = new StringBuilder();
        for (byte b : c.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static boolean isAesKeyLength(int bytes) {
        return bytes == 16 || bytes == 24 || bytes == 32;
    }

    private static Method method(String name, Class<?>... types) throws NoSuchMethodException {
        Method m = AesCipher.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }
}
