/*
 * Exercises the app's StormApiBase singleton against the local test server that AppTest starts,
 * checking the thread and order of result delivery, session token use, failure spreading through
 * the call queue, retry timing, purchases and change uploads. A Recorder collects results and the
 * order of its delegate callbacks. What the server received is read back from server.requests, one
 * map of request fields such as method, st and p per request.
 */
package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.belratix.AppTest;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.model.UserInfo;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The server API through the StormApi that the app registers, against the stand-in. */
public class StormApiTest extends AppTest {

    /** Records each result and the order in which the listeners heard it. */
    static class Recorder implements StormApiRequestDelegate, StormApiDelegate {
        final List<StormHashMap> results = new ArrayList<StormHashMap>();
        final List<String> order = new ArrayList<String>();
        boolean onMainThread = true;

        public void apiCalledWithResult(StormHashMap callResult) {
            // The &= keeps the flag false once any result has arrived off the main thread.
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            // The result is copied into a new map, so the recorded entry shares no state with the
            // map that was delivered.
            results.add(new StormHashMap() {{ putAll(callResult); }});
            order.add("call");
        }

        public void willReceiveResult(StormHashMap callResult) {
            order.add("will");
        }

        public void didReceiveResult(StormHashMap callResult) {
            order.add("did");
        }
    }

    private static StormApiBase api() {
        return StormApiBase.instance();
    }

    private static String lastMethod() {
        // The newest request the server received; it throws if the list is empty.
        return server.requests.get(server.requests.size() - 1).get("method");
    }

    @Test
    public void asyncCallDeliversOnTheMainThreadAfterGameDataIsMerged() {
        launch();
        UserInfo before = GameContext.instance().userInfo;
        // Clearing completedQuests makes the check in the callback meaningful: only a rebuild from
        // the merged login data can bring the count back to one.
        quests().completedQuests.clear();
        Recorder recorder = new Recorder();
        // As the API delegate the recorder also gets willReceiveResult and didReceiveResult, so
        // its order list interleaves them with the call result.
        api().delegate = recorder;
        final boolean[] mergedFirst = new boolean[1];
        api().asyncCallMethod("login", null, callResult -> {
            recorder.apiCalledWithResult(callResult);
            // merged into GameContext and handed on to QuestManager, which rebuilt its quests
            mergedFirst[0] = GameContext.instance().userInfo != before && quests().completedQuests.size() == 1;
        });
        waitFor(() -> recorder.results.size() == 1);
        // Reset so that later calls do not write into this test's recorder.
        api().delegate = null;
        assertTrue(recorder.onMainThread);
        assertTrue(mergedFirst[0]);
        // The API delegate hears "will" before the request delegate's result and "did" after it.
        assertEquals(List.of("will", "call", "did"), recorder.order);
        assertTrue(recorder.results.get(0).getBoolean("success"));
    }

    @Test
    public void syncCallReturnsAfterTheExchange() {
        launch();
        Recorder recorder = new Recorder();
        // The server already holds the request when syncCallMethod returns, while the result
        // itself is still awaited on the main looper below.
        api().syncCallMethod("getAds", null, recorder);
        assertEquals("getAds", lastMethod());
        waitFor(() -> recorder.results.size() == 1);
        assertTrue(recorder.results.get(0).getBoolean("success"));
    }

    @Test
    public void loginGoesWithoutATokenAndItsTokenSignsLaterCalls() throws Exception {
        launch();
        // Index 0 is the launch's login because startServer cleared the list before launch().
        Map<String, String> login = server.requests.get(0);
        assertEquals("login", login.get("method"));
        // The login carries no session token yet; the token only exists once its response arrives.
        assertEquals("", login.get("st"));
        assertEquals("com.misavik.dragon", login.get("ctx"));
        // Only the length of sh, 64 characters, is checked, not its content.
        assertEquals(64, login.get("sh").length());
        JSONObject cached = api().cachedJsonResponse;
        String token = cached.getJSONObject("gameData").getJSONObject("session").getString("token");
        assertEquals(token, GameContext.instance().session.getString("token"));

        Recorder recorder = new Recorder();
        api().getAds(recorder);
        waitFor(() -> recorder.results.size() == 1);
        // The token from the cached login response becomes the st field of the next call.
        assertEquals(token, server.requests.get(server.requests.size() - 1).get("st"));
        assertTrue(recorder.results.get(0).getBoolean("success"));
        assertNotNull(recorder.results.get(0).getArray("ads"));
    }

    @Test
    public void aFailedBlockingCallFailsEveryCallQueuedBehindIt() {
        launch();
        Recorder failed = new Recorder();
        Recorder queued = new Recorder();
        Thread waiting = new Thread(() -> api().syncCallMethod("getAds", null, null));
        waiting.setDaemon(true);
        // The lock holds back the first exchange until the sync call's thread is parked, so the
        // three async calls and the sync one all sit in the queue together.
        synchronized (server.requests) { // holds the server until all four are queued
            api().asyncCallMethod("noSuchMethod", null, failed);
            api().getAds(queued);
            api().setDeviceToken("device-1", queued);
            waiting.start();
            // WAITING shows that the sync call has blocked behind the queued calls.
            waitFor(() -> waiting.getState() == Thread.State.WAITING);
        }
        // Waits for one result for the failing call, one for each of the two queued async calls,
        // and the end of the sync thread.
        waitFor(() -> failed.results.size() == 1 && queued.results.size() == 2 && !waiting.isAlive());
        // An unknown method comes back as requestErrorCode 404.
        assertEquals(404, failed.results.get(0).getInt("requestErrorCode"));
        for (StormHashMap result : queued.results) {
            // Each queued call fails with a one-entry result holding success false, and none
            // reaches the server: the newest request is still the failing one.
            assertEquals(1, result.size());
            assertFalse(result.getBoolean("success"));
        }
        assertEquals("noSuchMethod", lastMethod());
    }

