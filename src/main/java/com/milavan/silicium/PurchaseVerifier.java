package com.milavan.silicium;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Verifies a Play purchase locally: the store's SHA1withRSA signature over the original
 * transaction JSON is checked against the given public key, then the product, package
 * and purchase state fields of that JSON are checked. Nothing is sent over a network.
 *
 * <p>The JSON is read by a small lenient parser that keeps the raw text of each
 * top-level field; only the fields the verdict needs are decoded.
 */
public final class PurchaseVerifier {

    public enum Result {
        VALID,
        NO_KEY,
        BAD_SIGNATURE,
        WRONG_PRODUCT,
        WRONG_PACKAGE,
        PENDING,
        NOT_PURCHASED,
        MALFORMED
    }

    /**
     * Only SHA1withRSA is tried; a signature made with any other digest does not verify.
     */
    private static final String SIGN_ALGO = "SHA1withRSA";

    // purchaseState codes; any other value is NOT_PURCHASED.
    private static final int RAW_PURCHASED = 0;
    private static final int RAW_PENDING = 4;

    private PurchaseVerifier() {
    }

    /**
     * True iff {@code publicKeyB64} is a Base64 X509 encoded RSA public key. It does not
     * prove it is the signing key; a wrong key simply makes verify fail.
     */
    public static boolean isUsableKey(String publicKeyB64) {
        return publicKey(publicKeyB64) != null;
    }

    /** First checks cryptographic integrity (SHA1withRSA), fields are trusted from then on. */
    public static Result verify(String publicKeyB64, String originalJson,
                                String signatureB64, String productId, String packageName) {
        // Checks run in a fixed order, and the first failure is the result: key, then signature,
        // then JSON shape, then fields. A bad key therefore hides a bad signature.
        PublicKey key = publicKey(publicKeyB64);
        if (key == null) {
            return Result.NO_KEY;
        }
        // A null JSON or null signature is reported as BAD_SIGNATURE, not MALFORMED.
        if (originalJson == null || signatureB64 == null
                || !signatureOk(key, originalJson, signatureB64)) {
            return Result.BAD_SIGNATURE;
        }

        // Parsing starts only after the signature holds, so the parser only ever sees signed text.
        Map<String, String> fields = fields(originalJson);
        if (fields == null) {
            return Result.MALFORMED;
        }

        return verdict(fields, productId, packageName);
    }

    /** Checks the product, package and purchase state fields of a signed purchase. */
    private static Result verdict(Map<String, String> fields, String productId, String packageName) {
        // productId is read first. The productIds array is consulted only when productId does not
        // equal the requested id. For example, {"productIds":["a","b"]} passes for "b" with no
        // productId field.
        String idText = fields.get("productId");
        String decodedProductId = idText == null ? null : text(idText);
        // A productId that is present but not a string, such as 12, is MALFORMED rather than a
        // mismatch.
        if (idText != null && decodedProductId == null) {
            return Result.MALFORMED;
        }
        if (!productId.equals(decodedProductId)) {     // may legitimately be null
            String ids = fields.get("productIds");
            // A missing productIds counts as empty, so without a matching productId the result is
            // WRONG_PRODUCT.
            List<String> decodedIds = ids == null ? Collections.emptyList() : texts(ids);
            if (decodedIds == null) {
                return Result.MALFORMED;
            }
            if (!decodedIds.contains(productId)) {
                return Result.WRONG_PRODUCT;
            }
        }

        String packageText = fields.get("packageName");
        String decodedPackageName = packageText == null ? null : text(packageText);
        if (packageText != null && decodedPackageName == null) {
            return Result.MALFORMED;
        }
        // A missing packageName never matches, so it gives WRONG_PACKAGE.
        if (!packageName.equals(decodedPackageName)) { // may legitimately be null
            return Result.WRONG_PACKAGE;
        }

        String stateText = fields.get("purchaseState");
        // A missing purchaseState is read as 0 and so counts as purchased. A present one must be a
        // bare integer: a quoted "0" or 0.0 is MALFORMED.
        Integer state = stateText == null ? Integer.valueOf(0) /* valid default */ : integer(stateText);
        if (state == null) {
            return Result.MALFORMED;
        }
        // Any code other than 0 or 4, such as 1, gives NOT_PURCHASED.
        if (state == RAW_PENDING) {
            return Result.PENDING;
        }
        if (state != RAW_PURCHASED) {
            return Result.NOT_PURCHASED;
        }
        return Result.VALID;
    }

