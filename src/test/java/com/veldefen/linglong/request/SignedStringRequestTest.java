/*
 * Checks the headers that SignedStringRequest adds. Over plain HTTP it adds an auth header of 32
 * lowercase hex digits plus platform and version; over HTTPS it adds a timestamp but no auth. The
 * private sign method is called by reflection with fixed timestamps to show which inputs change
 * the signature.
 */
package com.veldefen.linglong.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignedStringRequestTest {

    /**
     * Builds a POST with a chosen salonId and a fixed token. Both listeners are null because the
     * request is only inspected, never sent.
     */
    private static SignedStringRequest request(String url, String salonId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("salonId", salonId);
        params.put("token", "t1");
        return new SignedStringRequest(Request.Method.POST, url, params, null, null);
    }

    private static String sign(SignedStringRequest request, String timestamp) {
        return ReflectionHelpers.callInstanceMethod(request, "sign",
                ClassParameter.from(String.class, timestamp),
                ClassParameter.from(String.class, "2.8.2"),
                ClassParameter.from(String.class, "android"));
    }

    @Test
    public void plainHttpIsSignedOverUrlParamsAndTheTimestampsLastSixDigits() throws Exception {
        String url = "http://127.0.0.1/linglong/api/salon/detail";
        Map<String, String> headers = request(url, "5").getHeaders();
        assertTrue(headers.get("auth").matches("[0-9a-f]{32}"));
        assertEquals("android", headers.get("platform"));
        assertEquals("2.8.2", headers.get("version"));

        // 1700000123456 and 1800000123456 share the last six digits 123456, so their signatures
        // must match. 1700000123457 differs only in the last digit and must change the signature,
        // as must another salonId or another URL path.
        String signature = sign(request(url, "5"), "1700000123456");
        assertEquals(signature, sign(request(url, "5"), "1800000123456"));
        assertNotEquals(signature, sign(request(url, "5"), "1700000123457"));
        assertNotEquals(signature, sign(request(url, "6"), "1700000123456"));
        assertNotEquals(signature, sign(request("http://127.0.0.1/linglong/api/salon/delete", "5"), "1700000123456"));
    }

    @Test
    public void httpsIsNotSigned() throws Exception {
        Map<String, String> headers = request("https://127.0.0.1/linglong/api/salon/detail", "5").getHeaders();
        assertFalse(headers.containsKey("auth"));
        assertTrue(headers.containsKey("timestamp"));
    }
}
