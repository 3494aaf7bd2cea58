/*
 * Tests NetChannelReader against a local AttributionServer that maps one package name to a
 * channel. The server URL and device ids travel as system properties, and stopServer clears all of
 * them. Answers land in a blocking queue through the callback and are polled with a 10-second
 * limit, while server.lastRequest records the fields of the last request.
 */
package apk;

import static org.junit.Assert.*;

import android.content.Context;

import com.vivo.joint.AttributionServer;
import com.vivo.unionsdk.open.ChannelInfoCallback;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetChannelReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
    /**
     * Each answer is added to the queue, which holds at most 4.
     */
    private final ChannelInfoCallback callback = results::add;
    private AttributionServer server;

    @Before
    public void startServer() throws Exception {
        server = new AttributionServer(Collections.singletonMap("com.seven.zdb.vivo", "vivo_07"));
        System.setProperty("vivo.unionsdk.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        for (String key : new String[]{"vivo.unionsdk.url", "vivo.vaid", "vivo.oaid", "vivo.openId"}) {
            System.clearProperty(key);
        }
    }

    @Test
    public void emptyPackageAnswersEmptyAtOnce() {
        NetChannelReader.requestChannelInfo(null, "", callback);
        // poll has no timeout here: the empty answer is already queued when the call returns, and
        // no request reached the server.
        assertEquals("", results.poll());
        assertNull(server.lastRequest);
    }

    @Test
    public void asksServerWithDeviceIdsWhenReady() throws Exception {
        System.setProperty("vivo.vaid", "va1");
        System.setProperty("vivo.oaid", "oa1");
        System.setProperty("vivo.openId", "op1");
        // The ids set above are sent as request fields alongside the package name, and the mapped
        // channel comes back.
        NetChannelReader.requestChannelInfoWhenIdsReady(context, "com.seven.zdb.vivo", callback);
        assertEquals("vivo_07", results.poll(10, TimeUnit.SECONDS));
        assertEquals("com.seven.zdb.vivo", server.lastRequest.get("packageName"));
        assertEquals("va1", server.lastRequest.get("vaid"));
        assertEquals("oa1", server.lastRequest.get("oaid"));
        assertEquals("op1", server.lastRequest.get("openId"));
    }

    @Test
    public void unknownPackageOrFailedRequestAnswersEmpty() throws Exception {
        NetChannelReader.requestChannelInfo(context, "com.other.game", callback);
        assertEquals("", results.poll(10, TimeUnit.SECONDS));
        // With no id properties set, the vaid and openId fields are left out, and an unmapped
        // package answers with an empty string.
        assertFalse(server.lastRequest.containsKey("vaid"));
        assertFalse(server.lastRequest.containsKey("openId"));

        server.stop();
        // With the server stopped, the failed request still answers with an empty string.
        NetChannelReader.requestChannelInfo(context, "com.seven.zdb.vivo", callback);
        assertEquals("", results.poll(10, TimeUnit.SECONDS));
    }
}
