/*
 * Uses the shared browser to check two things. waitByID must wait for an element that wait.html
 * shows later and time out on one that is never shown. alertAuth must answer HTTP Basic
 * authentication from a JDK HttpServer on a loopback port.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

/**
 * Waiting for an element to be shown, and HTTP authentication.
 */
class WaitAndAuthTest extends TestBrowser {
    @Test
    void waitsUntilAnElementIsShown() {
        webdriver.go(page("wait.html"));
        webdriver.setExplicitWaitTimeout(8);
        // The 8 second wait gives the page time to show the element.
        webdriver.waitByID("later", true);
        assertTrue(webdriver.isElementVisibleByID("later"));
        webdriver.setExplicitWaitTimeout(2);
        long started = System.currentTimeMillis();
        assertThrows(RuntimeException.class, () -> webdriver.waitByID("never", true));
        // The failed wait is expected to last at least its full 2 seconds.
        assertTrue(System.currentTimeMillis() - started >= 2000);
        // With false, waiting on an element that does not exist returns without throwing.
        webdriver.waitByCSS("#never", false);
    }

    @Test
    void logsInThroughHttpAuthentication() throws Exception {
        // Port 0 picks a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/secret", exchange -> {
            byte[] body = "<html><body>Secret page</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }).setAuthenticator(new BasicAuthenticator("test") {
            @Override
            public boolean checkCredentials(String user, String password) {
                // The password holds an @ and a space, so alertAuth must pass them through intact.
                return user.equals("ada") && password.equals("p@ss word");
            }
        });
        server.start();
        try {
            webdriver.go("http://127.0.0.1:" + server.getAddress().getPort() + "/secret");
            // Without credentials the page is not shown, and a wrong password keeps it hidden.
            assertFalse(webdriver.appearText("Secret page"));
            webdriver.alertAuth("ada", "wrong");
            assertFalse(webdriver.appearText("Secret page"));
            webdriver.alertAuth("ada", "p@ss word");
            assertTrue(webdriver.appearText("Secret page"));
        } finally {
            server.stop(0);
        }
    }
}
