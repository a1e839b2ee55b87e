/*
 * Builds an RSA public key from a key string and encrypts bytes with it using RSA in ECB mode with
 * PKCS1 padding. loadPublicKey passes the string through LoginUtils.base64Dec, parses the bytes as
 * an X.509 key spec and returns the key that encryptData then takes.
 */
package com.ht.htloginsdk.utils;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    private static String RSA = "RSA/ECB/PKCS1Padding";

    /**
     * 公钥加密
     */
    public static byte[] encryptData(byte[] data, PublicKey publicKey) {
        try {
            Cipher cipher = Cipher.getInstance(RSA);
            // 编码前设定编码方式及密钥
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // 传入编码数据并返回编码结果
            return cipher.doFinal(data);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure in getting, initialising or running the cipher is printed and yields null,
        // so callers must check the result.
        return null;
    }


    /**
     * 得到公钥
     *
     */
    public static PublicKey loadPublicKey(String publicKeyStr) throws Exception {
        try {
            byte[] buffer = LoginUtils.base64Dec(publicKeyStr);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("\u93c3\u72b3\ue11d\u7ee0\u6941\u7876");
        } catch (InvalidKeySpecException e) {
            throw new Exception("\u934f\ue104\u631c\u95c8\u70b4\u7876");
        } catch (NullPointerException e) {
            // A NullPointerException raised while loading is rethrown like the other two failures,
            // as a plain Exception with its own fixed message.
            throw new Exception("\u934f\ue104\u631c\u93c1\u7248\u5d41\u6d93\u8679\u2516");
        }
    }
}
