/*
 * Collects arbitrary capabilities and opens a RemoteWebDriver session against the hub URL given at
 * construction.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import java.net.URL;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class RemoteOptionsExtension extends DriverOptionsExtension {
    private String remoteURL;
    MutableCapabilities _options = new MutableCapabilities();


    public RemoteOptionsExtension(String url) {
        Options = _options;
        remoteURL = url;

    }

    @Override
    public void setCapability(String capability, String value) {
        // No key has special handling, and each is stored through setUnknownCapability.
        setUnknownCapability(capability, value);
    }

    @Override
    public RemoteWebDriver getWebDriver() {
        URL url;
        try {
            // The URL is parsed only when a driver is requested. A malformed address surfaces here
            // as a RuntimeException, which DriverHelper.getDriver retries like any other failure.
            url = new URL(remoteURL);
        } catch (Exception ex) {
            throw new RuntimeException("creating remote URL: " + ex.getMessage());

        }
        return new RemoteWebDriver(url, _options);
    }

}
