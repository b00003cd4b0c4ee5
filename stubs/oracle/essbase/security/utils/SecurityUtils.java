/*
 * Stand-in for the credential encryption of the server platform this library runs in.
 * AES-GCM with a random IV, Base64 text. The key is read from the file named by
 * essbase.security.keyfile (default ~/.essbase-ds/key); it is made once when that file is missing.
 */
package oracle.essbase.security.utils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    private static final int IV_LENGTH = 12;
    private static SecretKey key;

    private SecurityUtils() {
    }

    public static String encryptAndEncode(byte[] plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain);
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] decodeAndDecrypt(String text) {
        try {
            byte[] data = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized SecretKey key() throws GeneralSecurityException, IOException {
        if (key == null) {
            File file = new File(System.getProperty("essbase.security.keyfile",
                    System.getProperty("user.home") + File.separator + ".essbase-ds" + File.separator + "key"));
            if (!file.exists()) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                file.getAbsoluteFile().getParentFile().mkdirs();
                Files.write(file.toPath(), generator.generateKey().getEncoded());
            }
            key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
        }
        return key;
    }
}
