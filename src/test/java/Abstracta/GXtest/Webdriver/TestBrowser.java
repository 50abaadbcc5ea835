/*
 * Gives each subclass one Chromium session. The PER_CLASS lifecycle lets the instance methods
 * startBrowser and endBrowser run once before and once after all of a class's tests. The session
 * writes report.xml into a static temp folder. The static start helpers also serve tests that open
 * their own sessions, and page maps a file name to a URI under the test pages folder.
 */
package Abstracta.GXtest.Webdriver;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts headless Chromium through Webdriver, one browser for each test class that extends this,
 * and finds the test pages.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class TestBrowser {
    static final String ARGUMENTS = "--headless=new --no-sandbox --disable-gpu --disable-background-networking --disable-component-update --disable-sync --no-first-run";

    @TempDir
    static Path folder;
    Webdriver webdriver;

    @BeforeAll
    void startBrowser() {
        webdriver = start(folder.resolve("report.xml"));
    }

    @AfterAll
    void endBrowser() {
        webdriver.end();
    }

    static Webdriver start(Path report) {
        return start(report, ARGUMENTS);
    }

    static Webdriver start(Path report, String arguments) {
        Webdriver webdriver = new Webdriver();
        webdriver.setBrowser("chrome");
        webdriver.setArguments(arguments);
        webdriver.setXmlReporterFilePath(report.toString());
        webdriver.start();
        return webdriver;
    }

    static String page(String name) {
        // The path is relative, so it resolves against the working directory.
        return Paths.get("src/test/resources/pages", name).toUri().toString();
    }
}
