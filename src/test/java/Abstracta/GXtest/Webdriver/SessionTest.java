/*
 * Each test opens its own Chrome session through Webdriver instead of the shared TestBrowser one,
 * writes report.xml into a temp folder, and parses it with DOM. The first test sets options,
 * timeouts and capabilities before start, then counts the Command elements its calls produce. The
 * second makes a click fail and checks the error step, its screenshot and HTML files, and that the
 * page's console error reaches stdout. The third checks how Debug logging, Off logging and the
 * Always HTML mode change what is printed and saved. System.out is swapped in places and restored
 * in finally.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Chrome session and its XML report, and the evidence and the log.
 */
class SessionTest {
    @TempDir
    Path folder;

    private static Document parse(Path report) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report.toFile());
    }

    @Test
    void startsAChromeSessionAndReportsEveryCommand() throws Exception {
        Path report = folder.resolve("report.xml");
        Webdriver webdriver = new Webdriver();
        webdriver.setBrowser("Chrome");
        webdriver.setArguments(TestBrowser.ARGUMENTS);
        webdriver.addCapability("pageLoadStrategy", "normal");
        // A capability with the pref:: prefix is expected to set a browser preference, here the
        // accepted languages read back from navigator.languages.
        webdriver.addCapability("pref::intl.accept_languages", "es-UY,es");
        webdriver.setXmlReporterFilePath(report.toString());
        webdriver.setImplicitWaitTimeout(1);
        webdriver.setPageLoadTimeout(30);
        webdriver.setExplicitWaitTimeout(3);
        webdriver.addCapability("loggingPrefs", "browser=ALL");
        webdriver.start();
        webdriver.verify(true);
        webdriver.go(TestBrowser.page("form.html"));
        assertEquals("Form", webdriver.getTitle());
        assertEquals("es-UY,es", webdriver.scriptEval("return navigator.languages.join(',')"));
        long started = System.currentTimeMillis();
        // With the explicit wait of 3, waitByID for a missing element fails well inside 8 seconds.
        assertThrows(RuntimeException.class, () -> webdriver.waitByID("never", true));
        assertTrue(System.currentTimeMillis() - started < 8000);
        webdriver.setPageLoadTimeout(1);
        // With a 1 second page-load timeout and readyState stuck at 'loading', end() must still
        // return and write the report.
        webdriver.scriptEval("Object.defineProperty(document, 'readyState', {get: () => 'loading'})");
        webdriver.end();

        Document document = parse(report);
        Element browser = (Element) document.getElementsByTagName("Browser").item(0);
        assertEquals("Chrome", browser.getAttribute("Name"));
        assertFalse(browser.getAttribute("Version").isEmpty());
        NodeList commands = document.getElementsByTagName("Command");
        // There are six commands: verify, go, getTitle, scriptEval, waitByID and scriptEval.
        // Setters, start and end add none, so GetTitle sits at index 2.
        assertEquals(6, commands.getLength());
        assertEquals("Verify", ((Element) commands.item(0)).getAttribute("Name"));
        Element title = (Element) commands.item(2);
        assertEquals("GetTitle", title.getAttribute("Name"));
        // Obtained wraps a string result in single quotes.
        assertEquals("'Form'", title.getAttribute("Obtained"));
        assertEquals("OK", title.getAttribute("Result"));
    }

    @Test
    void aFailingCommandLeavesEvidenceAndAnErrorStep() throws Exception {
        Path report = folder.resolve("report.xml");
        Webdriver webdriver = TestBrowser.start(report);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            // An implicit wait of 0 makes the missing element fail at once.
            webdriver.setImplicitWaitTimeout(0);
            webdriver.go(TestBrowser.page("form.html"));
            webdriver.scriptEval("console.error('logged by the page')");
            // Stdout is captured only from here, yet the console error logged earlier is expected
            // in it, so it is printed when the click fails.
            System.setOut(new PrintStream(log, true));
            assertThrows(RuntimeException.class, () -> webdriver.clickByID("missing"));
        } finally {
            System.setOut(out);
            webdriver.end();
        }
        assertTrue(log.toString().contains("logged by the page"), log.toString());
        NodeList commands = parse(report).getElementsByTagName("Command");
        Element failed = (Element) commands.item(commands.getLength() - 1);
        assertEquals("ClickById(missing)", failed.getAttribute("NameAndParams"));
        assertEquals("ERROR", failed.getAttribute("Result"));
        assertTrue(failed.getAttribute("Info").contains("missing"));
        // Screenshot and Html hold the paths of the evidence files for the failed step, which are
        // deleted once checked.
        Path screenshot = Paths.get(failed.getAttribute("Screenshot"));
        Path html = Paths.get(failed.getAttribute("Html"));
        assertTrue(Files.size(screenshot) > 0);
        assertTrue(Files.readString(html).contains("vCUSTOMERNAME"));
        Files.delete(screenshot);
        Files.delete(html);
        // The first command, go, succeeded, and it has no screenshot.
        assertEquals("", ((Element) commands.item(0)).getAttribute("Screenshot"));
    }

    @Test
    void logLevelAndHtmlModeShapeTheOutput() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream debug = new ByteArrayOutputStream(), off = new ByteArrayOutputStream();
        Path report = folder.resolve("report.xml");
        Webdriver webdriver = TestBrowser.start(report);
        try {
            webdriver.setHtmlMode("Always");
            System.setOut(new PrintStream(debug, true));
            webdriver.setLogLevel("Debug");
            // Moving gxtest_waiter.js out of the working directory makes go log that the file was
            // not found. The finally puts the file back even if go throws, because other tests use
            // it.
            Files.move(Paths.get("gxtest_waiter.js"), folder.resolve("gxtest_waiter.js"));
            try {
                webdriver.go(TestBrowser.page("form.html"));
            } finally {
                Files.move(folder.resolve("gxtest_waiter.js"), Paths.get("gxtest_waiter.js"));
            }
            webdriver.setLogLevel("Off");
            System.setOut(new PrintStream(off, true));
            // At level Off, even this command prints nothing.
            webdriver.getTitle();
        } finally {
            System.setOut(out);
            webdriver.setLogLevel("Info");
            webdriver.silentEnd();
        }
        assertTrue(debug.toString().contains("DEBUG: Waiting page ready start"));
        assertTrue(debug.toString().contains("File 'gxtest_waiter.js' not found"));
        assertEquals("", off.toString());
        NodeList commands = parse(report).getElementsByTagName("Command");
        // With HTML mode Always, every command and not only a failed one saves the page's HTML,
        // and each saved page shows the loaded form.
        for (int i = 0; i < commands.getLength(); i++) {
            Path html = Paths.get(((Element) commands.item(i)).getAttribute("Html"));
            assertTrue(Files.readString(html).contains("<title>Form</title>"));
            Files.delete(html);
        }
    }
}
