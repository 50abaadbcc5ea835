/*
 * Runs a real chromedriver as a separate WebDriver server and checks that Webdriver and
 * DriverHelper can open sessions on it. It also checks how Webdriver fails when no server answers
 * or the URL is not a URL. startServer launches the server from a temp copy and polls its status
 * endpoint until it answers 200. Each test destroys the process in finally, so no server outlives
 * its test. The failure cases capture System.out to read Webdriver's debug log alongside the
 * exception message.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Abstracta.GXtest.Webdriver.Drivers.DriverHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Remote sessions on a WebDriver server, here Debian's chromedriver.
 */
class RemoteTest {
    @TempDir
    Path folder;

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed before returning so the
     * server can bind that number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Debian's chromedriver starts the Chromium binary beside it; a copy beside a link to Debian's
     * chromium wrapper makes it start the wrapper, which adds the flags of /etc/chromium.d.
     */
    private Process startServer(int port) throws Exception {
        Path driver = folder.resolve("chromedriver");
        // toRealPath follows the /usr/bin link to the actual binary, and COPY_ATTRIBUTES keeps its
        // permissions so the copy can still be executed.
        Files.copy(Paths.get("/usr/bin/chromedriver").toRealPath(), driver, StandardCopyOption.COPY_ATTRIBUTES);
        Files.createSymbolicLink(folder.resolve("chromium"), Paths.get("/usr/bin/chromium"));
        // --url-base=/wd/hub puts every endpoint under /wd/hub, matching the status URL polled
        // here and the hub URLs the tests use.
        Process server = new ProcessBuilder(driver.toString(), "--port=" + port, "--url-base=/wd/hub").start();
        // Polls up to 50 times; only a failed connection sleeps 200 ms, so a port that refuses
        // connections gives the server about 10 seconds.
        for (int i = 0; i < 50; i++) {
            try {
                HttpURLConnection status = (HttpURLConnection) new URL("http://localhost:" + port + "/wd/hub/status").openConnection();
                if (status.getResponseCode() == 200)
                    return server;
            } catch (Exception notYet) {
                Thread.sleep(200);
            }
        }
        // The process is destroyed before throwing, since no caller receives it to clean it up.
        server.destroy();
        throw new IllegalStateException("chromedriver did not start");
    }

    @Test
    void runsASessionOnARemoteServer() throws Exception {
        int port = freePort();
        Process server = startServer(port);
        try {
            Webdriver webdriver = new Webdriver();
            webdriver.setRemoteWebDriver("http://localhost:" + port + "/wd/hub");
            webdriver.addCapability("acceptInsecureCerts", "true");
            webdriver.setXmlReporterFilePath(folder.resolve("report.xml").toString());
            webdriver.start();
            webdriver.go(TestBrowser.page("form.html"));
            assertEquals("Form", webdriver.getTitle());
            webdriver.end();
            // The report names the browser "Remote" for a remote session.
            assertTrue(Files.readString(folder.resolve("report.xml")).contains("Name=\"Remote\""));
        } finally {
            server.destroy();
        }
    }

    @Test
    void anUnknownBrowserGoesToTheLocalHub() throws Exception {
        // Port 4444 is fixed because a DriverHelper with an Unknown browser is expected to reach a
        // hub on localhost:4444, served here by chromedriver, hence browser name chrome.
        Process server = startServer(4444);
        try {
            RemoteWebDriver driver = new DriverHelper(Utils.Browser.Unknown,
                    Map.of("pageLoadStrategy", "eager", "unhandledPromptBehaviour", "accept"), null).getDriver();
            assertEquals("chrome", driver.getCapabilities().getBrowserName());
            assertEquals("eager", driver.getCapabilities().getCapability("pageLoadStrategy"));
            // The option is passed under the key "unhandledPromptBehaviour", and the test expects
            // the session to report it under "unhandledPromptBehavior".
            assertEquals("accept", driver.getCapabilities().getCapability("unhandledPromptBehavior"));
            driver.quit();
        } finally {
            server.destroy();
        }
    }

    private static String failedStart(String url, Path folder) {
        Webdriver webdriver = new Webdriver();
        webdriver.setRemoteWebDriver(url);
        webdriver.setXmlReporterFilePath(folder.resolve("report.xml").toString());
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Debug lines go to System.out, so it is swapped for a buffer before the level is raised;
        // the result is the exception message, a newline, then the captured log.
        System.setOut(new PrintStream(log, true));
        webdriver.setLogLevel("Debug");
        try {
            return assertThrows(RuntimeException.class, webdriver::start).getMessage() + "\n" + log;
        } finally {
            // The level and stdout are put back so that later output does not vanish into the
            // buffer.
            webdriver.setLogLevel("Info");
            System.setOut(out);
        }
    }

    @Test
    void failsWhereNoServerListensOrTheUrlIsBad() throws Exception {
        // Selenium reports a refused connection as SessionNotCreatedException, which is not retried.
        String refused = failedStart("http://localhost:" + freePort() + "/wd/hub", folder);
        // A free port with nothing listening gives a refused connection; the message and log are
        // expected to show the failure with no retry.
        assertTrue(refused.startsWith("Could not start a new session"), refused);
        assertTrue(refused.contains("Error: Could not start Remote browser"), refused);
        assertFalse(refused.contains("Retrying"), refused);
        String malformed = failedStart("no-url", folder);
        assertTrue(malformed.startsWith("creating remote URL: no protocol: no-url"), malformed);
        // The number of pieces from split minus one counts the "Retrying" occurrences: "a Retrying
        // b Retrying c" splits into 3 pieces, giving 2.
        assertEquals(2, malformed.split("Retrying").length - 1, malformed);
    }
}
