/*
 * Decodes a Base64 string and reads one object from it through SafeObjectInputStream, cast
 * unchecked to the caller's type.
 */
package kd.data.idi.util;

import java.io.ByteArrayInputStream;
import java.util.Base64;

/**
 * 安全的序列化工具类
 */
public class SafeSerializationUtils {

	private SafeSerializationUtils() {
	}

	/**
	 * 安全的反序列化
	 *
	 * @throws Exception
	 */
	public static <T> T safeDeSerializeFromBase64(String base64Str) throws Exception {
		byte[] bytes = Base64.getDecoder().decode(base64Str);
		try (SafeObjectInputStream ois = new SafeObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (T)ois.readObject();
		}
	}
}
