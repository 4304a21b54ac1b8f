/*
 * Checks how Request turns server replies into its data: a success flag, an error code and a
 * description, -1 for an unreadable body or a failed call, and a signed-out reply that clears the
 * Account. Each test registers a handler for an ApiType path on the server and sends through
 * send(). It then waits on the size of the shared answered list before reading the Request
 * objects.
 */
package com.veldefen.linglong.api.protocal;

import static com.veldefen.linglong.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    /**
     * Gets one entry for each request whose callback ran, so tests wait on its size instead of on
     * any order of arrival.
     */
    private final List<Request> answered = new ArrayList<>();

    /**
     * Sends a request with a single "value" parameter; its callback appends the request to
     * answered once waitFor has run the reply on the main looper.
     */
    private Request send(ApiType api, String value) {
        Request request = new Request();
        request.setApi(api);
        RequestParams params = new RequestParams();
        params.put("value", value);
        request.setParams(params);
        request.executeNetworkApi(answered::add);
        return request;
    }

    @Test
    public void repliesAreParsedIntoSuccessOrTheServersError() throws Exception {
        // The handler answers ok only when value is "1", so the two sends below take opposite
        // branches, and "9" gets fail(-3, "bad value").
        TestSupport.server().api(ApiType.SET_PUSH_CONFIG.getPath(), p -> "1".equals(p.get("value"))
                ? StandInServer.ok(null) : StandInServer.fail(-3, "bad value"));
        Request good = send(ApiType.SET_PUSH_CONFIG, "1");
        waitFor(() -> answered.size() == 1);
        assertTrue(good.isSuccess());
        Request bad = send(ApiType.SET_PUSH_CONFIG, "9");
        waitFor(() -> answered.size() == 2);
        assertFalse(bad.isSuccess());
        assertEquals(-3, bad.getData().getErrorCode());
        assertEquals("bad value", bad.getData().getDescription());
    }

    @Test
    public void unreadableRepliesAndNetworkErrorsStillCarryData() throws Exception {
        TestSupport.server().api(ApiType.GET_JS.getPath(), p -> "<html>");
        Request unreadable = send(ApiType.GET_JS, "");
        // Both requests are in flight together, so the wait is for two callbacks in either order.
        Request unanswered = send(ApiType.RESET_PSD, ""); // no such endpoint: 404
        waitFor(() -> answered.size() == 2);
        assertEquals(-1, unreadable.getData().getErrorCode());
        assertEquals(-1, unanswered.getData().getErrorCode());
        assertFalse(unanswered.isSuccess());
    }

    @Test
    public void signedOutReplyResetsTheAccountAndReportsTheError() throws Exception {
        // Clears the static account first, in the same order TestSupport.signIn uses, before
        // installing an account with a token.
        ReflectionHelpers.setStaticField(Account.class, "sAccount", null);
        Account account = new Account();
        account.setUserid(3);
        account.setToken("old");
        Account.setAccount(account);
        TestSupport.server().api(ApiType.SEND_VOICE_CODE.getPath(), p -> StandInServer.fail(-10002, "token"));
        send(ApiType.SEND_VOICE_CODE, "");
        waitFor(() -> answered.size() == 1);
        // The account is no longer valid after the -10002 reply, and the callback still receives
        // that reply's error code.
        assertFalse(Account.hasValidAccount());
        assertEquals(-10002, answered.get(0).getData().getErrorCode());
    }
}
