package com.ol.apisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The encodings the API client and the backend stand-in share. */
@RunWith(RobolectricTestRunner.class)
public class EncodingTest {
    @Test
    public void rotateSwapsTheOuterThirdsAndUndoesItself() {
        assertEquals("HIJDEFGABC", ApiAbstract.rotate("ABCDEFGHIJ"));
        assertEquals("ab", ApiAbstract.rotate("ab"));
        assertEquals("ABCDEFGHIJ", ApiAbstract.rotate(ApiAbstract.rotate("ABCDEFGHIJ")));
    }

    @Test
    public void requestEncodingRoundTripsThroughTheResponseDecoding() throws Exception {
        AESCrypt aes = new AESCrypt("0123456789abcdef", "fedcba9876543210");
        String json = "{\"phone\":\"0912345678\",\"name\":\"測試\"}";

        // As ApiAbstract sends data: Base64, AES, rotate.
        String sent = ApiAbstract.rotate(aes.encrypt(Base64.encode(json.getBytes("UTF-8"))));
        assertNotEquals(json, sent);

        // As ApiPost reads a reply: rotate, AES, Base64.
        assertEquals(json, new String(Base64.decode(aes.decrypt(ApiAbstract.rotate(sent))), "UTF-8"));
    }

    @Test(expected = RuntimeException.class)
    public void aWrongKeyDoesNotDecrypt() {
        String sent = new AESCrypt("0123456789abcdef", "fedcba9876543210").encrypt("secret");
        new AESCrypt("abcdef0123456789", "fedcba9876543210").decrypt(sent);
    }
}
