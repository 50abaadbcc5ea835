/*
 * Builds Firefox launch options from string key/value capabilities and starts a local
 * FirefoxDriver. The constructor sets defaults (insecure certificates accepted, prompts ignored)
 * and publishes the options through the inherited Options field. setCapability writes browser
 * preferences into a FirefoxProfile or applies Firefox options, passing unknown keys to the
 * generic path. getWebDriver sets the log file property, resolves the driver executable, attaches
 * the profile and launches.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import Abstracta.GXtest.Webdriver.Logger;
import Abstracta.GXtest.Webdriver.Utils;

import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxDriverLogLevel;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.remote.RemoteWebDriver;

public class FirefoxDriverOptionsExtension extends DriverOptionsExtension {

    FirefoxOptions _options;
    /**
     * Preferences are written into this profile as they arrive. The profile is attached to the
     * options only in getWebDriver.
     */
    FirefoxProfile profile;


    public FirefoxDriverOptionsExtension() {
        profile = new FirefoxProfile();
        _options = new FirefoxOptions();

        _options.setAcceptInsecureCerts(true);
        _options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);

        Options = _options;
        DriverName = "geckodriver";
    }

    @Override
    public void setCapability(String capability, String value) {
        // Case-sensitive prefix. "pref::list::" keeps the comma-separated value as one string, the
        // form of Firefox's list preferences, while other preferences get the value converted by
        // Utils.parseString.
        if (capability.startsWith("pref::")) {
            String prefName = capability.substring(6);
            boolean isArrayPref = false;

            if (prefName.startsWith("list::")) {
                prefName = prefName.substring(6);
                isArrayPref = true;
            }


            if (isArrayPref) {
                profile.setPreference(prefName, value);
            } else
                profile.setPreference(prefName, Utils.parseString(value));

            Logger.getLogger().logDebug(String.format("Preference added: %s = %s", prefName, value));
            return;
        }

        // Keys are matched here in lower case, unlike the case-sensitive "pref::" prefix above.
        switch (capability.toLowerCase()) {
            //Firefox true capabilities
            case "binarylocation":
            case "browserexecutablelocation":
                _options.setBinary(value);
                break;
            case "loglevel":
                _options.setLogLevel(FirefoxDriverLogLevel.fromString(value));
                break;
            case "browsercommandlinearguments":
                // Splits on runs of whitespace, so "-headless  -private" adds two arguments.
                _options.addArguments(value.trim().split("\\s+"));
                break;
            // Has no Firefox handling here and is stored as a generic capability, like any unknown
            // key.
            case "useinprivatebrowsing":
            default:
                setUnknownCapability(capability, value);
                break;


        }
    }

    @Override
    public RemoteWebDriver getWebDriver() {

        // Set before the driver is created, on each attempt that DriverHelper.getDriver makes.
        System.setProperty("webdriver.firefox.logfile", "firefoxLog.log");
        setDriverExePath("webdriver.gecko.driver");

        _options.setProfile(profile);
        return new FirefoxDriver(_options);
    }

}
