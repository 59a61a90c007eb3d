/*
 * Each test starts the activity on the host's level, gives the Wi-Fi the loopback address and
 * opens a Page on the bridge; Renderers made through renderer() are closed after each test. call
 * sends one action and waits for its reply, so a wait of 0 sees only what the bridge returns with
 * the call itself. The checks compare whole reply texts, including the list entries built by
 * listed.
 */
package com.dalratix.avsetupguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.Renderer;

/** The plugin's jobs as the page reaches them through Cordova's bridge, with stand-in renderers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private final List<Renderer> renderers = new ArrayList<>();
    private MainActivity activity;
    private AppLauncher.Page page;

    @Before
    public void startApp() throws Exception {
        activity = AppLauncher.start(0);
        AppLauncher.setWifi(activity, "127.0.0.1");
        page = new AppLauncher.Page(activity);
    }

    @After
    public void stopRenderers() {
        renderers.forEach(Renderer::close);
    }

    private Renderer renderer(String address) throws Exception {
        // Port 0 lets the renderer take a free HTTP port, which is read back from its port field.
        Renderer renderer = new Renderer(address, 0);
        renderers.add(renderer);
        return renderer;
    }

    private static String listed(int n, String address, Renderer renderer) {
        // Expected text of one list entry, numbered n from 0 in the order the renderers were
        // found, with the LOCATION the renderer sends; entries for several renderers are joined.
        return "*---No." + n + "\r\nIP Address:" + address + "\r\nLOCATION: http://" + address + ":"
            + renderer.port + "/desc.xml\r\n*-----*---@@@---\r\n";
    }

    private String call(String action, String args, long wait) throws Exception {
        return page.await(page.exec(action, args), wait);
    }

    @Test
    public void searchListsTheRenderer() throws Exception {
        Renderer renderer = renderer("127.0.0.1");
        // The search replies only after its full 1 s, so the 5 s wait leaves room.
        assertEquals("OK " + listed(0, "127.0.0.1", renderer), call("ssdp", "[\"1000\"]", 5000));
    }

    @Test
    public void twoRenderersAnsweringSeveralTimesAreListedOnceEach() throws Exception {
        Renderer first = renderer("127.0.0.1");
        Renderer second = renderer("127.0.0.2");
        // Three M-SEARCHes go out within 1.5 s, and each renderer answers each.
        String reply = call("ssdp", "[\"1500\"]", 5000);
        // The order of answers is not fixed, so either numbering is accepted, but each address
        // must appear exactly once.
        assertTrue(reply, reply.equals("OK " + listed(0, "127.0.0.1", first) + listed(1, "127.0.0.2", second))
            || reply.equals("OK " + listed(0, "127.0.0.2", second) + listed(1, "127.0.0.1", first)));
    }

    @Test
    public void cancelledSearchNeverReplies() throws Exception {
        renderer("127.0.0.1");
        String search = page.exec("ssdp", "[\"500\"]");
        // The cancel replies with the call, so a wait of 0 is enough; the cancelled search must
        // then stay silent well past its 500 ms.
        assertEquals("OK SSDP Cancel", call("ssdp_cancel", "[]", 0));
        assertNull(page.await(search, 1500));
    }

    @Test
    public void secondSearchWhileOnePendsGetsNoReply() throws Exception {
        // No renderer: the first search replies empty.
        String first = page.exec("ssdp", "[\"500\"]");
        // The second search gets no reply at all, not an error.
        String second = page.exec("ssdp", "[\"500\"]");
        assertEquals("OK ", page.await(first, 5000));
        assertNull(page.await(second, 500));
    }

    @Test
    public void searchErrorsLeaveTheNextSearchFree() throws Exception {
        Renderer renderer = renderer("127.0.0.1");
        // A time of 0 is refused, and "x" fails to parse with NumberFormatException's own message;
        // each error comes back with the call itself.
        assertEquals("ERROR ERROR:SSDP:Time", call("ssdp", "[\"0\"]", 0));
        assertEquals("ERROR For input string: \"x\"", call("ssdp", "[\"x\"]", 0));
        AppLauncher.setWifi(activity, null);
        assertEquals("ERROR ERROR:SSDP:Network_Interface", call("ssdp", "[\"500\"]", 0));
        AppLauncher.setWifi(activity, "127.0.0.1");
        // After three failed searches a fourth still succeeds, so a failed search leaves nothing
        // pending.
        assertEquals("OK " + listed(0, "127.0.0.1", renderer), call("ssdp", "[\"500\"]", 5000));
    }

    @Test
    public void yncPostsTheMessageAndRepliesTheBody() throws Exception {
        Renderer renderer = renderer("127.0.0.1");
        String url = "http://127.0.0.1:" + renderer.port + "/ctrl";
        // The é checks that the body survives the round trip as UTF-8.
        assertEquals("OK <Reply RC=\"0\"><msg>é</msg></Reply>",
            call("ync", "[\"" + url + "\",\"agent\",\"<msg>é</msg>\"]", 10000));
    }

    @Test
    public void yncErrorsFreeTheSlot() throws Exception {
        Renderer renderer = renderer("127.0.0.1");
        assertEquals("ERROR ERROR:YNC:HTTP_404",
            call("ync", "[\"http://127.0.0.1:" + renderer.port + "/other\",\"agent\",\"<msg/>\"]", 10000));
        // The port is bound and released at once, so nothing listens there and the connection
        // fails; the plugin reports that failure with the Connection TimeOut text.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("ERROR ERROR:YNC:Connection TimeOut",
            call("ync", "[\"http://127.0.0.1:" + closedPort + "/ctrl\",\"agent\",\"<msg/>\"]", 10000));
    }

    @Test
    public void cancelledYncResultIsDropped() throws Exception {
        Renderer renderer = renderer("127.0.0.1");
        PausedExecutorService requests = new PausedExecutorService();
        // Holding the request tasks lets the cancel and the next request both happen before any
        // request runs.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        String url = "http://127.0.0.1:" + renderer.port + "/ctrl";
        String request = page.exec("ync", "[\"" + url + "\",\"agent\",\"<a/>\"]");
        assertEquals("OK YNC Cancel", call("ync_cancel", "[]", 0));
        // The next request, sent before the cancelled one's turn, gets its own reply.
        String next = page.exec("ync", "[\"" + url + "\",\"agent\",\"<b/>\"]");
        // runAll runs both held requests in order, but only the second one's result reaches the
        // page.
        requests.runAll();
        assertEquals("OK <Reply RC=\"0\"><b/></Reply>", page.await(next, 10000));
        // The cancelled request's result is dropped, so 300 ms of polling finds nothing.
        assertNull(page.await(request, 300));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertEquals("ERROR Invalid action", call("bogus", "[]", 0));
    }
}
