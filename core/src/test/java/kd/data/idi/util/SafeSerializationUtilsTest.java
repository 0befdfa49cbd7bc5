/*
 * Tests the class filter of SafeSerializationUtils.safeDeSerializeFromBase64. Data is written with
 * plain Java serialization and Base64, then read back. Allowed classes come back with equal
 * values. A stream naming any other class fails with InvalidClassException, even when that class
 * sits inside a list or is only the element type of an array.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.data.idi.data.approve.SceneEnum;

class SafeSerializationUtilsTest {

    /**
     * Serializes obj with ObjectOutputStream and encodes the bytes as Base64; try-with-resources
     * closes the stream, flushing it before the bytes are read.
     */
    private static String base64(Object obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    void readsTheAllowedClasses() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("scene", SceneEnum.TOPEOPLE);
        map.put("amount", new BigDecimal("300.50"));
        map.put("opinion", new ArrayList<>(Arrays.asList(new LocaleString("超标"), 3L)));
        map.put("marks", new int[]{1, 2});
        map.put("pair", new Pair<>("a", new String[]{"b"}));
        // The map mixes an enum, a BigDecimal, a list holding a LocaleString and a Long, a
        // primitive array and a Pair holding a String array, so each kind must pass the filter.
        Map<String, Object> read = SafeSerializationUtils.safeDeSerializeFromBase64(base64(map));
        assertEquals(SceneEnum.TOPEOPLE, read.get("scene"));
        assertEquals(new BigDecimal("300.50"), read.get("amount"));
        assertEquals("超标", ((List<?>) read.get("opinion")).get(0).toString());
        assertArrayEquals(new int[]{1, 2}, (int[]) read.get("marks"));
        assertArrayEquals(new String[]{"b"}, (String[]) ((Pair<?, ?>) read.get("pair")).getValue());
    }

    @Test
    void refusesOtherClasses() throws Exception {
        String file = base64(new ArrayList<>(Arrays.asList("x", new File("/tmp"))));
        InvalidClassException refused = assertThrows(InvalidClassException.class, () -> SafeSerializationUtils.safeDeSerializeFromBase64(file));
        // The exception's classname names the refused class, here the File inside the list rather
        // than the list itself.
        assertEquals("java.io.File", refused.classname);
        // An array whose element type is File is refused too, even with no elements.
        String fileArray = base64(new File[0]);
        assertThrows(InvalidClassException.class, () -> SafeSerializationUtils.safeDeSerializeFromBase64(fileArray));
    }
}
