/*
 * Drives the one Chromium session that TestBrowser opens for this class through window sizing,
 * navigation and history, JavaScript dialogs, popup windows and nested frames, script evaluation,
 * verifications and pauses. The tests share that browser and its report, so the tests that read a
 * page load it first rather than rely on where another test left the browser. The last test reads
 * the shared report.xml while the session is still open. setModes runs after the inherited
 * startBrowser, because JUnit runs a superclass's @BeforeAll methods before the subclass's.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The window, navigation, dialogs, windows and frames, scripts, verifications and pauses.
 */
class PageTest extends TestBrowser {
    @BeforeAll
    void setModes() {
        webdriver.setScreenshotMode("Never");
        webdriver.setHtmlMode("Never");
        // page("") gives the pages folder's file URI, which ends in a slash when the folder
        // exists, so relative names such as nav.html passed to go resolve inside that folder.
        webdriver.setBaseURL(page(""));
    }

    @Test
    void sizesTheWindow() {
        webdriver.setWindowSize(800, 600);
        // The size set is the outer window size, and the script's number comes back as a string:
        // 800 and 600 read as "800x600".
        assertEquals("800x600", webdriver.scriptEval("return window.outerWidth + 'x' + window.outerHeight"));
        webdriver.maximize();
    }

    @Test
    void navigatesAndReadsThePage() {
        webdriver.go("nav.html");
        assertEquals("First", webdriver.getTitle());
        assertTrue(webdriver.appearText("Welcome to the first page"));
        assertFalse(webdriver.appearText("second page"));
        // A full file URI works here as well as the relative name used above.
        webdriver.go(page("nav2.html"));
        assertTrue(webdriver.getSource().contains("This is the second page"));
        webdriver.goBack();
        assertEquals("First", webdriver.getTitle());
        webdriver.goForward();
        assertEquals("Second", webdriver.getTitle());
        // The script changes the title only in the live document; after refresh it is "Second"
        // again, which shows that the page was really reloaded.
        webdriver.scriptEval("document.title = 'Changed'");
        webdriver.refresh();
        assertEquals("Second", webdriver.getTitle());
    }

    @Test
    void answersDialogs() {
        webdriver.go("nav.html");
        webdriver.clickByID("alert");
        assertEquals("Hello alert", webdriver.getAlertText());
        webdriver.alertAccept();
        // nav.html writes each dialog's outcome into #answer: a dismissed confirm gives "false",
        // and an accepted prompt gives the typed text.
        webdriver.clickByID("confirm");
        webdriver.alertDismiss();
        assertEquals("false", webdriver.getTextByID("answer"));
        webdriver.clickByID("prompt");
        webdriver.alertSendKeys("Ada");
        webdriver.alertAccept();
        assertEquals("Ada", webdriver.getTextByID("answer"));
    }

    @Test
    void switchesWindowsAndFrames() {
        webdriver.go("nav.html");
        webdriver.clickByID("popup");
        // Windows can be picked by index, and the test also expects names: win_ser_local for the
        // starting window and win_ser_N for the Nth popup opened, so "1" and win_ser_1 reach the
        // same popup.
        webdriver.switchWindow("1");
        assertEquals("Second", webdriver.getTitle());
        webdriver.switchWindow("win_ser_local");
        assertEquals("First", webdriver.getTitle());
        webdriver.switchWindow("win_ser_1");
        assertEquals("Second", webdriver.getTitle());
        webdriver.switchWindow("win_ser_local");
        webdriver.clickByID("popup");
        webdriver.switchWindow("win_ser_2");
        webdriver.scriptEval("window.mark = 'two'");
        // After win_ser_1 is closed, the next popup is expected as win_ser_3 while win_ser_2 keeps
        // its name, so names are neither reused nor shifted.
        webdriver.closeWindow("win_ser_1");
        webdriver.switchWindow("win_ser_local");
        assertEquals("First", webdriver.getTitle());
        webdriver.clickByID("popup");
        // Switching to win_ser_2 twice must land on the same window each time, since the mark set
        // on it earlier is still there.
        for (int i = 0; i < 2; i++) {
            webdriver.switchWindow("win_ser_2");
            assertEquals("two", webdriver.scriptEval("return window.mark"));
        }
        webdriver.closeWindow("win_ser_2");
        webdriver.closeWindow("win_ser_3");
        webdriver.switchWindow("win_ser_local");

        // Frame targets are a name, index=N within the current frame, relative=parent for one
        // level up, and relative=top for the main document.
        webdriver.switchFrame("outer");
        assertEquals("outer frame", webdriver.getTextByID("where"));
        webdriver.switchFrame("index=0");
        assertEquals("inner frame", webdriver.getTextByID("where"));
        webdriver.switchFrame("relative=parent");
        assertEquals("outer frame", webdriver.getTextByID("where"));
        webdriver.switchFrame("relative=top");
        assertEquals("First", webdriver.getTitle());
        assertTrue(webdriver.isElementPresentByID("outer"));
    }

    @Test
    void runsScriptsVerifiesAndPauses() throws Exception {
        assertEquals("3", webdriver.scriptEval("return 1 + 2"));
        // A script without a return value gives an empty string.
        assertEquals("", webdriver.scriptEval("window.done = true"));
        webdriver.verify(true);
        // With false as the second argument, a failed verify only records an error and execution
        // goes on.
        webdriver.verify(false, false, "goes on");
        webdriver.setVerifyStopsExecution(true);
        assertThrows(RuntimeException.class, () -> webdriver.verify(false));
        webdriver.setVerifyStopsExecution(false);
        // With the setting off, the one-argument verify(false) no longer throws.
        webdriver.verify(false);
        // The three-argument form with true throws even while verify-stops-execution is off.
        RuntimeException stopped = assertThrows(RuntimeException.class, () -> webdriver.verify(false, true, "total is 10"));
        assertEquals("Verify(total is 10) failed. Test execution stopped.", stopped.getMessage());
        long started = System.currentTimeMillis();
        webdriver.pauseFor(1.5);
        assertTrue(System.currentTimeMillis() - started >= 1500);

        // folder is TestBrowser's static temp folder, where the shared session writes its report.
        String report = Files.readString(folder.resolve("report.xml"));
        assertTrue(report.contains("NameAndParams=\"Verify\" Obtained=\"\" Result=\"OK\""), report);
        assertTrue(report.contains("NameAndParams=\"Verify(goes on)\" Obtained=\"\" Result=\"ERROR\""), report);
        assertTrue(report.contains("NameAndParams=\"Verify(total is 10)\" Obtained=\"\" Result=\"ERROR\""), report);
        // The 1.5 second pause is expected to appear in the report as PauseFor(2).
        assertTrue(report.contains("NameAndParams=\"PauseFor(2)\""), report);
    }
}
