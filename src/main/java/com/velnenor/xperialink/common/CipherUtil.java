/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with ISO 10126 padding, and carries the
 * ciphertext as Base64 without line wrapping. The two public entry points differ only in key and
 * IV: registration messages use built-in key and IV tables, while control messages use a caller
 * key decoded from Base64 with a second built-in IV. Both go through getCipherString, which picks
 * the direction from the mode, wraps the key bytes in a SecretKeySpec and uses a new Cipher for
 * each call. Any cryptographic or encoding failure is logged and turned into an empty string, so
 * callers must treat "" as failure.
 */
package com.velnenor.xperialink.common;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CipherUtil class encrypts and decrypts messages with AES.
 *
 */
public class CipherUtil {

    /** The spacial mode to encrypt message. */
    public static final int MODE_ENCRYPT = 1;
    /** The spacial mode to decrypt message. */
    public static final int MODE_DECRYPT = 2;

    private static final String SECRETKEY_ALGORITHM = "AES";
    /**
     * Encryption and decryption must use this same transformation; CBC needs a 16-byte IV, which
     * both IV tables supply.
     */
    private static final String CIPHER_ALGORITHM = "AES/CBC/ISO10126Padding";
    private static final String SUB_TAG = "[CipherUtil] ";
    /** Placeholder key value. */
    private static final byte[] REGISTRATION_CIPHER_KEY = {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    };

    /**
     * The IV for registration messages; the same array serves both directions, so a message only
     * decrypts with the IV it was encrypted with.
     */
    private static final byte[] IV_FOR_REGISTRATION = {
        0x10, 0x4a, 0x47, (byte) 0xb0, 0x20, 0x65, (byte) 0xd1, 0x48,
        0x75, (byte) 0xf2, 0x00, (byte) 0xe3, 0x46, 0x41, (byte) 0xf4, 0x57,
    };

    /**
     * The IV for control messages, used together with the caller's key instead of the registration
     * values.
     */
    private static final byte[] IV_FOR_CONTROLMESSAGE = {
            0x36, (byte) 0xd3, 0x18, 0x4c, (byte) 0xae, 0x48, (byte) 0xf0, 0x70,
            0x3d, (byte) 0xd2, 0x00, 0x0c, 0x4e, (byte) 0xd7, 0x5c, 0x24,
    };

    /**
     * Get cipher string for registration.
     *
     * @param mode Mode for encrypt and decrypt.
     * @param cryptoText To be add cipher/decipher.
     * @return cipher/decipher string.
     */
    public static String getCipherStringForRegistration(int mode, String cryptoText) {
        // Uses the built-in registration key, so the caller supplies no key.
        return getCipherString(mode, IV_FOR_REGISTRATION, REGISTRATION_CIPHER_KEY,
                cryptoText);
    }

    /**
     * Get cipher string for control message.
     *
     * @param mode Mode for encrypt and decrypt.
     * @param secretKey To be set secret key
     * @param cryptoText To be add cipher/decipher.
     * @return cipher/decipher string.
     */
    public static String getCipherStringForControlMessage(int mode, String secretKey,
            String cryptoText) {
        // The key arrives as Base64 text; AES accepts only 16, 24 or 32 decoded bytes, so a
        // 24-character string with padding decodes to 16 bytes for AES-128, and any other length
        // fails in cipher.init and gives "".
        byte[] cipherKey = Base64.decode(secretKey, Base64.NO_WRAP);
        return getCipherString(mode, IV_FOR_CONTROLMESSAGE, cipherKey,
                cryptoText);
    }

