/*
 * Base for the per-browser option builders. Subclasses fill the shared Options object and
 * DriverName in their constructors, translate string capabilities in setCapability and launch a
 * driver in getWebDriver. Two helpers serve them: a generic capability setter, and a lookup that
 * points a driver system property at the executable.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import Abstracta.GXtest.Webdriver.Logger;
import Abstracta.GXtest.Webdriver.Utils;

import java.io.File;
import java.nio.file.Paths;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.manager.SeleniumManager;
import org.openqa.selenium.manager.SeleniumManagerOutput;
import org.openqa.selenium.remote.RemoteWebDriver;

public abstract class DriverOptionsExtension {
    /**
     * Public, so DriverHelper can write common capabilities to it directly. Each subclass assigns
     * its own options object here.
     */
    public MutableCapabilities Options;
    protected String DriverName;

    public abstract void setCapability(String capability, String value);

    public abstract RemoteWebDriver getWebDriver();

    public void setUnknownCapability(String capability, String value) {
        Options.setCapability(capability, Utils.parseString(value));
    }


    public void setDriverExePath(String propertyName) {
        // Both files are looked up relative to the working directory. Otherwise Selenium Manager
        // resolves a driver from Options, which carry the browser settings.
        if (new File("useLocalWebdrivers.gxtest").exists() && new File(DriverName + ".exe").exists()) {
            String localDriverPath = Paths.get(System.getProperty("user.dir"), DriverName + ".exe").toString();
            Logger.getLogger().logDebug("Using local driver from path: " + localDriverPath);
            System.setProperty(propertyName, localDriverPath);
        } else {
            SeleniumManagerOutput.Result result = SeleniumManager.getInstance().getDriverPath(Options, false);
            Logger.getLogger().logDebug("Using SeleniumManager driver from path: " + result.driverPath);
            System.setProperty(propertyName, result.driverPath);
        }
    }

}
