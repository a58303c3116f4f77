/*
 * Drives the IP licence steps through in-memory streams: readers built from text stand in for the
 * server's lines, and a StringWriter records the replies. Static flags and system properties are
 * shared across tests, so restore resets them after each one.
 */
package selvinia.SELVINIAConst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class OUNPPMIPAuthenticationTest
{

    private final StringWriter written = new StringWriter();

    private final BufferedWriter out = new BufferedWriter(written);

    @After
    public void restore()
    {
        System.clearProperty("serial.number");
        System.clearProperty("public.ip.url");
        OUNPPMIPAuthentication.keepalive = true;
        OUNPPMAuthenticationClient.ServerFound = false;
    }

    private static BufferedReader reader(String text)
    {
        return new BufferedReader(new StringReader(text));
    }

    @Test
    public void keepAliveAnswersPingsUntilTheStreamEndsOrTheLicenceIsRefused()
    {
        OUNPPMAuthenticationClient.ServerFound = true;
        // Each "ping" gets a "pong" and "hello" gets nothing; when the stream ends the loop
        // returns, and ServerFound is expected to be cleared.
        OUNPPMIPAuthentication.KeepAlive(reader("ping\nhello\nping\n"), out);
        assertEquals("pong\npong\n", written.toString());
        assertFalse(OUNPPMAuthenticationClient.ServerFound);

        StringWriter deadWritten = new StringWriter();
        // With keepalive false, the first ping is answered "dead" and nothing more is written.
        OUNPPMIPAuthentication.keepalive = false;
        OUNPPMIPAuthentication.KeepAlive(reader("ping\nping\n"), new BufferedWriter(deadWritten));
        assertEquals("dead\n", deadWritten.toString());
    }

    @Test
    public void licenceRequestSendsTheMatchingPatternAndRefusesAnUnsignedCertificate() throws Exception
    {
        File ipFile = File.createTempFile("public-ip", ".txt");
        try
        {
            Files.writeString(ipFile.toPath(), " 203.0.113.7 \n");
            System.setProperty("public.ip.url", ipFile.toURI().toString());

            String patterns = "10\\.0\\.0\\..*\n203\\.0\\.113\\..*";
            assertFalse(OUNPPMIPAuthentication.isValidIPAddress(patterns, reader("true\neyJ9\nAAAA\n"), out));
            assertEquals("203\\.0\\.113\\..*\n" + System.getProperty("user.name") + "\n", written.toString());
            assertFalse(new File(OUNPPMIPAuthentication.offlineCertificateFile).exists());
            assertFalse(new File(OUNPPMIPAuthentication.offlineSignatureFile).exists());

            StringWriter noMatchWritten = new StringWriter();
            // When no pattern matches, the only thing written is "No Connection".
            assertFalse(OUNPPMIPAuthentication.isValidIPAddress("10\\.0\\.0\\..*", reader(""), new BufferedWriter(noMatchWritten)));
            assertEquals("No Connection\n", noMatchWritten.toString());
        } finally
        {
            ipFile.delete();
        }
    }

    @Test
    public void publicIpFallsBackWhenTheServiceCannotBeReached() throws Exception
    {
        // A port that is freed right after binding has no listener, so the request is refused and
        // getIP returns its fallback text.
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        System.setProperty("public.ip.url", "http://localhost:" + port + "/");
        assertEquals("Cannot Execute Properly", OUNPPMIPAuthentication.getIP());
    }

    @Test
    public void unsignedOfflineCertificateIsNeitherStoredNorValid()
    {
        OUNPPMIPAuthentication.storeOfflineCertificate("eyJ9", "AAAA");
        assertFalse(new File(OUNPPMIPAuthentication.offlineCertificateFile).exists());
        assertFalse(new File(OUNPPMIPAuthentication.offlineSignatureFile).exists());
        assertFalse(OUNPPMIPAuthentication.isOfflineCertificateValid());
    }

    @Test
    public void donglePollerIsNeededOnlyForADongleSerialNumber()
    {
        // When serial.number is unset it defaults to -2, the licence-server value; any other
        // number, here 1234, calls for the dongle poller.
        assertFalse(OUNPPMIPAuthentication.needAsyncHardwareDonglePoller());
        System.setProperty("serial.number", "1234");
        assertTrue(OUNPPMIPAuthentication.needAsyncHardwareDonglePoller());
    }
}
