/*
 * Round-trips text that mixes Chinese, an emoji and ASCII through DesCipher, passing the key
 * through encodeKey and then decodeKey, so that a key stored as text must still decrypt.
 */
package com.veldefen.linglong.crypto;

import static org.junit.Assert.assertEquals;

import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesCipherTest {

    @Test
    public void textComesBackWholeWithAKeyPassedAsText() {
        DesCipher cipher = new DesCipher();
        SecretKey key = cipher.generateKey();
        String sent = cipher.encryptString(key, "你好，世界 😀 ok");
        assertEquals("你好，世界 😀 ok", cipher.decryptString(cipher.decodeKey(cipher.encodeKey(key)), sent));
    }
}
