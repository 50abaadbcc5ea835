/*
 * Builds Edge launch options from string key/value capabilities and starts a local EdgeDriver with
 * them. The constructor sets defaults (insecure certificates accepted, prompts ignored, every
 * browser log entry kept under Edge's vendor key) and publishes the options through the inherited
 * Options field. setCapability either stores a browser preference in prefs or applies an Edge
 * option, passing unknown keys to the generic path. getWebDriver resolves the driver executable,
 * attaches prefs and launches.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import Abstracta.GXtest.Webdriver.Logger;
import Abstracta.GXtest.Webdriver.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.RemoteWebDriver;

public class EdgeDriverOptionsExtension extends DriverOptionsExtension {
    private final EdgeOptions _options;
    /**
     * Preferences gathered by setCapability. They are attached only in getWebDriver, so each must
     * be set before the driver is requested.
     */
    private Map<String, Object> prefs = new HashMap<>();


    public EdgeDriverOptionsExtension() {
        _options = new EdgeOptions();
        _options.setAcceptInsecureCerts(true);
        _options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
        LoggingPreferences logPrefs = new LoggingPreferences();
        logPrefs.enable(LogType.BROWSER, Level.ALL);
        _options.setCapability("ms:loggingPrefs", logPrefs);

        Options = _options;
        DriverName = "msedgedriver";
    }

    @Override
    public void setCapability(String capability, String value) {
        if (capability.startsWith("pref::")) {

            // Both prefixes are six characters long, so "pref::list::a.b" gives the name "a.b" as
            // a list preference.
            String prefName = capability.substring(6);
            boolean isArrayPref = false;

            if (prefName.startsWith("list::")) {
                prefName = prefName.substring(6);
                isArrayPref = true;
            }

            if (isArrayPref) {
                // Comma split without trimming: "x, y" gives ["x", " y"]. A repeated name replaces
                // the earlier value.
                String[] values = value.split(",");
                prefs.put(prefName, values);
            } else
                prefs.put(prefName, Utils.parseString(value));

            Logger.getLogger().logDebug(String.format("Preference added: %s = %s", prefName, value));
            return;
        }

        switch (capability.toLowerCase()) {
            //Edge true capabilities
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
                // Splits on runs of whitespace, so "--start-maximized  --mute-audio" adds two
                // arguments.
                _options.addArguments(value.trim().split("\\s+"));
                break;
            case "useinprivatebrowsing":
                // Only "true" in any case adds "--inPrivate". A false value adds nothing and does
                // not remove an argument added earlier.
                if (Boolean.parseBoolean(value))
                    _options.addArguments("--inPrivate");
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

        setDriverExePath("webdriver.edge.driver");
        // Runs on every attempt, retries included, so the prefs map as it stands then is the one
        // sent.
        _options.setExperimentalOption("prefs", prefs);
        return new EdgeDriver(_options);
    }

}
