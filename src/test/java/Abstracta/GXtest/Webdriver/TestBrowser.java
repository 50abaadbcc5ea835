package Abstracta.GXtest.Webdriver;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts headless Chromium through Webdriver for a test class, and finds its pages.
 */
class TestBrowser {
    static final String ARGUMENTS = "--headless=new --no-sandbox --disable-gpu --disable-background-networking --disable-component-update --disable-sync --no-first-run";

    static Webdriver start(Path report) {
        Webdriver webdriver = new Webdriver();
        webdriver.setBrowser("chrome");
        webdriver.setArguments(ARGUMENTS);
        webdriver.setXmlReporterFilePath(report.toString());
        webdriver.start();
        return webdriver;
    }

    static String page(String name) {
        return Paths.get("src/test/resources/pages", name).toUri().toString();
    }
}