    /**
     * Decoded base64 encoded X509 {@link PublicKey}, or null when there is none.
     */
    private static PublicKey publicKey(String publicKeyB64) {
        // Null or empty means no key.
        if (publicKeyB64 == null || publicKeyB64.isEmpty()) {
            return null;
        }
        byte[] der;
        try {
            // The basic decoder rejects line breaks and spaces, so a key pasted with them is
            // treated as no key.
            der = Base64.getDecoder().decode(publicKeyB64);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
        KeyFactory rsa;
        try {
            rsa = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException noKeyFactory) {
            // A platform without RSA fails with an exception instead of being reported as NO_KEY.
            throw new IllegalStateException(noKeyFactory); // no RSA on this platform
        }
        try {
            return rsa.generatePublic(new X509EncodedKeySpec(der));
        } catch (InvalidKeySpecException notAkey) {
            return null;
        }
    }

    /** False when the signature is not Base64 or does not verify. */
    private static boolean signatureOk(PublicKey key, String data, String signatureB64) {
        byte[] sig;
        try {
            // The basic decoder rejects line breaks and spaces, so a signature containing them
            // counts as not verifying.
            sig = Base64.getDecoder().decode(signatureB64);
        } catch (IllegalArgumentException malformed) {
            return false;
        }
        Signature s = verifierOver(key, data);
        try {
            return s.verify(sig);
        } catch (SignatureException malformedSig) {
            return false;
        }
    }

    /**
     * A configured SHA1withRSA {@link java.security.Signature} for {@code data},
     * thrown away after each use rather than shared or cached.
     */
    private static java.security.Signature verifierOver(PublicKey key, String data) {
        try {
            java.security.Signature s = java.security.Signature.getInstance(SIGN_ALGO);
            s.initVerify(key);
            // The signature covers these exact UTF-8 bytes. The JSON must be passed on exactly as
            // received; reformatting or re-encoding it makes every purchase BAD_SIGNATURE.
            s.update(data.getBytes(StandardCharsets.UTF_8));
            return s;
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException impossible) {
            // The key comes from an RSA KeyFactory and the algorithm is fixed, so these surface as
            // IllegalStateException rather than as a verdict.
            throw new IllegalStateException(impossible);
        }
    }


    /**
     * The top-level {@code key -> raw JSON value text} fields of {@code s} or
     * {@code null} when it is not a JSON object. First occurrence wins.
     */
    private static Map<String, String> fields(String s) {
        Map<String, String> out = new HashMap<>();
        // Leading whitespace is allowed. Text after the closing brace is never looked at.
        int i = ws(s, 0);
        if (!is(s, i, '{')) {
            return null;
        }
        i++;
        while (true) {
            i = ws(s, i);
            if (is(s, i, '}')) {
                return out;
            }
            if (!is(s, i, '"')) {
                return null;
            }
            int ke = endOfString(s, i);
            if (ke < 0) {
                return null;
            }
            // Keys are unescaped before lookup, so an escaped spelling of a key names the same
            // field as the plain one.
            String key = unescape(s.substring(i + 1, ke - 1));
            if (key == null) {
                return null;
            }
            i = ws(s, ke);
            if (!is(s, i, ':')) {
                return null;
            }
            i = ws(s, i + 1);
            int ve = endOfValue(s, i);
            if (ve < 0) {
                return null;
            }
            // The raw value text is kept, quotes and escapes included; text, texts and integer
            // decode it when asked.
            out.putIfAbsent(key, s.substring(i, ve));
            i = ws(s, ve);
            if (is(s, i, ',')) {
                i++;
                continue;
            }
            if (is(s, i, '}')) {
                return out;
            }
            return null;
        }
    }

    // The text a raw string value carries, null when it is not a string.
    private static String text(String raw) {
        // raw is never empty here: endOfValue rejects an empty value, and a string value has at
        // least its two quotes.
        if (raw.charAt(0) != '"') {
            return null;
        }
        return unescape(raw.substring(1, raw.length() - 1));
    }

    // The text elements of a raw JSON array, null when it is not an array.
    private static List<String> texts(String raw) {
        if (raw.charAt(0) != '[') {
            return null;
        }
        List<String> out = new ArrayList<>();
        int i = ws(raw, 1);
        if (is(raw, i, ']')) {
            return out;
        }
        while (true) {
            int e = endOfValue(raw, i);
            if (e < 0) {
                return null;
            }
            // Elements that are not strings are skipped.
            if (raw.charAt(i) == '"') {
                // Only string elements are kept, so [1,"a"] gives ["a"].
                String t = text(raw.substring(i, e));
                if (t == null) {
                    return null;
                }
                out.add(t);
            }
            i = ws(raw, e);
            if (is(raw, i, ',')) {
                i = ws(raw, i + 1);
                continue;
            }
            if (is(raw, i, ']')) {
                return out;
            }
            return null;
        }
    }

    private static Integer integer(String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException notAnint) {
            return null;
        }
    }