    private static String getCipherString(int mode, byte[] ivForSecretKey, byte[] cipherKey,
            String cryptoText) {
        // Remains empty when the mode is neither constant or when any caught exception occurs.
        String cryptoString = "";
        byte[] crypted = null;
        byte[] decrypted = null;

        // Null or empty input throws instead of returning "", since TextUtils.isEmpty covers both
        // cases.
        if (TextUtils.isEmpty(cryptoText)) {
            throw new IllegalArgumentException("crypto parameter is empty.");
        }

        try {

            SecretKey key = generateKey(cipherKey);

            if (mode == MODE_ENCRYPT) {
                // The ciphertext is the UTF-8 length rounded up to the next multiple of 16, with a
                // full extra block when it is already aligned: 5 bytes give 16 and 16 bytes give
                // 32, which encode to 24 and 44 Base64 characters.
                crypted = encrypt(ivForSecretKey, cryptoText.getBytes("UTF-8"), key);
                cryptoString = Base64.encodeToString(crypted, Base64.NO_WRAP);
            } else if (mode == MODE_DECRYPT) {
                // Text that is not valid Base64 makes decode throw IllegalArgumentException, which
                // is not caught here; a decoded length that is not a multiple of 16 fails with
                // IllegalBlockSizeException and gives "".
                crypted = Base64.decode(cryptoText, Base64.NO_WRAP);
                decrypted = decrypt(ivForSecretKey, crypted, key);
                // The decrypted bytes are read back as UTF-8, matching the encoding used by the
                // encrypt branch.
                cryptoString = new String(decrypted, "UTF-8");
            }

        } catch (InvalidKeyException e) {
            // Each catch only logs; cryptoString is assigned as the last step of each branch, so
            // any of these failures leaves it empty.
            XlLog.d(SUB_TAG, "error on cipher", e);

        } catch (NoSuchAlgorithmException e) {
            XlLog.d(SUB_TAG, "error on cipher", e);

        } catch (NoSuchPaddingException e) {
            XlLog.d(SUB_TAG, "error on cipher", e);

        } catch (InvalidAlgorithmParameterException e) {
            XlLog.d(SUB_TAG, "error on cipher", e);

        } catch (IllegalBlockSizeException e) {
            XlLog.d(SUB_TAG, "error on cipher", e);

        } catch (BadPaddingException e) {
            XlLog.d(SUB_TAG, "error on cipher", e);

        } catch (UnsupportedEncodingException e) {
            XlLog.d(SUB_TAG, "error on cipher", e);
        }

        return cryptoString;
    }

    /**
     * Do encrypt the message with crypting key.
     *
     * @param ivForSecretKey input vector for secret key.
     * @param msgBytes message body to encrypt.
     * @param key crypting key.
     * @return encrypted message.
     * @throws NoSuchAlgorithmException the error occurred.
     * @throws NoSuchPaddingException the error occurred.
     * @throws InvalidKeyException the error occurred.
     * @throws InvalidAlgorithmParameterException the error occurred.
     * @throws IllegalBlockSizeException the error occurred.
     * @throws BadPaddingException the error occurred.
     */
    private static byte[] encrypt(byte[] ivForSecretKey, byte[] msgBytes, SecretKey key)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        // A new Cipher is created for each call, so concurrent calls do not share cipher state.
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        // init checks the key length and the 16-byte IV, and raises InvalidKeyException or
        // InvalidAlgorithmParameterException when either is wrong.
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivForSecretKey));
        return cipher.doFinal(msgBytes);
    }

    /**
     * Do decrypt the message by the crypting key.
     *
     * @param ivForSecretKey input vector for secret key.
     * @param msgBytes message body to decrypt.
     * @param key crypting key.
     * @return decrypted message.
     * @throws NoSuchAlgorithmException the error occurred.
     * @throws NoSuchPaddingException the error occurred.
     * @throws InvalidKeyException the error occurred.
     * @throws InvalidAlgorithmParameterException the error occurred.
     * @throws IllegalBlockSizeException the error occurred.
     * @throws BadPaddingException the error occurred.
     */
    private static byte[] decrypt(byte[] ivForSecretKey, byte[] msgBytes, SecretKey key)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        // Same transformation and IV as encrypt; doFinal removes the padding and rejects a bad
        // final block with BadPaddingException.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivForSecretKey));
        return cipher.doFinal(msgBytes);
    }
    /**
     * Do generate key.
     *
     * @param keyBytes the secret key.
     * @return key object.
     */
    private static SecretKey generateKey(byte[] keyBytes) {
        // Only wraps the bytes as an AES key; their length is checked later, when the cipher is
        // initialised.
        return new SecretKeySpec(keyBytes, SECRETKEY_ALGORITHM);
    }
}
