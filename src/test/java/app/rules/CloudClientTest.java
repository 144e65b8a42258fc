package app.rules;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.AppTest;
import app.core.MainS;
import cloud.CloudServer;

/**
 * The code check and the http/https switch of CloudClient against the cloud stand-in
 * (stubs/cloud), which speaks plain HTTP on a loopback port.
 */
public class CloudClientTest extends AppTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private CloudServer cloud;

    @Before public void startStandIn() throws Exception {
        cloud = new CloudServer(folder.getRoot());
        cloud.start(0);
        CloudClient.useHttps = false;
    }

    @After public void stopStandIn() {
        cloud.stop();
    }

    @Test public void codeCheckIsAnsweredAndAWrongCheckCodeIsRefused() {
        assertEquals("OK", MainS.getInstance().submitRandomCode(cloud.getHost(), false));
        String guid = "90700712345678901";
        String url = CloudClient.buildCodeCheckUrl(cloud.getHost(), guid, "17");
        int end = url.indexOf("?D3=");
        // the check code ends with two characters of the id; one of them is changed
        String wrong = url.substring(0, end - 1) + (url.charAt(end - 1) == '0' ? '1' : '0') + url.substring(end);
        String answer = CloudClient.postRequest(wrong);
        assertTrue(answer, answer.contains("403"));
        assertEquals("OK", CloudClient.postRequest(url));
    }

    @Test public void httpsSwitchChoosesTheSchemeForOneCallOnly() {
        CloudClient.useHttps = true;
        assertEquals("OK", MainS.getInstance().submitRandomCode("HTTPS://" + cloud.getHost(), false));
        assertTrue(CloudClient.useHttps);
        CloudClient.useHttps = false;
        String answer = MainS.getInstance().submitRandomCode(cloud.getHost(), true);
        assertNotEquals("OK", answer);
        assertFalse(CloudClient.useHttps);
        assertEquals(1, cloud.requests().size()); // the TLS handshake never made a request
    }
}
