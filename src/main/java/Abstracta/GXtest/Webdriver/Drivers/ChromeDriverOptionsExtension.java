/*
 * Builds Chrome launch options from string key/value capabilities and starts a local ChromeDriver
 * with them. The constructor sets defaults (insecure certificates accepted, prompts ignored, every
 * browser log entry kept) and publishes the options through the inherited Options field, so shared
 * code can change them too. setCapability either stores a browser preference in prefs or applies a
 * Chrome option, passing unknown keys to the generic path. getWebDriver then resolves the driver
 * executable, attaches prefs and launches the browser.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import Abstracta.GXtest.Webdriver.Logger;
import Abstracta.GXtest.Webdriver.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.RemoteWebDriver;

public class ChromeDriverOptionsExtension extends DriverOptionsExtension {
    private ChromeOptions _options;
    /**
     * Preferences gathered by setCapability. They reach the options only in getWebDriver, so each
     * one must be set before the driver is requested.
     */
    private Map<String, Object> prefs = new HashMap<>();


    public ChromeDriverOptionsExtension() {
        _options = new ChromeOptions();
        _options.setAcceptInsecureCerts(true);
        _options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
        LoggingPreferences logPrefs = new LoggingPreferences();
        logPrefs.enable(LogType.BROWSER, Level.ALL);
        _options.setCapability("goog:loggingPrefs", logPrefs);

        Options = _options;
        DriverName = "chromedriver";
    }

    @Override
    public void setCapability(String capability, String value) {
        if (capability.startsWith("pref::")) {

            // "pref::" and "list::" are both six characters, so "pref::list::a.b" yields the name
            // "a.b" and marks it as a list.
            String prefName = capability.substring(6);
            boolean isArrayPref = false;

            if (prefName.startsWith("list::")) {
                prefName = prefName.substring(6);
                isArrayPref = true;
            }

            if (isArrayPref) {
                // The value is split on commas without trimming, so "x, y" gives ["x", " y"]. A
                // repeated preference name replaces the earlier value.
                String[] values = value.split(",");
                prefs.put(prefName, values);
            } else
                prefs.put(prefName, Utils.parseString(value));

            Logger.getLogger().logDebug(String.format("Preference added: %s = %s", prefName, value));
            return;
        }

        // Keys are matched here in lower case, unlike the case-sensitive "pref::" prefix above.
        switch (capability.toLowerCase()) {
            //Chrome true capabilities
            case "addextension":
                _options.addExtensions(new File(value));
                break;
            case "addencodedextension":
                _options.addEncodedExtensions(value);
                break;
            case "binarylocation":
            case "browserexecutablelocation":
                _options.setBinary(value);
                break;
            case "browsercommandlinearguments":
                // Splits on runs of whitespace, so "--headless  --incognito" adds two arguments.
                _options.addArguments(value.trim().split("\\s+"));
                break;
            case "usespeccompliantprotocol":
            case "leavebrowserrunning":
            default:
                setUnknownCapability(capability, value);
                break;

        }
    }

    @Override
    public RemoteWebDriver getWebDriver() {

        setDriverExePath("webdriver.chrome.driver");
        // Runs on every attempt, including DriverHelper.getDriver retries, so the prefs map as it
        // stands then is the one sent.
        _options.setExperimentalOption("prefs", prefs);
        return new ChromeDriver(_options);
    }

}
