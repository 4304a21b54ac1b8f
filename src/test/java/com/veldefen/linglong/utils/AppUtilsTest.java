/*
 * Pins AppUtils.md5 to lowercase hex MD5 using the known digests of "abc" and the empty string. It
 * also checks that buildUrl appends a path to a base and returns the base alone for a null path.
 */
package com.veldefen.linglong.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void passwordHashIsLowercaseHexMd5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtils.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", AppUtils.md5(""));
    }

    @Test
    public void urlsAreJoinedOntoTheBase() {
        assertEquals("http://h/linglong/api/user/login", AppUtils.buildUrl("http://h/linglong/api/", "user/login"));
        assertEquals("http://h/get_server", AppUtils.buildUrl("http://h/get_server", null));
    }
}
