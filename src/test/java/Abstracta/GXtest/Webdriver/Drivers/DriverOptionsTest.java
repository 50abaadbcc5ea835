/*
 * Builds DriverHelper objects from maps of string capabilities, with null as the third argument,
 * and inspects the MutableCapabilities they produce without starting a browser. Tests read those
 * options both directly and through asMap, where vendor blocks appear as nested maps. The
 * assertions pin down how DriverHelper converts strings: into enums, booleans and numbers, into
 * vendor-prefixed keys, into Firefox profile preferences and IE options, and which keys it drops.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Abstracta.GXtest.Webdriver.Utils.Browser;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.PageLoadStrategy;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.logging.LoggingPreferences;

/**
 * The options that DriverHelper builds for each browser, checked without a browser.
 */
class DriverOptionsTest {

    /**
     * Arguments are read as key, value pairs, so their count must be even; LinkedHashMap keeps
     * them in the order written, which matters where one test lists two spellings of the same
     * setting.
     */
    private static DriverHelper helper(Browser browser, String... keysAndValues) {
        Map<String, String> capabilities = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            capabilities.put(keysAndValues[i], keysAndValues[i + 1]);
        return new DriverHelper(browser, capabilities, null);
    }

    private static Map<String, Object> options(DriverHelper helper) {
        return helper.driverOptions.Options.asMap();
    }

    @Test
    void appliesSharedCapabilitiesToEveryBrowser() {
        // The same capabilities go to all four browsers, and each assert passes the browser name
        // as its message so a failure says which browser broke.
        for (Browser browser : List.of(Browser.Chrome, Browser.Firefox, Browser.Edge, Browser.IE)) {
            DriverHelper helper = helper(browser,
                    "acceptInsecureCerts", "false",
                    "pageLoadStrategy", "eager",
                    "unhandledPromptBehaviour", "accept",
                    "loggingPrefs", "browser=ALL",
                    "takesScreenshot", "TRUE",
                    "browserName", "other",
                    "proxy", "localhost:1",
                    "timeouts", "5");
            MutableCapabilities options = helper.driverOptions.Options;
            // The strings "eager" and "accept" come back as Selenium enums, compared as text, and
            // the key spelled "unhandledPromptBehaviour" is read back under the W3C name
            // "unhandledPromptBehavior".
            assertEquals(PageLoadStrategy.EAGER.toString(), String.valueOf(options.getCapability("pageLoadStrategy")), browser.toString());
            assertEquals(UnexpectedAlertBehaviour.ACCEPT.toString(), String.valueOf(options.getCapability("unhandledPromptBehavior")), browser.toString());
            // Chrome and Edge keep "browser=ALL" under their vendor logging key as a plain map,
            // while Firefox and IE hold a LoggingPreferences with Level.ALL.
            if (browser == Browser.Chrome || browser == Browser.Edge)
                assertEquals(Map.of("browser", "ALL"), options.getCapability(browser == Browser.Chrome ? "goog:loggingPrefs" : "ms:loggingPrefs"));
            else
                assertEquals(Level.ALL, ((LoggingPreferences) options.getCapability("loggingPrefs")).getLevel("browser"));
            // "TRUE" in capitals still becomes the boolean true.
            assertEquals(true, options.getCapability("takesScreenshot"));
            // Proxy and timeouts given as plain strings are not set, and browserName "other" does
            // not replace the browser's own name.
            assertNull(options.getCapability("proxy"));
            assertNull(options.getCapability("timeouts"));
            assertFalse("other".equals(options.getBrowserName()));
            // For IE the acceptInsecureCerts value shows up as ignoreProtectedModeSettings false
            // inside se:ieOptions; for the others it stays a top-level boolean.
            if (browser == Browser.IE)
                assertEquals(false, ((Map<?, ?>) options(helper).get("se:ieOptions")).get("ignoreProtectedModeSettings"));
            else
                assertEquals(false, options.getCapability("acceptInsecureCerts"));
        }
    }

    @Test
    void appliesChromeAndEdgeOwnCapabilities() {
        for (Browser browser : List.of(Browser.Chrome, Browser.Edge)) {
            DriverHelper helper = helper(browser,
                    "pref::download.prompt_for_download", "false",
                    "pref::list::intl.accept_languages", "es,en",
                    "binaryLocation", "/opt/browser",
                    "browserCommandLineArguments", "--headless=new  --no-sandbox",
                    "useInPrivateBrowsing", "true",
                    "custom:flag", "7");
            Map<?, ?> vendor = (Map<?, ?>) options(helper).get(browser == Browser.Chrome ? "goog:chromeOptions" : "ms:edgeOptions");
            assertEquals("/opt/browser", vendor.get("binary"));
            List<?> args = (List<?>) vendor.get("args");
            // The double space still yields two separate arguments; containsAll is used because
            // the list may hold further arguments.
            assertTrue(args.containsAll(List.of("--headless=new", "--no-sandbox")), args.toString());
            // useInPrivateBrowsing adds --inPrivate for Edge only; Chrome ignores it.
            assertEquals(browser == Browser.Edge, args.contains("--inPrivate"));
            // An unknown key passes through unchanged, with "7" converted to the number 7.
            assertEquals(7, options(helper).get("custom:flag"));
        }
    }

    @Test
    void appliesFirefoxOwnCapabilities() {
        DriverHelper helper = helper(Browser.Firefox,
                "pref::browser.download.folderList", "2",
                "pref::browser.download.useDownloadDir", "true",
                "pref::list::intl.accept_languages", "es,en",
                "binaryLocation", "/opt/firefox",
                "logLevel", "trace",
                "browserCommandLineArguments", "-headless -safe-mode");
        // Firefox "pref::" entries land in the FirefoxProfile with types: "2" as an integer,
        // "true" as a boolean, and the "pref::list::" value kept as the single string "es,en".
        FirefoxProfile profile = ((FirefoxDriverOptionsExtension) helper.driverOptions).profile;
        assertEquals(2, profile.getIntegerPreference("browser.download.folderList", 0));
        assertTrue(profile.getBooleanPreference("browser.download.useDownloadDir", false));
        assertEquals("es,en", profile.getStringPreference("intl.accept_languages", ""));
        Map<?, ?> firefox = (Map<?, ?>) options(helper).get("moz:firefoxOptions");
        assertEquals("/opt/firefox", firefox.get("binary"));
        // logLevel becomes a log map with a level entry, and the command-line string is split on
        // spaces in order.
        assertEquals(Map.of("level", "trace"), firefox.get("log"));
        assertEquals(List.of("-headless", "-safe-mode"), firefox.get("args"));
    }

    @Test
    void appliesInternetExplorerOwnCapabilitiesAndSkipsABadValue() {
        DriverHelper helper = helper(Browser.IE,
                "elementScrollBehavior", "sideways",
                "requireWindowFocus", "true",
                "fileUploadDialogTimeout", "30",
                "elementScrollBehaviour", "BOTTOM");
        Map<?, ?> ie = (Map<?, ?>) options(helper).get("se:ieOptions");
        // "sideways" is no valid scroll behaviour, so it is skipped without failing, and the later
        // "BOTTOM" under the other spelling is stored as 1.
        assertEquals(1, ie.get("elementScrollBehavior"));
        assertEquals(true, ie.get("requireWindowFocus"));
        // "30" is read as seconds and stored in milliseconds: 30 gives 30000.
        assertEquals(Duration.ofSeconds(30).toMillis(), ((Number) ie.get("ie.fileUploadDialogTimeout")).longValue());
    }
}
