/*
 * Builds AES ciphers from raw key bytes with the fixed iv field, and RSA-encrypts byte arrays of
 * any length with a Base64 public key by splitting them into blocks. Both methods log failures to
 * the given storeId's log and return null instead of throwing, so callers must check the result.
 */
package com.mi.drariro.sdk.support;

import android.util.Base64;

import com.mi.drariro.log.DrariRoLog;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

    /**
     * Used as the IV, or as the GCM nonce, for each cipher makeAesCipher builds.
     */
    public static final byte[] iv = new byte[]{
            100, 23, 84, 114, 72, 0, 4, 97, 73, 97, 2, 52, 84, 102, 18, 32};

    /**
     * sTransformation is a full JCE string such as "AES/GCM/NoPadding"; keyBytes must have a valid
     * AES key length, or init fails and null is returned.
     */
    public static Cipher makeAesCipher(int storeId, byte[] keyBytes, String sTransformation,
            boolean isEnc) {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(sTransformation);
            // GCM takes its nonce, and the 128-bit tag length, through its own parameter type.
            cipher.init(isEnc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key,
                    sTransformation.contains("GCM") ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
        } catch (Throwable e) {
            // Any failure, such as an unknown transformation, a bad key length or bad parameters,
            // yields null after logging.
            cipher = null;
            DrariRoLog.get(storeId).e("EncryptUtils", "encrypt aes error:%s", e.toString());
        }
        return cipher;
    }

    public static byte[] rsaEncrypt(int storeId, byte[] data, String pubKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The decoded bytes must be an X.509 public-key encoding for generatePublic to accept
            // them.
            byte[] pbk = Base64.decode(pubKey, Base64.NO_WRAP);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pbk);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(keySpec));
            int plaintextLen = data.length;
            int dataOffset = 0;
            // dataLength stays 117 until the last block, where it shrinks to the remainder.
            int dataLength = 117;
            int bufLength = 2048;
            byte[] buf = new byte[bufLength];
            int cipherOffset = 0;
            // encrypt in blocks of at most 117 bytes
            while (true) {
                // For 300 bytes, blocks cover offsets 0 to 116 and 117 to 233, then 234 + 117 >
                // 300, so the last block is 66 bytes; empty input gives a single doFinal over 0
                // bytes.
                if (dataOffset + 117 > plaintextLen) {
                    dataLength = plaintextLen - dataOffset;
                }
                // doFinal resets the cipher to its initialized state, so the same instance
                // encrypts each block independently.
                byte[] cipherText = cipher.doFinal(data, dataOffset, dataLength);
                int cipherTextLen = cipherText.length;
                int newCipherOffset = cipherOffset + cipherTextLen;
                // Doubles the buffer when the next output would overflow it, copying only the
                // bytes written so far.
                if (newCipherOffset > buf.length) {
                    byte[] newBuf = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, newBuf, 0, cipherOffset);
                    buf = newBuf;
                }
                System.arraycopy(cipherText, 0, buf, cipherOffset, cipherTextLen);
                dataOffset += dataLength;
                if (dataOffset >= plaintextLen) {
                    // Trims the result to exactly the bytes written; three output blocks of n
                    // bytes each give a 3n-byte array.
                    byte[] realBuf = new byte[newCipherOffset];
                    System.arraycopy(buf, 0, realBuf, 0, newCipherOffset);
                    return realBuf;
                }
                cipherOffset = newCipherOffset;
            }
        } catch (Throwable e) {
            // Catches everything, including null data or a malformed key, so a failure shows only
            // as the null return.
            DrariRoLog.get(storeId).e("EncryptUtils", "encrypt rsa error:%s", e.toString());
        }
        return null;
    }
}
