/*
 * Checks two HttpDNS helpers: the wrong-callback warning is logged only while the SDK's static log
 * switch is on, and a host request hands its config to the API function the caller passes.
 */
package dns;

import static org.junit.Assert.*;

import com.vivo.httpdns.config.Config;
import com.vivo.httpdns.g.a1800;

import dns2.HttpDnsHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsHelpersTest {

    @Test
    public void warnsOnlyWhenLogFlagIsOn() {
        // With the switch off, nothing is logged under the DnsCallback tag.
        a1800.s = false;
        DnsCallbackHelper.warnWrongCallback(null, new String[]{"1.2.3.4"});
        assertTrue(ShadowLog.getLogsForTag("DnsCallback").isEmpty());

        a1800.s = true;
        DnsCallbackHelper.warnWrongCallback(null, new String[]{"1.2.3.4"});
        assertEquals("this is DnsCallback, not Callback", ShadowLog.getLogsForTag("DnsCallback").get(0).msg);
        // Turns the static switch off again so that later tests start with it off.
        a1800.s = false;
    }

    @Test
    public void requestGoesToCallersApi() {
        final List<Config> asked = new ArrayList<>();
        Config config = new Config();
        // The method reference records each config it is given, which shows the helper calls the
        // given API exactly once with the same config.
        HttpDnsHelper.requestIpsByHost(asked::add, config);
        assertEquals(1, asked.size());
        assertSame(config, asked.get(0));
    }
}
