/*
 * Decrypts Base64 API secrets with AES, using a key read on demand from a system property, and
 * produces MD5 hex digests of UTF-8 text. Every decryption failure, including a missing key,
 * surfaces as the same KDBizException with a localised message.
 */
package kd.data.idi.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 加解密工具：API密钥的 AES 解密、MD5 摘要
 */
public class IDIEncryptUtils {

    /** 保存 AES 密钥的系统属性，密钥不写在代码中 */
    private static final String KEY_PROPERTY = "idi.encrypt.key";

    /**
     * AES 密钥（16、24 或 32 个字符），取自系统属性 idi.encrypt.key；未配置时为 null
     */
    public static String getKey() {
        return System.getProperty(KEY_PROPERTY);
    }

    /**
     * AES/ECB/PKCS5Padding 解密 Base64 密文
     */
    public static String aesDecrypt(String cipherText, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes become the AES key, so it must encode to 16, 24 or 32 bytes; a
            // null key throws here and is caught below like any other failure.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.decodeBase64(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("",
                    ResManager.loadKDString("API密钥解密失败，请检查密钥配置", "IDIEncryptUtils_0", "data-idi-core")));
        }
    }

    /**
     * UTF-8 文本的 MD5 摘要，小写十六进制
     */
    public static String getMD5(String text) {
        // Not guarded against null text; the result is always 32 lowercase hex characters.
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
