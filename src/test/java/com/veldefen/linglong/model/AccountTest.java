/*
 * Checks that Account keeps a signed-in account beyond its in-memory cache. It also checks that an
 * account counts as valid only when it has both a user id and a token.
 */
package com.veldefen.linglong.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signedInAccountIsKeptAcrossRestarts() {
        // Clears the static cache so setAccount starts with no cached account.
        ReflectionHelpers.setStaticField(Account.class, "sAccount", null);
        Account account = new Account();
        account.setUserid(42);
        account.setToken("tok");
        Account.setAccount(account);
        // Dropping the cached instance again makes hasValidAccount and getAccount read from
        // storage, which proves that setAccount wrote the id and token there.
        ReflectionHelpers.setStaticField(Account.class, "sAccount", null); // a new process reads the prefs
        assertTrue(Account.hasValidAccount());
        assertEquals(42, Account.getAccount().getUserid());
        assertEquals("tok", Account.getAccount().getToken());
    }

    @Test
    public void anAccountNeedsBothUserAndToken() {
        Account noToken = new Account();
        noToken.setUserid(7);
        assertFalse(Account.isValidAccount(noToken));
        Account noUser = new Account();
        noUser.setToken("tok");
        assertFalse(Account.isValidAccount(noUser));
    }
}
