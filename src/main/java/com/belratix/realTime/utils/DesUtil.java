package com.belratix.realTime.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * DES 加解密工具 (DES/ECB/PKCS5Padding, 密文为 Base64 文本)。
 * 密钥由调用方传入，通常是 system.properties 中的 des_key (取其前 8 个字节)。
 */
public class DesUtil {

	private static final String ALGORITHM = "DES";
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	/**
	 * 加密
	 * @param data 明文
	 * @param key 密钥 (至少 8 个字节)
	 * @return Base64 密文
	 */
	public static String encrypt(String data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new SecureRandom());
		byte[] bytes = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeBase64String(bytes);
	}

	/**
	 * 解密
	 * @param data Base64 密文
	 * @param key 密钥 (至少 8 个字节)
	 * @return 明文
	 */
	public static String decrypt(String data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new SecureRandom());
		byte[] bytes = cipher.doFinal(Base64.decodeBase64(data));
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static SecretKey secretKey(String key) throws Exception {
		DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
		return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec);
	}
}