    private static boolean is(String s, int i, char c) {
        return i >= 0 && i < s.length() && s.charAt(i) == c;
    }

    private static int ws(String s, int i) {
        // Every char up to 0x20 counts as whitespace, control characters included, not only the
        // four JSON ones.
        while (i < s.length() && s.charAt(i) <= 0x20) {
            i++;
        }
        return i;
    }

    // Offset just past the closing quote of the string starting at i, -1 when it is unterminated.
    private static int endOfString(String s, int i) {
        for (int p = i + 1; p < s.length(); ) {
            char c = s.charAt(p);
            if (c == '"') {
                return p + 1;
            }
            // A backslash skips the char after it, so an escaped quote does not end the string.
            if (c == '\\') {
                p += 2;
            } else {
                p++;
            }
        }
        return -1;
    }

    // End offset of the value at [i), -1 when it is not a value.
    private static int endOfValue(String s, int i) {
        if (i < 0 || i >= s.length()) {
            return -1;
        }
        char c = s.charAt(i);
        if (c == '"') {
            return endOfString(s, i);
        }
        if (c == '{' || c == '[') {
            // Brackets inside strings are skipped with the strings.
            int depth = 0;
            while (i < s.length()) {
                c = s.charAt(i);
                if (c == '"') {
                    i = endOfString(s, i);
                    if (i < 0) {
                        return -1;
                    }
                    continue;
                }
                if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    if (--depth == 0) {
                        return i + 1;
                    }
                }
                i++;
            }
            return -1;
        }
        // null/true/false/number
        int start = i;
        // Scalars are not validated here. Any run up to a comma, closing brace or bracket, or
        // whitespace is accepted, such as tru.
        while (i < s.length()) {
            c = s.charAt(i);
            if (c == ',' || c == '}' || c == ']' || c <= 0x20) {
                break;
            }
            i++;
        }
        return i == start ? -1 : i;
    }

    /**
     * A JSON string body with its escapes expanded, or null when an escape is cut short
     * or not valid.
     */
    private static String unescape(String t) {
        if (t.indexOf('\\') < 0) {
            return t;
        }
        StringBuilder b = new StringBuilder(t.length());
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (++i >= t.length()) {
                return null;
            }
            char e = t.charAt(i);
            switch (e) {
                case '"': b.append('"'); break;
                case '\\': b.append('\\'); break;
                case '/': b.append('/'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u':
                    if (i + 4 >= t.length()) {
                        return null;
                    }
                    Integer cp = hex4(t.substring(i + 1, i + 5));
                    if (cp == null) {
                        return null;
                    }
                    b.append((char) cp.intValue());
                    i += 4;
                    break;
                default: b.append(e);
            }
        }
        return b.toString();
    }

    private static Integer hex4(String h) {
        try {
            return Integer.parseInt(h, 16);
        } catch (NumberFormatException notHex) {
            return null;
        }
    }
}
