/*
 * Builds cookie path settings and packs typed key/value pairs into one cookie string, and reads
 * them back. An Encoder appends key=value pairs split by a separator, and Base64-encodes any value
 * holding characters a cookie value can't carry or that would clash with the separator, marking it
 * with '$'. decoder() splits the string the same way, undoes the Base64 and hands the pairs to a
 * Decoder that converts them back to strings, numbers, booleans and enum constants. Both sides
 * must use the same separator.
 */
package org.brametro.spring.web;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.springframework.web.util.CookieGenerator;

/**
 * An utility class for managing cookies.
 */
public class CookiesUtils {
    private static final Logger logger              = Logger.getLogger(CookiesUtils.class);
    private static final char   DEFAULT_SEPARATOR   = '!';
    /**
     * Prefix of a value that was Base64-encoded. Plain values can't begin with it, because
     * needBase64 sends any value containing it to Base64.
     */
    private static final char   BASE64_MARKER       = '$';

    // ========================================================
    // Definition
    // ========================================================

    /**
     * The depth of the path involved for cookies.
     */
    public enum PathDepth {
        /** For the given context */
        CONTEXT_WIDE,
        /** For the requested folder */
        URI_FOLDER_WIDE,
        /** Only for the requested URI */
        URI_SPECIFIC;
    }

    /**
     * Cookie factory with some basic fixed parameters.
     * 
     * @param request request which originated in the cookie creation
     * @param maxAge see {@link CookieGenerator#setCookieMaxAge(int)}
     * @param depth which path will be valid for the cookie
     * @return a configured {@link CookieGenerator}
     */
    public static CookieGenerator generator(HttpServletRequest request, int maxAge, PathDepth depth) {
        CookieGenerator cookieGen = new CookieGenerator();
        final String cookiePath;
        switch (depth) {
        case CONTEXT_WIDE:
            // The root context's path is empty, and an empty cookie path would mean the current
            // folder, so "/" is used.
            cookiePath = request.getContextPath().isEmpty() ? "/" : request.getContextPath();
            break;
        // Keeps everything before the last '/': "/app/docs/page.html" gives "/app/docs". For
        // "/page" the only slash is at index 0, so the path stays "/page" and the cookie is
        // limited to that URI.
        case URI_FOLDER_WIDE: {
            String requestUri = request.getRequestURI();
            int iLastSlash = requestUri.lastIndexOf('/');
            if (iLastSlash > 0) {
                requestUri = requestUri.substring(0, iLastSlash);
            }
            cookiePath = requestUri;
            break;
        }
        case URI_SPECIFIC:
            cookiePath = request.getRequestURI();
            break;
        default:
            throw new IllegalStateException("Unexpected pathDeth : " + depth);
        }
        cookieGen.setCookiePath(cookiePath);
        cookieGen.setCookieMaxAge(maxAge);
        return cookieGen;
    }

    // ========================================================
    // Encoder
    // ========================================================

    /**
     * Cookie encoder.
     */
    public static class Encoder {
        private final char          separator;
        private final StringBuilder sb;

        public Encoder() {
            this(DEFAULT_SEPARATOR);
        }

        public Encoder(char separator) {
            this.separator = separator;
            sb = new StringBuilder();
        }

