import Abstracta.GXtest.Webdriver.Webdriver;

import java.io.File;

/**
 * Starts headless Chromium, fills in the form beside this file by its control names, reads the
 * result back, verifies it and prints where the XML report is.
 */
public class Example {
    public static void main(String[] args) {
        String report = new File("example-report.xml").getAbsolutePath();
        Webdriver webdriver = new Webdriver();
        webdriver.setBrowser("chrome");
        webdriver.setArguments("--headless=new --no-sandbox --disable-gpu");
        webdriver.setXmlReporterFilePath(report);
        webdriver.start();
        try {
            webdriver.go(new File("example/form.html").toURI().toString());
            webdriver.type("&CustomerName", "Ada");
            webdriver.click("Greet");
            String greeting = webdriver.getValue("&Greeting");
            System.out.println("Greeting: " + greeting);
            webdriver.verify(greeting.equals("Hello Ada"), true, "the greeting names the customer");
        } finally {
            webdriver.end();
        }
        System.out.println("XML report: " + report);
    }
}
