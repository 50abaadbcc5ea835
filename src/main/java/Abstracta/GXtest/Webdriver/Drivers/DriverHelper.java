/*
 * Turns a browser choice, a map of string capabilities and an optional hub URL into a running
 * RemoteWebDriver. The constructor picks one DriverOptionsExtension subclass for the browser. It
 * then sends each capability first through tryToSetCommonCapability, which writes cross-browser
 * settings straight into the extension's shared Options object, and otherwise to the extension's
 * own setCapability. getDriver, called after construction, asks the extension for a driver and
 * retries on failure. GetBrowserFromString maps user-entered names to the Browser value the
 * constructor expects.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import Abstracta.GXtest.Webdriver.Logger;
import Abstracta.GXtest.Webdriver.Utils;

import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.PageLoadStrategy;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

public class DriverHelper {
    /**
     * Filled with DEFAULT_SELENIUM_PORT to form the local hub address used when the browser is
     * Unknown and no remote URL is given.
     */
    private static final String LOCAL_HUB_URL_TEMPLATE = "http://localhost:%d/wd/hub";
    private static final int DEFAULT_SELENIUM_PORT = 4444;
    private Utils.Browser browser;
    /**
     * Chosen once in the constructor and used by getDriver and tryToSetCommonCapability. Its
     * Options object is the one changed by both the common and the browser-specific capability
     * paths.
     */
    DriverOptionsExtension driverOptions;


    public DriverHelper(Utils.Browser browser, Map<String, String> capabilities, String remoteUrl) {
        this.browser = browser;

        // An unrecognised browser becomes a remote session. A remoteUrl that Utils.isNullOrEmpty
        // rejects is replaced by the local hub on port 4444, while a given URL is kept.
        if (this.browser == Utils.Browser.Unknown) {
            this.browser = Utils.Browser.Remote;
            remoteUrl = Utils.isNullOrEmpty(remoteUrl) ? String.format(LOCAL_HUB_URL_TEMPLATE, DEFAULT_SELENIUM_PORT) : remoteUrl;
        }

        switch (this.browser) {
            case Chrome:
                driverOptions = new ChromeDriverOptionsExtension();
                break;
            case Firefox:
                driverOptions = new FirefoxDriverOptionsExtension();
                break;
            case Edge:
                driverOptions = new EdgeDriverOptionsExtension();
                break;
            case IE:
                driverOptions = new InternetExplorerDriverOptionsExtension();
                break;
            case Remote:
                driverOptions = new RemoteOptionsExtension(remoteUrl);
                break;
            case Unknown:
                throw new IllegalArgumentException("Unknown browser");
        }

        // Shared capabilities are tried first, and anything not handled goes to the
        // browser-specific extension. A failure in either is logged and the remaining entries are
        // still applied.
        if (capabilities != null && capabilities.size() > 0) {
            // Entries are applied in the map's own iteration order. When two keys set the same
            // option, the one applied later wins.
            for (Map.Entry<String, String> capability : capabilities.entrySet()) {
                try {
                    // A key reaches the extension only when tryToSetCommonCapability returns
                    // false. Keys it rejects with a log message, such as "proxy", never reach the
                    // extension.
                    if (!tryToSetCommonCapability(capability)) {
                        driverOptions.setCapability(capability.getKey(), capability.getValue());
                    }
                } catch (Exception ex) {
                    Logger.getLogger().logError(String.format("Failed to set capability '%s' = '%s'", capability.getKey(), capability.getValue()));
                    Logger.getLogger().logError(ex.getMessage());
                }
            }
        }
    }

    /**
     * Makes up to three attempts. A failure at retries 0 or 1 is logged at debug level, the driver
     * process is killed by DriverName and getWebDriver runs again. A failure at retries 2 is
     * rethrown as a RuntimeException that carries only the message. A SessionNotCreatedException
     * is never retried: it is logged with a compatibility hint, the process is killed and the
     * error is rethrown at once.
     */
    public RemoteWebDriver getDriver() {

        int maxRetries = 2;
        int retries = 0;

        while (retries <= maxRetries) {
            try {
                return driverOptions.getWebDriver();
            } catch (Exception e) {
                if (e instanceof SessionNotCreatedException) {
                    Logger.getLogger().logError(String.format("Could not start %s browser. Check the following article for compatibility issues: https://docs.example/compatibility", browser));
                    Utils.killProcessByName(driverOptions.DriverName);
                    throw new RuntimeException(e.getMessage());
                }
                if (retries == maxRetries)
                    throw new RuntimeException(e.getMessage());
                else {
                    Logger.getLogger().logDebug(String.format("Could not start %s browser: %s. Retrying...", browser, e.getMessage()));
                    retries++;
                    // The next loop pass calls getWebDriver again, which repeats the extension's
                    // setup, such as setDriverExePath, before launching.
                    Utils.killProcessByName(driverOptions.DriverName);
                }
            }
        }
        return null;
    }

    /**
     * Returns true when the key was consumed, whether applied to Options or rejected with an error
     * log, and false to let the browser extension handle it. Keys are compared in lower case, so
     * "AcceptInsecureCerts" matches.
     */
    protected boolean tryToSetCommonCapability(Map.Entry<String, String> capability) {
        switch (capability.getKey().toLowerCase()) {
            case "acceptinsecurecertificates":
            case "acceptinsecurecerts":
                // Boolean.parseBoolean gives true only for "true" in any case. Values such as
                // "yes" or "1" give false.
                Boolean acceptInsecureCerts = Boolean.parseBoolean(capability.getValue());
                // IE receives the value as ignoreProtectedModeSettings, remote options as the
                // standard acceptInsecureCerts.
                if (driverOptions.Options instanceof ChromeOptions)
                    ((ChromeOptions) driverOptions.Options).setAcceptInsecureCerts(acceptInsecureCerts);
                else if (driverOptions.Options instanceof EdgeOptions)
                    ((EdgeOptions) driverOptions.Options).setAcceptInsecureCerts(acceptInsecureCerts);
                else if (driverOptions.Options instanceof FirefoxOptions)
                    ((FirefoxOptions) driverOptions.Options).setAcceptInsecureCerts(acceptInsecureCerts);
                else if (driverOptions.Options instanceof InternetExplorerOptions)
                    driverOptions.Options.setCapability("ignoreProtectedModeSettings", acceptInsecureCerts);
                else
                    driverOptions.Options.setCapability("acceptInsecureCerts", acceptInsecureCerts);
                break;

            // Consumed without effect, because the browser is fixed by the constructor's browser
            // argument.
            case "browsername":
                Logger.getLogger().logError("Browser name capability must be set using SetBrowser command");
                break;
            case "browserversion":
            case "version":
            case "platformname":
                // Forwarded with its original key. None of the extensions here has a case for
                // these keys, so each stores them through setUnknownCapability, with the value
                // converted by Utils.parseString.
                driverOptions.setCapability(capability.getKey(), capability.getValue());
                break;
            case "enableprofiling":
            case "webdriver.logging.profiler.enabled":
            case "handlesalerts":
            case "supportsapplicationcache":
            case "applicationcacheenabled":
            case "supportsfindingbycss":
            case "cssselectorsenabled":
            case "supportslocationcontext":
            case "locationcontextenabled":
            case "supportswbstorage":
            case "webstorageenabled":
            case "takesscreenshot":
            case "acceptsslcertificates":
            case "acceptsslcerts":
            case "disableoverlappedelementcheck":
            case "overlappingcheckdisabled":
            case "hasnativeevents":
            case "nativeevents":
            case "isjavascriptenabled":
            case "javascriptenabled":
            case "rotatable":
            case "setwindowrect":
                // Written under the key exactly as given, original case included, so
                // "TakesScreenshot" and "takesScreenshot" become different capabilities.
                // Boolean.valueOf maps anything but "true" (in any case) to false.
                driverOptions.Options.setCapability(capability.getKey(), Boolean.valueOf(capability.getValue()));
                break;
            case "loggingpreferences":
            case "loggingprefs":
                // The value must be "type=level", for example "browser=ALL" giving {browser: ALL}.
                // Only one pair is kept. A value without '=' throws an
                // ArrayIndexOutOfBoundsException, which the constructor logs. Chrome and Edge
                // keep it under their own vendor key, as their extensions do.
                String[] logPref = capability.getValue().split("=");
                Map<String, String> logPrefMap = new HashMap<>();
                // Parts after a second '=' are dropped, so "browser=ALL=x" stores browser to ALL.
                // The level is kept as a plain string.
                logPrefMap.put(logPref[0], logPref[1]);
                String logPrefKey = driverOptions.Options instanceof ChromeOptions ? "goog:loggingPrefs"
                        : driverOptions.Options instanceof EdgeOptions ? "ms:loggingPrefs" : "loggingPrefs";
                driverOptions.Options.setCapability(logPrefKey, logPrefMap);
                break;
            case "pageloadstrategy":
                // Remote options take it as the standard pageLoadStrategy capability.
                PageLoadStrategy pageLoadStrategy = PageLoadStrategy.fromString(capability.getValue());
                if (driverOptions.Options instanceof ChromeOptions)
                    ((ChromeOptions) driverOptions.Options).setPageLoadStrategy(pageLoadStrategy);
                else if (driverOptions.Options instanceof EdgeOptions)
                    ((EdgeOptions) driverOptions.Options).setPageLoadStrategy(pageLoadStrategy);
                else if (driverOptions.Options instanceof FirefoxOptions)
                    ((FirefoxOptions) driverOptions.Options).setPageLoadStrategy(pageLoadStrategy);
                else if (driverOptions.Options instanceof InternetExplorerOptions)
                    ((InternetExplorerOptions) driverOptions.Options).setPageLoadStrategy(pageLoadStrategy);
                else
                    driverOptions.Options.setCapability("pageLoadStrategy", pageLoadStrategy);
                break;

            // Rejected keys still return true below, so they are not passed on to the extension's
            // generic handling.
            case "proxy":
                Logger.getLogger().logError("Setting a proxy is not supported");
                break;

            case "timeouts":
                Logger.getLogger().logError("Timeouts must be set using SetPageLoadTimeout, SetExplicitTimeout, and SetImplicitTimeout commands");
                break;

            case "unhandledpromptbehavior":
            case "unhandledpromptbehaviour":
            case "unexpectedalertbehavior":
            case "unexpectedalertbehaviour":

                // Remote options take it as the standard unhandledPromptBehavior capability.
                UnexpectedAlertBehaviour unexpectedAlertBehaviour = UnexpectedAlertBehaviour.fromString(capability.getValue());
                if (driverOptions.Options instanceof ChromeOptions)
                    ((ChromeOptions) driverOptions.Options).setUnhandledPromptBehaviour(unexpectedAlertBehaviour);
                else if (driverOptions.Options instanceof EdgeOptions)
                    ((EdgeOptions) driverOptions.Options).setUnhandledPromptBehaviour(unexpectedAlertBehaviour);
                else if (driverOptions.Options instanceof FirefoxOptions)
                    ((FirefoxOptions) driverOptions.Options).setUnhandledPromptBehaviour(unexpectedAlertBehaviour);
                else if (driverOptions.Options instanceof InternetExplorerOptions)
                    ((InternetExplorerOptions) driverOptions.Options).setUnhandledPromptBehaviour(unexpectedAlertBehaviour);
                else
                    driverOptions.Options.setCapability("unhandledPromptBehavior", unexpectedAlertBehaviour);
                break;


            // Any other key returns false and goes to the browser extension, including "pref::"
            // entries, which only the Chrome, Edge and Firefox extensions treat as preferences.
            default:
                return false;
        }
        return true;
    }

    /**
     * The input is trimmed and lowercased before matching, so " Google Chrome " gives Chrome. Null
     * and unmatched names give Unknown, which the constructor turns into a remote session on the
     * local hub.
     */
    public static Utils.Browser GetBrowserFromString(String browser) {
        if (browser == null)
            return Utils.Browser.Unknown;

        switch (browser.trim().toLowerCase()) {
            case "chrome":
            case "c":
            case "ch":
            case "googlechrome":
            case "google chrome":
            case "google":
            case "gc":
            case "g":
                return Utils.Browser.Chrome;
            case "firefox":
            case "mozilla firefox":
            case "mozilla":
            case "ff":
            case "f":
            case "mf":
                return Utils.Browser.Firefox;
            case "ie":
            case "internetexplorer":
            case "internet explorer":
            case "explorer":
                return Utils.Browser.IE;
            case "edge":
            case "me":
            case "microsoft edge":
            case "microsoftedge":
                return Utils.Browser.Edge;
            case "remote":
            case "remoto":
                return Utils.Browser.Remote;

            default:
                return Utils.Browser.Unknown;

        }
    }
}