        /**
         * Control characters and space, non-ASCII, the quote, comma, semicolon and backslash, the
         * separator and the marker all force Base64. A value free of them is written as is.
         */
        private boolean needBase64(String value) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c <= ' ' || c >= 127) return true;
                if (c == '"' || c == ',' || c == ';' || c == '\\') return true;
                if (c == separator || c == BASE64_MARKER) return true;
            }
            return false;
        }

        private Encoder addImpl(String key, String value) {
            // A null value adds nothing, which is how the boxed overloads skip a missing value. An
            // empty string is kept and written as "key=".
            if (value == null) return this;
            if (needBase64(value)) {
                // Base64 output never contains the default separator '!', so the later separator
                // check can reject a value only when a custom separator is one of the Base64
                // characters.
                value = BASE64_MARKER + base64Encode(value);
            }

            // A key with '=' could not be split back correctly, so the pair is logged and dropped
            // while the chain goes on.
            if (key.indexOf('=') >= 0) {
                logger.error("key contains '=' : key=[" + key + "] value=[" + value + "]");
                return this;
            }
            if (value.indexOf(separator) >= 0) {
                logger.error("value contains '" + separator + "' : key=[" + key + "] value=[" + value + "]");
                return this;
            }

            // Each pair ends with the separator, and result() removes the last one:
            // add("a","1").add("b","t") gives "a=1!b=t".
            sb.append(key).append('=').append(value).append(separator);
            return this;
        }

        public Encoder add(String key, String value) {
            return addImpl(key, value);
        }

        public Encoder add(String key, int value) {
            return addImpl(key, Integer.toString(value));
        }

        public Encoder add(String key, Integer value) {
            return addImpl(key, value == null ? null : value.toString());
        }

        public Encoder add(String key, long value) {
            return addImpl(key, Long.toString(value));
        }

        public Encoder add(String key, Long value) {
            return addImpl(key, value == null ? null : value.toString());
        }

        public Encoder add(String key, boolean value) {
            // Booleans are stored as "t" or "f"; Decoder.bool also accepts "true".
            return addImpl(key, value ? "t" : "f");
        }

        public Encoder add(String key, Boolean value) {
            return addImpl(key, value == null ? null : (value.booleanValue() ? "t" : "f"));
        }

        public <T extends Enum<?>> Encoder add(String key, T value) {
            return addImpl(key, value == null ? null : value.name());
        }

        /**
         * Get the result cookie content.
         * 
         * @return the cookie value
         */
        public String result() {
            // Removes the trailing separator, then empties the builder so the same Encoder can
            // build a new value. With no pairs it returns "".
            if (sb.length() > 0) sb.setLength(sb.length() - 1);
            String r = sb.toString();
            sb.setLength(0);
            return r;
        }
    }

    // ========================================================
    // Decoder
    // ========================================================

    public static class Decoder implements Iterable<Map.Entry<String, String>> {
        private final Map<String, String> map;

        public Decoder(Map<String, String> map) {
            this.map = map;
        }

        @Override
        public Iterator<Map.Entry<String, String>> iterator() {
            return map.entrySet().iterator();
        }

        public boolean has(String key) {
            return map.containsKey(key);
        }

        public String str(String key) {
            return map.get(key);
        }

        public Integer integer(String key) {
            String str = map.get(key);
            // Integer.valueOf throws NumberFormatException on a value that isn't a number. A
            // missing key gives null.
            return str == null ? null : Integer.valueOf(str);
        }

        public Long longint(String key) {
            String str = map.get(key);
            return str == null ? null : Long.valueOf(str);
        }

        public boolean bool(String key) {
            String str = map.get(key);
            // A missing key and any value other than "t" or "true" give false.
            if (str == null) return false;
            return "t".equals(str) || "true".equals(str);
        }

        public <T extends Enum<?>> T enumeration(String key, Class<T> enumClass) {
            return enumeration(key, enumClass, null);
        }

        public <T extends Enum<?>> T enumeration(String key, Class<T> enumClass, T defaultValue) {
            String str = map.get(key);
            if (str == null) return defaultValue;
            // Matches the stored constant name exactly. An unknown name gives the default as a
            // missing key does, so renamed constants fall back rather than fail.
            for (T t : enumClass.getEnumConstants()) {
                if (str.equals(t.name())) return t;
            }
            return defaultValue;
        }
    }

    // ========================================================
    // Encoder/Decoder creation
    // ========================================================

    private CookiesUtils() {
    }

    public static Encoder encoder() {
        return new Encoder(DEFAULT_SEPARATOR);
    }

    public static Encoder encoder(char separator) {
        return new Encoder(separator);
    }

    public static Decoder decoder(String cookie) {
        return decoder(cookie, DEFAULT_SEPARATOR);
    }

    public static Decoder decoder(String cookie, char separator) {
        Map<String, String> map = new HashMap<String, String>();
        // StringTokenizer skips empty tokens, so doubled or trailing separators are ignored.
        StringTokenizer st = new StringTokenizer(cookie, Character.toString(separator));
        while (st.hasMoreTokens()) {
            // Trimming loses no data from encoder-made cookies, because values with spaces or
            // control characters were Base64-encoded.
            String token = st.nextToken().trim();
            int iEqual = token.indexOf('=');
            // A token needs a key before its first '=', so "=v" throws. "k=" is an empty value, as the
            // encoder writes for "".
            if (iEqual < 1) {
                throw new IllegalArgumentException("Can't find '=' in token [" + token + "] (cookie=[" + cookie + "])");
            }

            String key = token.substring(0, iEqual).trim();
            String value = token.substring(iEqual + 1).trim();
            // The first occurrence of a key wins; later ones are logged and skipped.
            if (map.containsKey(key)) {
                logger.error("Duplicate key [" + key + "] in cookie [" + cookie + "]");
                continue;
            }

            if (value.startsWith(Character.toString(BASE64_MARKER))) {
                // A lone "$" has nothing to decode, so it is rejected.
                if (value.length() < 2) throw new IllegalArgumentException("Base64 value too short");
                value = base64Decode(value.substring(1));
            }

            map.put(key, value);
        }
        return new Decoder(map);
    }

    // ========================================================
    // Others
    // ========================================================

    public static String base64Encode(String text) {
        if (text == null) return null;
        // The text is encoded as UTF-8 first, so non-ASCII characters come back intact through
        // base64Decode, which also uses UTF-8.
        return DatatypeConverter.printBase64Binary(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String base64Decode(String base64) throws IllegalArgumentException {
        if (base64 == null) return null;
        return new String(DatatypeConverter.parseBase64Binary(base64), StandardCharsets.UTF_8);
    }
}
