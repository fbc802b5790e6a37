/*
 * Checks PurchaseVerifier.verify and isUsableKey with a 2048-bit RSA key pair generated once, when
 * the class loads. The private key signs each purchase JSON's UTF-8 bytes, and the Base64 public
 * key is passed as the licensing key. The result therefore turns only on the JSON, or on a key or
 * signature broken on purpose.
 */
package com.milavan.silicium;

import static org.junit.Assert.assertEquals;

import com.milavan.silicium.PurchaseVerifier.Result;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

/** PurchaseVerifier's rules, in the order it checks them, with a key made here. */
public class VerifierTest {

    private static final KeyPair KEYS;
    /**
     * Base64 of the key's standard X.509 encoding, which is the form verify takes as its key.
     */
    private static final String PUBLIC;

    static {
        // A failure here surfaces as ExceptionInInitializerError on first use, which fails every
        // test in the class.
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KEYS = g.generateKeyPair();
            PUBLIC = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The algorithm is a parameter so that one test can sign with SHA256withRSA and show that only
     * SHA1withRSA verifies.
     */
    private static String sign(String json, String algorithm) throws Exception {
        Signature s = Signature.getInstance(algorithm);
        s.initSign(KEYS.getPrivate());
        s.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    private static Result verify(String json) throws Exception {
        return PurchaseVerifier.verify(PUBLIC, json, sign(json, "SHA1withRSA"), "full_version", "com.milavan.silicium");
    }

    /**
     * Left open on purpose: tests append more fields and the closing brace.
     */
    private static final String OK = "{\"productId\":\"full_version\",\"packageName\":\"com.milavan.silicium\"";

    @Test
    public void aSignedPurchaseOfThisProductAndPackageIsValid() throws Exception {
        assertEquals(Result.VALID, verify(OK + ",\"purchaseState\":0}"));
        assertEquals(Result.VALID, verify(OK + "}"));
    }

    @Test
    public void withoutAUsableKeyNothingVerifies() throws Exception {
        String json = OK + "}";
        String sig = sign(json, "SHA1withRSA");
        // Absent, empty, non-Base64 and Base64 that is no RSA key all give NO_KEY.
        for (String key : new String[] {null, "", "not base64!", "AAAA"}) {
            assertEquals(Result.NO_KEY, PurchaseVerifier.verify(key, json, sig, "full_version", "com.milavan.silicium"));
        }
        // Even with no JSON or signature the result is NO_KEY, so the key is judged before the
        // payload.
        assertEquals(Result.NO_KEY, PurchaseVerifier.verify(null, null, null, "full_version", "com.milavan.silicium"));
    }

    @Test
    public void aMissingOrWrongSignatureIsBad() throws Exception {
        String json = OK + "}";
        String pkg = "com.milavan.silicium";
        assertEquals(Result.BAD_SIGNATURE, PurchaseVerifier.verify(PUBLIC, null, sign(json, "SHA1withRSA"), "full_version", pkg));
        assertEquals(Result.BAD_SIGNATURE, PurchaseVerifier.verify(PUBLIC, json, null, "full_version", pkg));
        assertEquals(Result.BAD_SIGNATURE, PurchaseVerifier.verify(PUBLIC, json, "***", "full_version", pkg));
        assertEquals(Result.BAD_SIGNATURE, PurchaseVerifier.verify(PUBLIC, json, sign(json, "SHA256withRSA"), "full_version", pkg));
        // One trailing space changes the signed bytes, so the JSON must match byte for byte.
        assertEquals(Result.BAD_SIGNATURE, PurchaseVerifier.verify(PUBLIC, json + " ", sign(json, "SHA1withRSA"), "full_version", pkg));
    }

    @Test
    public void fieldsOfTheWrongShapeAreMalformed() throws Exception {
        // A root that is not an object, a numeric productId, a string purchaseState and a
        // productIds that is not an array are each MALFORMED.
        assertEquals(Result.MALFORMED, verify("[]"));
        assertEquals(Result.MALFORMED, verify("{\"productId\":12}"));
        assertEquals(Result.MALFORMED, verify(OK + ",\"purchaseState\":\"0\"}"));
        assertEquals(Result.MALFORMED, verify("{\"productIds\":\"full_version\"}"));
    }

    @Test
    public void theProductAndPackageMustMatch() throws Exception {
        assertEquals(Result.WRONG_PRODUCT, verify("{\"productId\":\"other\",\"packageName\":\"com.milavan.silicium\"}"));
        // A productIds array holding full_version is enough even when productId differs, and its
        // non-string element 1 is passed over.
        assertEquals(Result.VALID, verify("{\"productId\":\"other\",\"productIds\":[1,\"full_version\"],\"packageName\":\"com.milavan.silicium\"}"));
        assertEquals(Result.WRONG_PRODUCT, verify("{\"packageName\":\"com.milavan.silicium\"}"));
        assertEquals(Result.WRONG_PACKAGE, verify("{\"productId\":\"full_version\",\"packageName\":\"com.other\"}"));
        assertEquals(Result.WRONG_PACKAGE, verify("{\"productId\":\"full_version\"}"));
    }

    @Test
    public void onlyStateZeroIsPurchased() throws Exception {
        assertEquals(Result.PENDING, verify(OK + ",\"purchaseState\":4}"));
        assertEquals(Result.NOT_PURCHASED, verify(OK + ",\"purchaseState\":1}"));
    }

    @Test
    public void theParserDecodesEscapesAndKeepsTheFirstOfARepeatedField() throws Exception {
        // Once decoded, the escapes spell productId and full_version, so VALID here needs decoding
        // before comparison.
        assertEquals(Result.VALID, verify("{\"product\\u0049d\":\"full\\u005fversion\",\"packageName\":\"com.milavan.silicium\"}"));
        assertEquals(Result.VALID, verify(OK + ",\"productId\":\"other\",\"purchaseState\":0,\"purchaseState\":1}"));
        // substring(1) drops OK's opening brace, so productId "other" comes first and wins.
        assertEquals(Result.WRONG_PRODUCT, verify("{\"productId\":\"other\"," + OK.substring(1) + "}"));
        // An escape cut short gives MALFORMED rather than an exception.
        assertEquals(Result.MALFORMED, verify("{\"productId\":\"full_version\\u00\"}"));
    }

    @Test
    public void theKeyCheckComesFirst() {
        assertEquals(false, PurchaseVerifier.isUsableKey("PLACEHOLDER_PLAY_LICENSING_PUBLIC_KEY"));
        assertEquals(true, PurchaseVerifier.isUsableKey(PUBLIC));
    }
}
