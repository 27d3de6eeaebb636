package jp.ixsavel.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** JSON and small value helpers shared by the stand-in backend. */
final class J {
    static final ObjectMapper M = new ObjectMapper();

    private J() {
    }

    /** An ordered JSON object from key, value pairs. */
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Object> l(Collection<?> c) {
        return new ArrayList<>(c);
    }

    static byte[] bytes(Object o) {
        try {
            return M.writeValueAsBytes(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String str(Object o) {
        return new String(bytes(o), StandardCharsets.UTF_8);
    }

    /** Parses JSON into maps, lists, strings and numbers; a duplicate key keeps its last value. */
    static Object parse(String s) {
        try {
            return s == null || s.isEmpty() ? null : M.readValue(s, Object.class);
        } catch (Exception e) {
            throw StubServer.err(1001, 400, "malformed JSON");
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static String s(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? null : v.toString();
    }

    static long n(Map<String, Object> m, String k, long def) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? def : Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Width and height of an image, or 0, 0 when the bytes are not a readable image. */
    static int[] dims(byte[] b) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(b))) {
            Iterator<ImageReader> it = ImageIO.getImageReaders(in);
            if (it.hasNext()) {
                ImageReader r = it.next();
                r.setInput(in);
                return new int[]{r.getWidth(0), r.getHeight(0)};
            }
        } catch (Exception ignored) {
        }
        return new int[]{0, 0};
    }
}
