/*
 * Builds Internet Explorer launch options from string key/value capabilities and starts a local
 * InternetExplorerDriver. The constructor sets zoom and security-domain handling and ignores
 * prompts, then publishes the options through the inherited Options field. setCapability maps
 * several key aliases onto IE option setters or capability names, passing unknown keys to the
 * generic path. getWebDriver resolves the driver executable and launches.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import java.time.Duration;

import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.ie.ElementScrollBehavior;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

public class InternetExplorerDriverOptionsExtension extends DriverOptionsExtension {
    /**
     * Reassigned in the constructor with the objects returned by the builder-style calls, then
     * published as Options.
     */
    InternetExplorerOptions _options = new InternetExplorerOptions();


    public InternetExplorerDriverOptionsExtension() {
        // Each builder call returns an options object, which is stored back into _options before
        // Options is assigned.
        _options = _options.ignoreZoomSettings();
        _options = _options.introduceFlakinessByIgnoringSecurityDomains();
        _options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);


        Options = _options;
        DriverName = "IEDriverServer";
    }

    @Override
    public void setCapability(String capability, String value) {
        // Keys match in lower case, and aliases write one capability name: "IE.EnsureCleanSession"
        // and "ensurecleansession" both set "ie.ensureCleanSession".
        switch (capability.toLowerCase()) {

            case "elementscrollbehavior":
            case "elementscrollbehaviour":
                // Enum valueOf needs the exact constant name, case included. Any other text throws
                // IllegalArgumentException, which DriverHelper's constructor logs before moving to
                // the next capability.
                _options.elementScrollTo(ElementScrollBehavior.valueOf(value));
                break;
            case "initialbrowserurl":
                _options.withInitialBrowserUrl(value);
                break;
            case "forcecreateprocessapi":
            case "ie.forcecreateprocessapi":
                // Boolean.parseBoolean gives true only for "true" in any case. Any other text sets
                // false.
                _options.setCapability("ie.forceCreateProcessApi", Boolean.parseBoolean(value));
                break;
            case "forceshellwindowsapi":
            case "ie.forceshellwindowsapi":
                _options.setCapability("ie.forceShellWindowsApi", Boolean.parseBoolean(value));
                break;
            case "requirewindowfocus":
                _options.setCapability("requireWindowFocus", Boolean.parseBoolean(value));
                break;
            case "introduceinstabilitybyignoringprotectedmodesettings":
            case "ignoreprotectedmodesettings":
                _options.setCapability("ignoreProtectedModeSettings", Boolean.parseBoolean(value));
                break;
            case "ignorezoomlevel":
            case "ignorezoomsetting":
                _options.setCapability("ignoreZoomSetting", Boolean.parseBoolean(value));
                break;
            case "ensurecleansession":
            case "ie.ensurecleansession":
                _options.setCapability("ie.ensureCleanSession", Boolean.parseBoolean(value));
                break;
            case "enablepersistenthover":
                _options.setCapability("enablePersistentHover", Boolean.parseBoolean(value));
                break;
            case "enablenativeevents":
            case "nativeevents":
                _options.setCapability("nativeEvents", Boolean.parseBoolean(value));
                break;
            case "fileuploaddialogtimeout":
                // Whole seconds: "30" waits up to 30 seconds. Non-numeric text throws
                // NumberFormatException, which DriverHelper logs.
                _options.waitForUploadDialogUpTo(Duration.ofSeconds(Long.parseLong(value)));
                break;
            case "browserattachtimeout":
                // Also whole seconds, with the same failure on non-numeric text.
                _options.withAttachTimeout(Duration.ofSeconds(Long.parseLong(value)));
                break;
            default:
                setUnknownCapability(capability, value);
                break;


        }
    }

    @Override
    public RemoteWebDriver getWebDriver() {

        setDriverExePath("webdriver.ie.driver");
        return new InternetExplorerDriver(_options);
    }

}
