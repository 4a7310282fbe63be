/*
 * Tests the community client's sign-in rules against the shared stub server. The host is started
 * and signed in once before all tests, and the tests run in a fixed order because each one leaves
 * the sign-in state the next one begins from. The first test sees a sign-in expire and get
 * dropped; the second signs in during an outage and then again after it.
 */
package com.daltador.community;

import com.daltador.TestHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

import java.nio.file.Path;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** CommunityClient's sign-in rules against the stub server; the page's jobs are CommunityPageTest's. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommunityClientTest {

    /**
     * Static so that one game folder, and the sign-in made in it, lasts across both ordered tests.
     */
    @TempDir
    static Path game;
    static StubServer server;

    @BeforeAll
    static void signIn() throws Exception {
        TestHost.start(game);
        server = StubServer.shared();
        awaitSignIn();
        assertEquals(CommunityClient.State.SIGNED_IN, CommunityClient.state());
    }

    /**
     * Waits up to 100 polls of 20 ms, about two seconds, while signing in; it returns either way,
     * so callers assert the state themselves.
     */
    static void awaitSignIn() throws InterruptedException {
        CommunityClient.signIn();
        for (int i = 0; i < 100 && CommunityClient.state() == CommunityClient.State.SIGNING_IN; i++) Thread.sleep(20);
    }

    @Test
    @Order(1)
    void expiredSignInSignsOutAndLaterCallsGoWithoutIt() {
        // Once sign-ins have expired, the next call gets a 401 reply, which ends the signed-in
        // state.
        server.expireSignIns();
        CommunityClient.Refused refused = CommunityClient.refusal(
                assertThrows(CompletionException.class, CommunityClient.like("lk-1", true)::join));
        assertEquals(401, refused.status);
        assertEquals(CommunityClient.State.SIGNED_OUT, CommunityClient.state());
        // After signing out, listing still succeeds, and the first item comes back not liked.
        assertFalse(CommunityClient.list("top", "night", 0, 5).join().items().get(0).liked());
    }

    @Test
    @Order(2)
    void signInFailsWhenTheServerIsDownAndCanBeRetried() throws Exception {
        server.outage("community", 60, 1);
        awaitSignIn();
        assertEquals(CommunityClient.State.FAILED, CommunityClient.state());
        assertEquals("daltador.community.signInFailed", CommunityClient.failureKey());
        // Ends the outage so that the retry can sign in again.
        server.outage("community", 0, 0);
        awaitSignIn();
        assertEquals(CommunityClient.State.SIGNED_IN, CommunityClient.state());
    }
}