    @Test
    public void callSucceededRulesAndAStaleSession() {
        StormHashMap callResult = new StormHashMap();
        // An empty result passes; of the cases tried, the server code sessionTimeOut fails while
        // "other" passes, and the requestErrorCode tried fails even with a passing server code.
        assertTrue(StormApiBase.callSucceeded(callResult));
        callResult.put("serverErrorCode", "sessionTimeOut");
        assertFalse(StormApiBase.callSucceeded(callResult));
        callResult.put("serverErrorCode", "other");
        assertTrue(StormApiBase.callSucceeded(callResult));
        callResult.put("requestErrorCode", 3);
        assertFalse(StormApiBase.callSucceeded(callResult));

        launch();
        // With the token overwritten, the server answers the next call with sessionTimeOut.
        GameContext.instance().session.put("token", "stale");
        Recorder recorder = new Recorder();
        api().getAds(recorder);
        waitFor(() -> recorder.results.size() == 1);
        assertEquals("sessionTimeOut", recorder.results.get(0).getString("serverErrorCode"));
        assertFalse(StormApiBase.callSucceeded(recorder.results.get(0)));
    }

    @Test
    public void transportErrorsAreRetriedThenReportedAsFailure() throws Exception {
        launch();
        AtomicInteger attempts = new AtomicInteger();
        // Port 0 lets the system pick a free port; the thread accepts and at once closes each
        // connection, so every attempt fails in transport and is counted.
        try (ServerSocket dead = new ServerSocket(0)) {
            Thread closer = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = dead.accept();
                        attempts.incrementAndGet();
                        socket.close();
                    }
                } catch (Exception e) {
                    // closed at the end of the test
                }
            });
            closer.start();
            String url = System.getProperty("storm.api.url");
            // The address is swapped only for this call and restored in finally, so later tests
            // reach the test server again.
            System.setProperty("storm.api.url", "http://127.0.0.1:" + dead.getLocalPort() + "/api.php");
            Recorder recorder = new Recorder();
            long started = System.currentTimeMillis();
            try {
                api().getAds(recorder);
                waitFor(() -> recorder.results.size() == 1);
            } finally {
                System.setProperty("storm.api.url", url);
            }
            // three attempts, with waits of one and two seconds between them
            assertTrue(System.currentTimeMillis() - started >= 3000);
            assertTrue(attempts.get() >= 3);
            assertFalse(recorder.results.get(0).getBoolean("success"));
        }
    }

    @Test
    public void purchasesComeBackUnpaid() {
        launch();
        Recorder recorder = new Recorder();
        // The id -1 goes out in the p parameters and is read back below as the text "-1" from
        // request 1, the first one after the login.
        api().processAndroidMarketTransactions(-1, "{\"orderId\":\"1\"}", "signature", recorder);
        waitFor(() -> recorder.results.size() == 1);
        api().processAmazonMarketTransaction("user", "token", "gems_100", recorder);
        waitFor(() -> recorder.results.size() == 2);
        assertEquals("processAmazonMarketTransaction", lastMethod());
        assertEquals("-1", new JSONObjectReader(server.requests.get(1).get("p")).get("id"));
        // With server.paid reset to false in startServer, both purchase results fail.
        assertFalse(recorder.results.get(0).getBoolean("success"));
        assertFalse(recorder.results.get(1).getBoolean("success"));
    }

    @Test
    public void deviceTokenAndAppliedChanges() throws Exception {
        launch();
        Recorder recorder = new Recorder();
        // An empty or a null token sends nothing: after three calls the server holds only the
        // login and one setDeviceToken request.
        api().setDeviceToken("", recorder);
        api().setDeviceToken(null, recorder);
        api().setDeviceToken("device-1", recorder);
        waitFor(() -> recorder.results.size() == 1);
        assertEquals(2, server.requests.size());
        assertEquals("device-1", new JSONObjectReader(server.requests.get(1).get("p")).get("deviceToken"));

        // the auto-start quest was started at login
        int recorded = GameContext.instance().changeEvents.size();
        // changeEvents holds local changes not yet sent; the auto-start of quest 3 at login put at
        // least one there.
        assertTrue(recorded > 0);
        api().applyChanges(recorder);
        waitFor(() -> recorder.results.size() == 2);
        assertEquals("applyChanges", lastMethod());
        JSONObject sent = new JSONObject(server.requests.get(2).get("p"));
        // applyChanges sends every recorded event, with StartQuest first, and empties the list
        // afterwards.
        assertEquals(recorded, sent.getJSONArray("changes").length());
        JSONObject start = sent.getJSONArray("changes").getJSONObject(0);
        assertEquals("StartQuest", start.getString("type"));
        assertEquals(3, start.getInt("questId"));
        assertTrue(GameContext.instance().changeEvents.isEmpty());
    }

    /** Reads a field of a request's JSON parameters. */
    static class JSONObjectReader {
        private final JSONObject json;

        JSONObjectReader(String text) {
            try {
                json = new JSONObject(text);
            } catch (Exception e) {
                // A malformed p fails the test as an assertion instead of a checked exception.
                throw new AssertionError(e);
            }
        }

        String get(String key) {
            // optString turns a number into its text, so an id of -1 reads back as "-1"; an absent
            // key gives an empty string.
            return json.optString(key);
        }
    }
}
