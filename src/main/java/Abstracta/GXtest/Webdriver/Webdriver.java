/*
 * Drives a browser through Selenium as a series of logged test commands. Each public action or
 * query builds a command text such as "Click(Grid1,3)" and runs its work through execAction or
 * execFunction. Those run the work inside a WebDriverWait bounded by the implicit timeout and
 * report one Step, with result, elapsed time and optional screenshot or HTML evidence, to the XML
 * reporter. Browser, capability and reporter settings must be in place before start, which creates
 * the driver and the ElementFinder that most lookups use; end or silentEnd quits the browser.
 * Around commands the class waits for a page-ready script read from gxtest_waiter.js. It also
 * keeps a map of named windows and a stack of entered frame ids, which window and frame switching
 * rely on.
 */
package Abstracta.GXtest.Webdriver;

import Abstracta.GXtest.Webdriver.Drivers.DriverHelper;
import Abstracta.GXtest.Webdriver.Image.ReturnVals;
import Abstracta.GXtest.Webdriver.Inspector.ControlNameHelper;
import Abstracta.GXtest.Webdriver.Inspector.InspectorResult;
import Abstracta.GXtest.Webdriver.Results.ResultType;
import Abstracta.GXtest.Webdriver.Results.Step;
import Abstracta.GXtest.Webdriver.Results.XMLReporter;
import Abstracta.GXtest.Webdriver.SearchOptions.SearchBy;
import Abstracta.GXtest.Webdriver.Utils.Browser;
import Abstracta.GXtest.Webdriver.Utils.CommandType;
import Abstracta.GXtest.Webdriver.Utils.CommandsSaveMode;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.InvalidArgumentException;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.json.Json;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

import static Abstracta.GXtest.Webdriver.Drivers.DriverHelper.GetBrowserFromString;
import static Abstracta.GXtest.Webdriver.ExceptionsHelper.getExceptionMessagesChain;
import static Abstracta.GXtest.Webdriver.ExceptionsHelper.getLastExceptionMessage;
import static Abstracta.GXtest.Webdriver.SearchOptions.createSearchOptions;
import static Abstracta.GXtest.Webdriver.Utils.EvidenceMustBeSaved;
import static Abstracta.GXtest.Webdriver.Utils.ResultToString;
import static Abstracta.GXtest.Webdriver.Utils.checkDirectoryExists;
import static Abstracta.GXtest.Webdriver.Utils.getCurrentTimeStr;
import static Abstracta.GXtest.Webdriver.Utils.getFullFilePath;
import static Abstracta.GXtest.Webdriver.Utils.isNullOrEmpty;
import static Abstracta.GXtest.Webdriver.Utils.secsToMillis;

public class Webdriver {
    /**
     * Lookup table for applyKeys. It holds every Selenium Keys constant under its enum name in
     * braces, such as "{ENTER}" or "{PAGE_DOWN}", plus a few short aliases. Matching is exact and
     * case-sensitive, so "{enter}" is not recognized as a key.
     */
    private static final Map<String, Keys> KEYS_MAP = buildKeysMap();

    private static Map<String, Keys> buildKeysMap() {
        // Enum names are unique, so toMap never meets a duplicate key. The aliases added
        // afterwards use put and would replace an entry with the same text.
        Map<String, Keys> ret = Arrays.stream(Keys.values()).collect(Collectors.toMap(k -> "{" + k.name() + "}", k -> k));
        addKeyMap("BACKSPACE", Keys.BACK_SPACE, ret);
        addKeyMap("BKSP", Keys.BACK_SPACE, ret);
        addKeyMap("BS", Keys.BACK_SPACE, ret);
        addKeyMap("DEL", Keys.DELETE, ret);
        addKeyMap("EQUAL", Keys.EQUALS, ret);
        addKeyMap("ESC", Keys.ESCAPE, ret);
        addKeyMap("INS", Keys.INSERT, ret);
        addKeyMap("PGDN", Keys.PAGE_DOWN, ret);
        addKeyMap("PGUP", Keys.PAGE_UP, ret);
        return ret;
    }

    /**
     * Wraps the alias in braces the same way as the enum names, so "ESC" is looked up as "{ESC}".
     */
    private static void addKeyMap(String id, Keys key, Map<String, Keys> map) {
        map.put("{" + id + "}", key);
    }

    /**
     * Replaces the reporter. start reports the browser and version through it, so this must run
     * before start, or start hits a null reporter.
     */
    public void setXmlReporterFilePath(String Path){
        _xmlReporter = new XMLReporter(Path);
        Logger.getLogger().logDebug("Reporter file path: " + Path);
    }
    /**
     * Sets the default for takeScreenshot calls without a fullPage argument. It also applies to
     * the automatic evidence screenshots taken in processAndReportCommand.
     */
    public void setFullPageScreenshot(boolean Value){
        fullPageScreenshot = Value;
        Logger.getLogger().logInfo("Full page screenshot mode: " + Value);
    }
    /**
     * The name must match a CommandsSaveMode constant exactly, because Enum.valueOf is
     * case-sensitive. An unrecognized name is logged, and the previous mode stays in force.
     */
    public void setScreenshotMode(String Mode){
        Logger.getLogger().logDebug("Set screenshot mode: " + Mode);
        try {
            screenshotMode = Utils.CommandsSaveMode.valueOf(Mode);
        }
        catch(Exception e){
            Logger.getLogger().logError(String.format("Could not recognize %s as a valid mode. Check the spelling.", Mode));
        }
        Logger.getLogger().logInfo("Current screenshot mode: " + screenshotMode);
    }
    /**
     * Same parsing rules as setScreenshotMode. This mode decides when processAndReportCommand
     * saves the page source.
     */
    public void setHtmlMode(String Mode){
        Logger.getLogger().logDebug("Set HTML mode: " + Mode);
        try{
            htmlMode = Utils.CommandsSaveMode.valueOf(Mode);
        }
        catch(Exception e){
            Logger.getLogger().logError(String.format("Could not recognize %s as a valid mode. Check the spelling.", Mode));
        }
        Logger.getLogger().logInfo("Current HTML mode: " + htmlMode);
    }
    /**
     * The name must match a Logger.LogLevel constant exactly. An unknown name leaves the current
     * level unchanged and only logs an error.
     */
    public void setLogLevel(String logLevel){
        Logger.getLogger().logDebug("Set log level: " + logLevel);
        try {
            Logger.getLogger().setLogLevel(Logger.LogLevel.valueOf(logLevel));
        }
        catch(Exception e){
            Logger.getLogger().logError(String.format("Could not recognize %s as a valid log level. Check the spelling.", logLevel));
        }
        Logger.getLogger().logInfo("Current log level: " + Logger.getLogger().getLogLevel());
    }

    /**
     * browser stays null until setBrowser runs, so calling this earlier throws on toString.
     */
    public String getBrowser(){
        return browser.toString();
    }

    /**
     * Ignored once start has run. The parsed value is stored and logged before the Unknown check,
     * so after the exception the field holds Unknown.
     */
    public void setBrowser(String browser){
        Logger.getLogger().logDebug("Set browser: " + browser);
        if(running){
            Logger.getLogger().logWarn("A test is already running. Browser not set.");
            return;
        }
        this.browser = GetBrowserFromString(browser);
        Logger.getLogger().logInfo("Current browser: " + this.browser.toString());
        if(this.browser == Browser.Unknown){
            throw new IllegalArgumentException("Unknown browser " + browser);
        }
    }

    /**
     * Delegates the browser choice to setBrowser with "remote". remoteUrl is stored even when
     * setBrowser refuses because a test is running, and DriverHelper receives it at start.
     */
    public void setRemoteWebDriver(String url) {
        setBrowser("remote");
        remoteUrl = url;
        Logger.getLogger().logInfo("Remote web driver set: " + remoteUrl);
    }

    public String getBaseURL(){
        return baseUrl;
    }

    /**
     * go adds this prefix to any URL without "://". Nothing is inserted between the two parts, so
     * the slash must already be on one side.
     */
    public void setBaseURL(String url){
        baseUrl = url;
        Logger.getLogger().logInfo("Base URL set: " + baseUrl);
    }
    /**
     * Default used by verify(boolean). The other verify overloads take their own flag instead.
     */
    public void setVerifyStopsExecution(boolean Value){
        verifyStopsExecution = Value;
        Logger.getLogger().logInfo("Verify stops execution: " + Value);
    }

    /**
     * Capabilities collect in additionalCapabilities until start hands them to DriverHelper.
     * destroy resets the map, so each run starts without the previous run's capabilities.
     */
    public void addCapability(String capabilityName, String capabilityValue) {
        if(!running) {
            additionalCapabilities.put(capabilityName, capabilityValue);
            Logger.getLogger().logInfo(String.format("Capability added: %s = %s", capabilityName, capabilityValue));
        }
        else{
            Logger.getLogger().logWarn(String.format("Test already running. Capability ignored: %s = %s", capabilityName, capabilityValue));
        }
    }

    /**
     * Stored as a capability named "browserCommandLineArguments"; null or empty strings are
     * ignored. Unlike addCapability, there is no running check.
     */
    public void setArguments(String Arguments) {
        Logger.getLogger().logDebug(String.format("Browser start arguments: '%s'", Arguments));
        if(!isNullOrEmpty(Arguments)){
            additionalCapabilities.put("browserCommandLineArguments", Arguments);
            Logger.getLogger().logInfo(String.format("Browser start arguments set: '%s'", Arguments));
        }
    }

    /**
     * running is set before the driver is created, so setBrowser and addCapability refuse changes
     * from here on. The element finder must exist before setImplicitWaitTimeout and
     * setExplicitWaitTimeout, which forward the stored timeouts to it.
     */
    public void start(){
        running = true;
        Logger.getLogger().logInfo(String.format("This test will run in %s browser.", browser));
        driver = new DriverHelper(browser,additionalCapabilities, remoteUrl).getDriver();
        elementFinder = new ElementFinder(driver,browser);
        setExplicitWaitTimeout(explicitWaitTimeout);
        // The reporter must already exist here. It receives the browser and the version read from
        // the capabilities of the driver just created.
        _xmlReporter.ReportBrowserAndVersion(browser.toString(), GetBrowserVersionFromCapabilities());
        Logger.getLogger().logDebug(driver.getCapabilities().toString());
        Logger.getLogger().logInfo(GetBrowserInfo());
        setImplicitWaitTimeout(implicitWaitTimeout);
        Logger.getLogger().logInfo(String.format("Implicit timeout: %d seconds.", implicitWaitTimeout));
        setPageLoadTimeout(pageLoadTimeout);
        Logger.getLogger().logInfo(String.format("Page load timeout: %d seconds.", pageLoadTimeout));
        // Forgets the window names of any earlier run, so updateWindows starts naming from
        // win_ser_local again for the new browser.
        windows.clear();
        // A Verify step right after start reports the time since start.
        startTime = Instant.now();
    }

    /**
     * Acts only while running, so a second call does nothing. destroy(false) waits for the page to
     * be ready before quitting.
     */
    public void end(){
        if(running){
            destroy(false);
            running = false;
        }
    }
    /**
     * Same as end, but it skips the page wait and discards any exception, so running is cleared
     * whatever happens.
     */
    public void silentEnd(){
        if(running){
            try {
                destroy(true);
            }
            catch (Exception ignored){}
            running = false;
        }
    }

    @SuppressWarnings("deprecation")
    protected void finalize() {
        try {
            destroy(true);
        }
        catch (Exception e) {
            Logger.getLogger().logError("Destroy Exception: " + e.getMessage());
        }
    }

    /**
     * onDispose true skips the page-ready wait. In both modes the quit is retried and the
     * capability map is reset.
     */
    private void destroy(boolean onDispose) {
        if(driver != null){
            if (!onDispose) {
                // A page that never gets ready still lets the browser quit.
                try {
                    waitGeneXus();
                } catch (TimeoutException e) {
                    Logger.getLogger().logError(e.getMessage());
                }
            }
            boolean driverQuitOK = false;
            // Makes up to six quit attempts, with attempts 0 through 5, and stops at the first
            // that returns. Failures are logged only at debug level.
            for (int attempts = 0; !driverQuitOK && attempts <= 5; attempts++) {
                try {
                    driver.quit();
                    driverQuitOK = true;
                } catch (Exception ex) {
                    Logger.getLogger().logDebug("error quitting: " + ex.getMessage());
                }
            }
        }
        // The reset happens here rather than in start, so capabilities added between runs apply to
        // the next start.
        additionalCapabilities = new HashMap<>();
    }

    /**
     * Passes false, so no page-ready wait or window tracking follows. With a null driver the
     * action does nothing and still reports OK.
     */
    public void maximize(){
        execAction("Maximize()", () -> {
            if (driver != null) {
                driver.manage().window().maximize();
                Logger.getLogger().logInfo("Browser maximized");
            }
        }, false);

    }

    /**
     * Errors from setSize are caught and logged inside the action, so the command is reported OK
     * even when the resize fails.
     */
    public void setWindowSize(int Width, int Height){
        execAction(formatCommand("SetWindowSize", Integer.toString(Width), Integer.toString(Height)), () -> {
            try {
                if (driver != null) {
                    driver.manage().window().setSize(new Dimension(Width, Height));
                    Logger.getLogger().logInfo(String.format("Browser size set to %dx%d", Width, Height));
                }
            }
            catch(Exception e) {
                Logger.getLogger().logError("Set window size failed: " + e.getMessage());
            }
        }, false);
    }

    /**
     * The command text rounds seconds to a whole number, so 1.5 is logged as "PauseFor(2)", while
     * the sleep uses the exact value through secsToMillis. An interrupt is printed and the pause
     * still counts as OK.
     */
    public void pauseFor(double seconds) {
        execAction(formatCommand("PauseFor", String.format("%.0f", seconds)), () -> {
            try {
                Thread.sleep(secsToMillis(seconds));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }, false);
    }

    /**
     * Text comes out in content-stream order because position sorting is off. Any failure,
     * including while loading, is wrapped in a RuntimeException that execFunction reports as the
     * command failure. try-with-resources closes the document.
     */
    private String getTextFromPDFFunction(String pdfPath) {
        Utils.checkFileExists(pdfPath);
        File pdfFile = new File(pdfPath);
        try (PDDocument doc  = PDDocument.load(pdfFile)) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(false);
            return stripper.getText(doc);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes false, so there is no page wait; only a local file is read.
     */
    public String getTextFromPDF (String pdfPath) {
        return (String)execFunction(formatCommand("GetTextFromPDF", pdfPath), () -> getTextFromPDFFunction(pdfPath), false);
    }

    /**
     * Uses a tolerance of 7.5 and returns only Similarity. Because the step's Name is
     * CompareImage, execFunction also stores ImgRoute as the step's Screenshot.
     */
    public double compareImage(String baseImagePath, String newImagePath) {
       return ((ReturnVals)execFunction(String.format("CompareImage(%s , %s)", baseImagePath, newImagePath), () -> ImageUtils.compareImages(baseImagePath, newImagePath, 7.5), false)).Similarity;
    }

    /**
     * Same as the two-argument form, but with a caller-chosen tolerance, shown with %f in the
     * command text.
     */
    public double compareImage(String baseImagePath, String newImagePath, double tolerance) {
        return ((ReturnVals)execFunction(String.format("CompareImage(%s , %s, %f)", baseImagePath, newImagePath, tolerance), () -> ImageUtils.compareImages(baseImagePath, newImagePath, tolerance), false)).Similarity;
    }

    /**
     * All TakeScreenshotBy variants share takeElementScreenshot. getImagePathFromParams parses the
     * path back out of the command text, so the parameter order here must match that parser.
     */
    public void takeScreenshotById(String id, String imagePath){
        execAction(formatCommand("TakeScreenshotById", id, imagePath), () -> takeElementScreenshot(SearchBy.Id, id, imagePath), false);
    }

    public void takeScreenshotByCSS(String css, String imagePath){
        execAction(formatCommand("TakeScreenshotByCSS", css, imagePath), () -> takeElementScreenshot(SearchBy.CSS, css, imagePath), false);
    }

    public void takeScreenshotByName(String name, String imagePath){
        execAction(formatCommand("TakeScreenshotByName", name, imagePath), () -> takeElementScreenshot(SearchBy.Name, name, imagePath), false);
    }

    public void takeScreenshotByLinkText(String linkText, String imagePath){
        execAction(formatCommand("TakeScreenshotByLinkText", linkText, imagePath), () -> takeElementScreenshot(SearchBy.LinkText, linkText, imagePath), false);
    }

    public void takeScreenshotByXPath(String xpath, String imagePath){
        execAction(formatCommand("TakeScreenshotByXPath", xpath, imagePath), () -> takeElementScreenshot(SearchBy.XPath, xpath, imagePath), false);
    }

    public void takeScreenshotByControlName(String controlName, String imagePath){
        execAction(formatCommand("TakeScreenshotByControlName", controlName, imagePath), () -> takeElementScreenshot(SearchBy.Control, controlName, imagePath), false);
    }

    /**
     * The row sits between the name and the path. That is why getImagePathFromParams reads the
     * third parameter when TakeScreenshotByControlName has more than two.
     */
    public void takeScreenshotByControlName(String controlName, int row, String imagePath){
        execAction(formatCommand("TakeScreenshotByControlName", controlName, String.valueOf(row), imagePath), () -> takeElementScreenshot(SearchBy.Control, controlName, imagePath, row), false);
    }

    /**
     * Row -1 is the value used across this class for a lookup without a row.
     */
    private void takeElementScreenshot(SearchBy by, String selector, String path){
        takeElementScreenshot(by, selector, path, -1);
    }

    /**
     * A name not ending in .png only triggers a warning; the capture is copied under the given
     * name anyway. The parent directory is taken from the absolute path, so a bare file name
     * resolves against the working directory.
     */
    private void takeElementScreenshot(SearchBy by, String selector, String path, int row) {
        if(!path.endsWith(".png")){
            Logger.getLogger().logWarn("Unsupported image format provided. Only png allowed");
        }
        String absolutePath = new File(path).getAbsolutePath();
        checkDirectoryExists(new File(absolutePath).getParent());

        WebElement element = elementFinder.find(by, selector, row);

        // Selenium captures only this element into a temporary file. That file is then copied over
        // any existing file at path.
        File scrFile = element.getScreenshotAs(OutputType.FILE);
        try {
            Files.copy(scrFile.toPath(), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Uses the fullPageScreenshot setting to choose between a viewport capture and a full-page
     * capture.
     */
    public void takeScreenshot(String filePath, int imageFormat) {
        doActionTakeScreenshot(filePath, fullPageScreenshot, formatCommand("TakeScreenshot", filePath, String.valueOf(imageFormat)));
    }

    public void takeScreenshot(String filePath, int imageFormat, boolean fullPage) {
        doActionTakeScreenshot(filePath, fullPage, formatCommand("TakeScreenshot", filePath, String.valueOf(imageFormat), String.valueOf(fullPage)));
    }

    /**
     * Passes false, so the capture is not followed by a page wait or window tracking.
     */
    private void doActionTakeScreenshot(String filePath, boolean fullPage, final String command) {

        execAction(command, () -> takePageScreenshot(filePath, fullPage), false);
    }

    /**
     * Takes one of three routes. A full page on a FirefoxDriver uses that driver's own full-page
     * capture. A full page on any other driver is stitched by getEntireScreenshot. The non-full
     * case copies a viewport capture.
     */
    private void takePageScreenshot(String imgPath, boolean full) {
        if(!imgPath.endsWith(".png")){
            Logger.getLogger().logWarn("Unsupported image format provided. Only png allowed");
        }
        String absolutePath = new File(imgPath).getAbsolutePath();
        checkDirectoryExists(new File(absolutePath).getParent());

        File scrFile;

        if (full) {
            scrFile = new File(imgPath);
            try {
                // getFullPageScreenshotAs exists only on FirefoxDriver. A driver that is not a
                // FirefoxDriver instance goes through stitching, even if it runs Firefox.
                if (driver instanceof FirefoxDriver) {
                    final File scrnFile = ((FirefoxDriver) driver).getFullPageScreenshotAs(OutputType.FILE);
                    try {
                        Files.copy(scrnFile.toPath(), Paths.get(imgPath), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }


                } else {
                    BufferedImage image = getEntireScreenshot();
                    ImageIO.write(image, "png", scrFile);
                }
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        else {
            scrFile = driver.getScreenshotAs(OutputType.FILE);
            try {
                Files.copy(scrFile.toPath(), Paths.get(imgPath), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Logger.getLogger().logInfo(String.format("Screenshot saved successfully to '%s'", imgPath));
    }

    /**
     * Takes the largest of the body and document-element widths, so content wider than the
     * viewport counts. The script's integer result arrives as a Long and is narrowed to int.
     */
    private int getWebsiteWidth() {
        return (int) ((long) driver.executeScript("return Math.max( document.body.scrollWidth, document.body.offsetWidth, document.documentElement.clientWidth, document.documentElement.scrollWidth, document.documentElement.offsetWidth)"));
    }

    /**
     * Scrolls down by half the page height and waits for ready, repeating until a scroll leaves
     * the height unchanged or the height reaches ten times the first reading. A 1000-pixel page
     * that stays 1000 stops after one pass; one that grows to 1500 gets a second pass. The page is
     * left scrolled afterwards.
     */
    private int getWebsiteHeight() { // it can write infinitely long pages at times so it stops at some point
        int initialHeight = (int) ((long) driver.executeScript("return Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight)"));
        int currentHeight = 0;
        // The cap comes from the first reading only: a page first measured at 1200 pixels stops
        // once the current height reaches 12000.
        final int maxHeight = 10 * initialHeight;

        while (currentHeight != initialHeight && currentHeight < maxHeight) {
            initialHeight = (int) ((long) driver.executeScript("return Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight)"));
            int scrollHeight = initialHeight / 2;
            driver.executeScript(String.format("window.scrollBy(0, %s)", scrollHeight));

            // Gives content loaded by the scroll time to appear before the height is read again. A
            // page-ready timeout here ends the whole full-page capture.
            waitGeneXus();

            currentHeight = (int) ((long) driver.executeScript("return Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight)"));
        }

        return currentHeight;
    }


    private double getScalingFactor() {
        double factor;
        try {
             // An integral ratio comes back as a Long, so the result is read as a Number. A script
             // error falls back to a factor of 1.0.
             factor = ((Number) driver.executeScript("return window.devicePixelRatio")).doubleValue();
        } catch (Exception e) {
            factor = 1.0;
        }
        return factor;
    }

    /**
     * Builds a full-page image by scrolling viewport by viewport and copying each capture into one
     * RGB image. If the page fits in one viewport, it returns a single screenshot instead. Any
     * error is logged and rethrown.
     */
    private BufferedImage getEntireScreenshot() {
        try {
            final double scalingFactor = getScalingFactor();

            int originalWidth = getWebsiteWidth();
            // Page sizes are in CSS pixels and captures in device pixels, so both are multiplied
            // by the factor. With a factor of 2, an 800 by 2500 page becomes 1600 by 5000.
            int totalWidth = (int) (originalWidth * scalingFactor);
            int totalHeight = (int) (getWebsiteHeight() * scalingFactor);
            // getWebsiteHeight left the page scrolled, so the view goes back to the top before
            // tiling starts.
            driver.executeScript("window.scrollTo(0, 0)");
            final int originalViewportWidth = (int) (long)(driver.executeScript("return document.body.clientWidth"));
            int viewportWidth = (int) (originalViewportWidth * scalingFactor);
            int viewportHeight = (int) ((long) (driver.executeScript("return window.innerHeight")) * scalingFactor);
            // When the page is no larger than one viewport, a single plain capture is returned and
            // nothing is stitched.
            if (totalWidth <= viewportWidth && totalHeight <= viewportHeight) {
                File screenshot = driver.getScreenshotAs(OutputType.FILE);
                return ImageIO.read(screenshot);
            }

            int newHeight;
            int newWidth;
            List<Rectangle> rectangles = new ArrayList<>();

            // Tiles cover the page row by row, and the last row and column are trimmed to fit.
            // With a 2000-pixel viewport and a 5000-pixel page, rows start at 0, 2000 and 4000,
            // and the last row is only 1000 high.
            for (int y = 0; y < totalHeight; y += viewportHeight) {
                newHeight = viewportHeight;
                if (y + viewportHeight > totalHeight) {
                    newHeight = totalHeight - y;
                }
                for (int x = 0; x < totalWidth; x += viewportWidth) {
                    newWidth = viewportWidth;
                    if (x + viewportWidth > totalWidth) {
                        newWidth = totalWidth - x;
                    }

                    // Selenium's Rectangle constructor takes height before width, which is why
                    // newHeight is the third argument.
                    rectangles.add(new Rectangle(x, y, newHeight, newWidth));
                }
            }

            // The output is RGB, so any transparency in the captures is dropped.
            final BufferedImage stitchedImage = new BufferedImage(totalWidth, totalHeight, BufferedImage.TYPE_INT_RGB);
            final Graphics graphics = stitchedImage.getGraphics();
            Rectangle previous = null;

            for (Rectangle rectangle : rectangles) {
                if (previous != null) {
                    int xDiff = rectangle.x - previous.x;
                    int yDiff = rectangle.y - previous.y;
                    // Scrolls by the offset between tiles rather than to an absolute position. Tiles
                    // are in screenshot pixels and the page scrolls in CSS pixels.
                    driver.executeScript(String.format("window.scrollBy(%d, %d)", (int) (xDiff / scalingFactor), (int) (yDiff / scalingFactor)));
                }
                File screenshot = driver.getScreenshotAs(OutputType.FILE);

                Image screenshotImage = ImageIO.read(screenshot);
                // A full tile is copied from the capture's top-left corner. A trimmed last tile is
                // copied from the capture's right or bottom edge, where the page end appears once
                // scrolling stops at its limit. In the 5000-pixel example the last tile is 1000
                // high, so rows 1000 to 2000 of the 2000-pixel capture are used.
                Rectangle sourceRectangle = new Rectangle(viewportWidth - rectangle.width, viewportHeight - rectangle.height, rectangle.height, rectangle.width);
                graphics.drawImage(screenshotImage, rectangle.x, rectangle.y, rectangle.x + rectangle.width, rectangle.y + rectangle.height, sourceRectangle.x, sourceRectangle.y, sourceRectangle.x + sourceRectangle.width, sourceRectangle.y + sourceRectangle.height, null);
                previous = rectangle;
            }
            return stitchedImage;
        } catch (Exception e) {
            Logger.getLogger().logError(e.getMessage());
            Logger.getLogger().logError(e.getStackTrace().toString());
            throw new RuntimeException(e);
        }
    }
    /**
     * Joins the arguments with commas and no spaces, so ("Click","Grid1","3") gives
     * "Click(Grid1,3)". This text becomes the step's name and parameters in reports, and
     * getImagePathFromParams parses it back.
     */
    private String formatCommand(String commandName, String... args){
        return commandName + "(" + String.join(",", args) + ")";
    }

    /**
     * This two-argument form waits for the page and updates the window map after the action.
     */
    private void execAction(String actionNameAndParams, Runnable action){
        execAction(actionNameAndParams, action, true);
    }


    /**
     * With zero retries, the loops in execAction and execFunction make exactly one attempt, and a
     * failure is reported and thrown at once. onRetryDelay, in seconds, would only apply if
     * maxRetries were raised.
     */
    private final int maxRetries = 0;
    private final int onRetryDelay = 2;
    /**
     * Maps names such as win_ser_local and win_ser_1 to driver window handles. updateWindows keeps
     * it in step with the browser, and switchWindowInternal reads it.
     */
    private final Map<String, String> windows = new HashMap<>();
    /**
     * Ids of frames entered through switchFrameImpl. An id is pushed when a switch lands inside a
     * frame and popped when a switch lands at the top document.
     */
    private final Stack<String> frames = new Stack<>();
    private RemoteWebDriver driver;
    private ElementFinder elementFinder;
    private Browser browser;
    private String remoteUrl;
    private String baseUrl = "";
    private String uploadFileBasePath = "";
    /**
     * All three are in seconds. explicitWaitTimeout goes to ElementFinder; implicitWaitTimeout
     * also bounds each command's WebDriverWait; pageLoadTimeout bounds the page-ready wait.
     */
    private int explicitWaitTimeout = 10;
    private int implicitWaitTimeout = 2;
    private int pageLoadTimeout = 60;
    /**
     * OnError by default. EvidenceMustBeSaved decides from the mode, the command type and the
     * result.
     */
    private CommandsSaveMode screenshotMode = CommandsSaveMode.OnError;
    private CommandsSaveMode htmlMode = CommandsSaveMode.OnError;
    private boolean verifyStopsExecution = false;
    private boolean fullPageScreenshot = false;
    private boolean running = false;
    /**
     * Start of the current command. processAndReportCommand reads it to compute the step's Elapsed
     * time.
     */
    private Instant startTime;
    /**
     * True when the last frame switch ended inside a frame. Clicks and parent-frame switching on
     * Firefox depend on it.
     */
    private boolean iframe = false;
    /**
     * Null until setXmlReporterFilePath is called. Every reported step goes through it.
     */
    private XMLReporter _xmlReporter;
    /**
     * Not final, because destroy replaces it with a new map.
     */
    private Map<String, String> additionalCapabilities = new HashMap<>();

    /**
     * Recovers the image path from the command text built by formatCommand. For
     * "TakeScreenshotById(logo,out/a.png)" the text after "(" is "logo,out/a.png)", its second
     * comma field is "out/a.png)", and cutting at ")" leaves "out/a.png", which is then made
     * canonical. A parse failure or any other step name returns "".
     */
    private String getImagePathFromParams(Step command){
        String returnPath = "";
        switch(command.Name){
            case "TakeScreenshot":
                try {
                    // TakeScreenshot puts the path first, so "TakeScreenshot(out/a.png,1)" yields
                    // "out/a.png".
                    String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[0];
                    returnPath = new File(maybeRelativePath).getCanonicalPath();
                }catch(Exception e){break;}
                break;
            case "TakeScreenshotById":
            case "TakeScreenshotByName":
            case "TakeScreenshotByLinkText":
            case "TakeScreenshotByCSS":
            case "TakeScreenshotByXPath":
                try {
                    String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[1].split(Pattern.quote(")"))[0];
                    returnPath = new File(maybeRelativePath).getCanonicalPath();
                }catch(Exception e){break;}
                break;
            case "TakeScreenshotByControlName":
                // Two parameters mean there is no row. Three mean name, row and path, as in
                // "TakeScreenshotByControlName(Logo,2,out/a.png)", so the path is the third field.
                int paramCount = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(",")).length;
                if (paramCount == 2) {
                    try {
                        String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[1].split(Pattern.quote(")"))[0];
                        returnPath = new File(maybeRelativePath).getCanonicalPath();
                    }catch(Exception e){break;}
                } else {
                    try {
                        String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[2].split(Pattern.quote(")"))[0];
                        returnPath = new File(maybeRelativePath).getCanonicalPath();
                    }catch(Exception e){break;}
                }
                break;
        }
        return returnPath;
    }

    /**
     * Runs one command. Inside a WebDriverWait limited to implicitWaitTimeout, it runs the action
     * and, when waitGeneXus is true, the page wait and window tracking. It then marks the step OK
     * and reports it once. A missing start only logs a warning and does not stop the command.
     */
    private void execAction(String actionNameAndParams, Runnable action, boolean waitGeneXus){
        if(!running){
            Logger.getLogger().logWarn("Start command missing.");
        }
        Step commandResult = new Step(actionNameAndParams);

        startTime = Instant.now();
        int retriesMade = 0;
        Logger.getLogger().logCommand(String.format("%s started", actionNameAndParams));
        while (commandResult.Result != ResultType.OK && retriesMade <= maxRetries) {
            try {
                // WebDriverWait ignores NotFoundException by default. An action that throws
                // NoSuchElementException is therefore run again until implicitWaitTimeout passes,
                // and then fails with a TimeoutException. Any other exception ends the wait at
                // once. As a result, the action may execute more than once.
                new WebDriverWait(driver, Duration.ofSeconds(implicitWaitTimeout)).until(t -> {
                    action.run();
                    postActionProcessing(waitGeneXus);
                    commandResult.Result = ResultType.OK;
                    // A screenshot command records its own file as evidence.
                    // processAndReportCommand sees a non-empty Screenshot and takes no extra
                    // capture.
                    if(commandResult.Name.startsWith("TakeScreenshot")){
                        commandResult.Screenshot = getImagePathFromParams(commandResult);
                    }
                    return true;
                });
            } catch (Exception ex) {
                // With maxRetries at 0 this branch is always taken. The error is logged, the step
                // gets ERROR and the page title, evidence is saved and reported, and the failure
                // is rethrown naming the command.
                if (retriesMade == maxRetries) {
                    Logger.getLogger().logError(ex.getMessage());
                    processError(ex, commandResult);
                    processAndReportCommand(commandResult, CommandType.Action);
                    throw new RuntimeException(String.format("Command %s failed", commandResult.NameAndParams), ex);
                } else {
                    try {
                        Thread.sleep(secsToMillis(onRetryDelay));
                    } catch (InterruptedException ignored) {}
                }
            }
            retriesMade++;
        }
        // Reached only when the action succeeded.
        processAndReportCommand(commandResult, CommandType.Action);
    }

    /**
     * The window map is updated only after the page reports ready, and only for actions that asked
     * for the page wait.
     */
    private void postActionProcessing(boolean waitGeneXus) {
        if (waitGeneXus) {
            waitGeneXus();
            updateWindows();
        }
    }

    @SuppressWarnings("WhileLoopReplaceableByForEach")
    private void updateWindows() {
        try {
            final Set<String> actualWindows = driver.getWindowHandles();
            int virtualWindows = windows.size();

            if (virtualWindows == actualWindows.size()) {
                return;
            }

            if (virtualWindows > actualWindows.size()) {
                Iterator<Map.Entry<String, String>> iter = windows.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> virtualWindow = iter.next();
                    if (!actualWindows.contains(virtualWindow.getValue())) {
                        // The entry is removed during iteration and the loop breaks at once, so
                        // the iterator is not advanced after the map changed.
                        windows.remove(virtualWindow.getKey());
                        break;
                    }
                }
            } else {
                for (String actualWindow : actualWindows) {
                    if (!windows.containsValue(actualWindow)) {
                        // The first tracked window is called "win_ser_local" and later ones
                        // "win_ser_" plus the current map size, or the next number that no
                        // open window has. With "win_ser_local" and "win_ser_1" present, the
                        // next window becomes "win_ser_2".
                        if (windows.size() == 0) {
                            windows.put("win_ser_local", actualWindow);
                        } else {
                            int number = windows.size();
                            while (windows.containsKey("win_ser_" + number)) number++;
                            windows.put("win_ser_" + number, actualWindow);
                        }
                        break;
                    }
                }
            }
            // Logs both lists at debug level, so driver handles can be compared with the names
            // tests use.
            logOpenedWindows();
        } catch (Exception ignored) {
        }
    }

    private void logOpenedWindows() {
        for (String window : driver.getWindowHandles()) {
            Logger.getLogger().logDebug("Driver window -> " + window);
        }
        for (Map.Entry<String, String> virtualWindow : windows.entrySet()) {
            Logger.getLogger().logDebug( String.format("GXtest window -> %s, %s", virtualWindow.getKey(), virtualWindow.getValue()));
        }
    }

    /**
     * Functions default to waiting for the page before they run.
     */
    private Object execFunction(String functionNameAndParams, Supplier<Object> function){
        return execFunction(functionNameAndParams, function, true);
    }

    /**
     * Unlike execAction, the page wait comes before the function and outside the timing, since
     * startTime is set after it. ResultToString converts the result into the step's Obtained
     * value.
     */
    private Object execFunction(String functionNameAndParams, Supplier<Object> function, boolean waitGeneXus){
        if(!running){
            Logger.getLogger().logWarn("Start command missing.");
        }
        Object functionResult = null;
        Step commandResult = new Step(functionNameAndParams);
        if (waitGeneXus) {
            waitGeneXus();
        }
        startTime = Instant.now();
        Logger.getLogger().logCommand(String.format("%s started", functionNameAndParams));
        for (int retriesMade = 0; commandResult.Result != ResultType.OK && retriesMade <= maxRetries; retriesMade++) {
            try {
                // FluentWait keeps polling while the value is null or false, so the result is
                // wrapped in an Optional. A false or null answer from the function then ends the
                // wait at once and comes back as false or null. Not-found exceptions are retried
                // until implicitWaitTimeout, as in execAction.
                functionResult = new WebDriverWait(driver, Duration.ofSeconds(implicitWaitTimeout))
                        .until(t -> Optional.ofNullable(function.get()))
                        .orElse(null);
                commandResult.Result = ResultType.OK;
            } catch (Exception ex) {
                if (retriesMade == maxRetries) {
                    Logger.getLogger().logError(ex.getMessage());
                    processError(ex, commandResult);
                    processAndReportCommand(commandResult, CommandType.Function);
                    throw new RuntimeException(String.format("Command %s failed", commandResult.NameAndParams), ex);
                } else {
                    try {
                        Thread.sleep(secsToMillis(onRetryDelay));
                    } catch (InterruptedException ignored) {}
                }
            }
        }
        commandResult.Obtained = ResultToString(functionResult);
        if (commandResult.Name.equals("CompareImage")) {
            // CompareImage returns ReturnVals, and its image route becomes the step's evidence.
            // This also prevents an automatic screenshot for this step.
            commandResult.Screenshot = ((ReturnVals)functionResult).ImgRoute;
        }

        processAndReportCommand(commandResult, CommandType.Function);
        return functionResult;
    }

    /**
     * Fractions are truncated: 2.9 becomes 2, both for the stored value and for the driver. Before
     * start only the value is stored, and start applies it. The stored value also limits each
     * command's WebDriverWait.
     */
    public void setImplicitWaitTimeout(double seconds){
        implicitWaitTimeout = (int)seconds;
        if(driver != null){
            driver.manage().timeouts().implicitlyWait(Duration.ofSeconds((long)seconds));
            Logger.getLogger().logInfo(String.format("Implicit wait timeout set to %d seconds", implicitWaitTimeout));
            elementFinder.setImplicitWaitTimeout(implicitWaitTimeout);
        }
    }
    /**
     * Truncated to whole seconds and forwarded to the element finder when one exists. start
     * forwards the stored value once the finder is created.
     */
    public void setExplicitWaitTimeout(double seconds){
        explicitWaitTimeout = (int)seconds;
        Logger.getLogger().logInfo(String.format("Explicit wait timeout set to %d seconds", explicitWaitTimeout));
        if(elementFinder != null)
            elementFinder.setExplicitWaitTimeout(explicitWaitTimeout);
    }
    /**
     * Truncated to whole seconds; it also limits the second phase of waitGeneXus. It is applied to
     * the driver only when one exists.
     */
    public void setPageLoadTimeout(double seconds){
        pageLoadTimeout = (int)seconds;
        if(driver != null){
            driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds((long)seconds));
            Logger.getLogger().logInfo(String.format("Page load timeout set to %d seconds", pageLoadTimeout));
        }
    }
    /**
     * The path is stored even when it is missing or not a directory; those cases only log
     * warnings. An empty value is stored without any check.
     */
    public void setFileUploadBasePath(String BasePath){
        uploadFileBasePath = BasePath;
        if(!isNullOrEmpty(BasePath)) {
            File directory = new File(BasePath);
            if(!directory.exists()){
                Logger.getLogger().logWarn(String.format("Directory '%s' set as base path was not found.", BasePath));
            }
            else if(! directory.isDirectory()){
                Logger.getLogger().logWarn(String.format("Path '%s' is not a directory.", BasePath));
            }
        }
        Logger.getLogger().logInfo(String.format("File upload base path set to '%s'", uploadFileBasePath));
    }

    /**
     * The path is resolved when this method is called, before the command runs, and the full path
     * appears in the logged command. Sending the path as keys to the file input performs the
     * upload.
     */
    public void fileUploadByID(String ID, String FileName) {
        String filePath = getFullFilePath(uploadFileBasePath, FileName);
        sendKeysToElement("FileUploadByID", SearchBy.Id, ID, filePath);
    }

    public void fileUploadByName(String Name, String FileName) {
        String filePath = getFullFilePath(uploadFileBasePath, FileName);
        sendKeysToElement("FileUploadByName", SearchBy.Name, Name, filePath);
    }

    public void fileUploadByCSS(String CSS, String FileName) {
        String filePath = getFullFilePath(uploadFileBasePath, FileName);
        sendKeysToElement("FileUploadByCSS", SearchBy.CSS, CSS, filePath);
    }

    public void fileUploadByXPath(String XPath, String FileName) {
        String filePath = getFullFilePath(uploadFileBasePath, FileName);
        sendKeysToElement("FileUploadByXPath", SearchBy.XPath, XPath, filePath);
    }

    /**
     * Uses the default wait, so the page must be ready before the title is read.
     */
    public String getTitle(){
        return (String)execFunction("GetTitle()", () -> driver.getTitle());
    }

    public String getAttributeByID(String id, String attribute) {
        return getElementAttribute("GetAttributeByID", SearchBy.Id, id, attribute);
    }

    /**
     * Returns whatever getAttribute gives, including null for an absent attribute. execFunction
     * passes that null back unchanged.
     */
    private String getElementAttribute(String actionId, SearchBy by, String elementSelector, String attributeName) {
        return (String)execFunction(formatCommand(actionId,elementSelector,attributeName),() ->
                elementFinder.find(by, elementSelector)
                        .getAttribute(attributeName));
    }

    public String getAttributeByName(String name, String attribute) {
        return getElementAttribute("GetAttributeByName", SearchBy.Name, name, attribute);
    }

    public String getAttributeByCSS(String css, String attribute) {
        return getElementAttribute("GetAttributeByCSS", SearchBy.CSS, css, attribute);
    }

    public String getAttributeByXPath(String xPath, String attribute) {
        return getElementAttribute("GetAttributeByXPath", SearchBy.XPath, xPath, attribute);
    }

    public String getAttributeByLinkText(String linkText, String attribute) {
        return getElementAttribute("GetAttributeByLinkText", SearchBy.LinkText, linkText, attribute);
    }

    public void setAttributeByID(String id, String attribute, String value) {
        setElementAttribute("SetAttributeByID", SearchBy.Id, id, attribute, value);
    }

    /**
     * Sets the attribute by script on the found element, so attributes that WebDriver cannot
     * change directly can still be set. The page wait follows the action.
     */
    private void setElementAttribute(String actionId, SearchBy by, String elementSelector, String attributeName, String attributeValue) {
        execAction(formatCommand(actionId, elementSelector, attributeName, attributeValue), () ->
                driver.executeScript("arguments[0].setAttribute(arguments[1], arguments[2]);",
                        elementFinder.find(by, elementSelector), attributeName, attributeValue));
    }

    public void setAttributeByName(String name, String attribute, String value) {
        setElementAttribute("SetAttributeByName", SearchBy.Name, name, attribute, value);
    }

    public void setAttributeByCSS(String css, String attribute, String value) {
        setElementAttribute("SetAttributeByCSS", SearchBy.CSS, css, attribute, value);
    }

    public void setAttributeByXPath(String xPath, String attribute, String value) {
        setElementAttribute("SetAttributeByXPath", SearchBy.XPath, xPath, attribute, value);
    }

    public void setAttributeByLinkText(String linkText, String attribute, String value) {
        setElementAttribute("SetAttributeByLinkText", SearchBy.LinkText, linkText, attribute, value);
    }

    public String getTextByID(String id) {
        return getElementText("GetTextByID", SearchBy.Id, id);
    }

    /**
     * Reads innerText through getAttribute, which gives the element's rendered text.
     */
    private String getElementText(String actionId, SearchBy by, String elementSelector){
        return (String)execFunction(formatCommand(actionId, elementSelector), () -> {
            return elementFinder.find(by, elementSelector).getAttribute("innerText");
        });
    }

    public String getTextByName(String name) {
        return getElementText("GetTextByName", SearchBy.Name, name);
    }

    public String getTextByCSS(String css) {
        return getElementText("GetTextByCSS", SearchBy.CSS, css);
    }

    public String getTextByXPath(String xPath) {
        return getElementText("GetTextByXPath", SearchBy.XPath, xPath);
    }

    public String getTextByLinkText(String linkText) {
        return getElementText("GetTextByLinkText", SearchBy.LinkText, linkText);
    }

    public String getValueByID(String id) {
        return getElementValue("GetValueByID", SearchBy.Id, id);
    }

    /**
     * Reads value through getAttribute, so input fields report their current content.
     */
    private String getElementValue(String actionId, SearchBy by, String elementSelector){
        return (String)execFunction(formatCommand(actionId, elementSelector), () -> {
            return elementFinder.find(by, elementSelector).getAttribute("value");
        });
    }

    public String getValueByName(String name) {
        return getElementValue("GetValueByName", SearchBy.Name, name);
    }

    public String getValueByCSS(String css) {
        return getElementValue("GetValueByCSS", SearchBy.CSS, css);
    }

    public String getValueByXPath(String xPath) {
        return getElementValue("GetValueByXPath", SearchBy.XPath, xPath);
    }

    public String getSource(){
        return (String)execFunction("GetSource()", () -> driver.getPageSource());
    }

    /**
     * Passes false, so the alert text is read without running the page-ready script first.
     */
    public String getAlertText(){
        return (String)execFunction("GetAlertText()", () -> {
            return driver.switchTo().alert().getText();
        }, false);
    }

    public void alertAccept(){
        // Unlike alertSendKeys, this waits for the page after the alert closes.
        execAction("AlertAccept()", () -> driver.switchTo().alert().accept(), true);
    }

    public void alertDismiss(){
        execAction("AlertDismiss()", () -> driver.switchTo().alert().dismiss(), true);
    }

    /**
     * Only an exact key token such as "{ENTER}" is translated; any other text is typed as given.
     */
    public void alertSendKeys(String text){
        execAction(formatCommand("AlertSendKeys", text),
                () -> driver.switchTo().alert().sendKeys(applyKeys(text)), false);
    }
    /**
     * Matches the whole string only: "{TAB}" becomes the tab key, while "a{TAB}" is sent
     * literally.
     */
    private String applyKeys(String text) {
        return KEYS_MAP.containsKey(text) ? KEYS_MAP.get(text).toString() : text;
    }

    public void alertAuth(String userName, String password){
        execAction(formatCommand("AlertAuth", userName, "****"),
                () -> driver.navigate().to(driver.getCurrentUrl().replaceFirst("://([^/]*@)?",
                        "://" + encodeUrlPart(userName) + ":" + encodeUrlPart(password) + "@")));
    }

    /**
     * URLEncoder encodes for forms and writes spaces as "+". Replacing "+" with "%20" suits a URL,
     * and literal plus signs are already "%2B" by then, so they survive.
     */
    private String encodeUrlPart(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Passes false; switchWindowInternal updates the window map itself before choosing a handle.
     */
    public void switchWindow(String windowID){
        execAction(formatCommand("SwitchWindow", windowID), () -> {
            switchWindowInternal(windowID);
        }, false);
    }

    /**
     * Resolves windowID in this order: a number is an index into the handle set, and a known name
     * maps through windows. "win_ser_local" falls back to index 0, any other unknown "win_ser_"
     * name throws, and any other text is used as a raw handle. Empty or null picks the last
     * handle. For example, "1" selects the second handle in the set's iteration order.
     */
    private void switchWindowInternal(String windowID){
        // Handles are read before updateWindows, so numeric and default selection use the set as
        // it was on entry.
        final Set<String> windowHandles = driver.getWindowHandles();
        updateWindows();
        String windowHandle = "";

        if (windowID != null && !windowID.isEmpty()) {
            try {
                windowHandle = getWindowHandleFrom(windowHandles, Integer.parseInt(windowID));
            } catch (NumberFormatException e) {

                if (windows.containsKey(windowID)) {
                    windowHandle = windows.get(windowID);
                } else if (windowID.startsWith("win_ser_")) {
                    if ("win_ser_local".equals(windowID)) {
                        windowHandle = getWindowHandleFrom(windowHandles, 0);
                    } else {
                        throw new NoSuchWindowException("Invalid Window ID: " + windowID);
                    }
                } else {
                    windowHandle = windowID;
                }
            }
        } else {
            windowHandle = getWindowHandleFrom(windowHandles, windowHandles.size() - 1);
        }

        driver.switchTo().window(windowHandle);
        // ElementFinder is given the driver again after every window or frame change.
        elementFinder.updateDriver(driver);
    }

    /**
     * Indexes by skipping into the collection's iteration order. An index out of range, including
     * -1 for an empty set, throws NoSuchWindowException.
     */
    private String getWindowHandleFrom(Collection<String> windowHandles, int index)
    {
        if(index < 0 || index >= windowHandles.size())
            throw new NoSuchWindowException("Invalid Window ID: " + index);

        return windowHandles.stream().skip(index).findFirst().orElse(null);
    }

    /**
     * With an id, it first switches to that window; without one, it closes the current window. The
     * driver stays on the closed window until the next switchWindow.
     */
    public void closeWindow(String windowID){
        execAction(formatCommand("CloseWindow", windowID), () -> {
            if (windowID != null && !windowID.isEmpty()) {
                switchWindowInternal(windowID);
            }
            driver.close();
        }, false);
    }

    /**
     * An interrupt during the retry pause is printed, and the command still reports OK.
     */
    public void switchFrame(String frameID){
        execAction(formatCommand("SwitchFrame", frameID), () -> {
            try {
                switchFrameInternal(frameID);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }, false);
    }

    /**
     * Retries once: a NoSuchFrameException leads to a one-second pause and a second attempt. A
     * failure of that attempt propagates.
     */
    public void switchFrameInternal(String frameID) throws InterruptedException {
        try {
            switchFrameImpl(frameID);
        }
        catch (NoSuchFrameException e) {
            Thread.sleep(1000);
            switchFrameImpl(frameID);
        }
    }

    /**
     * Accepts "relative=top" or empty for the top document, "index=N" for a frame number,
     * "relative=parent", or a frame name or id. "index=2" switches to the frame at index 2, the
     * third one.
     */
    private void switchFrameImpl(String frame) {
        if (frame == null || frame.isEmpty() || "relative=top".equals(frame)) {
            driver.switchTo().defaultContent();
        } else if (frame.startsWith("index=")) {
            driver.switchTo().frame(Integer.parseInt(frame.split("=")[1]));
        } else if ("relative=parent".equals(frame)) {
            // On Firefox, inside a frame with exactly one id stacked, this goes to the top
            // document instead of calling parentFrame.
            if (browser == Utils.Browser.Firefox && iframe && frames.size() == 1) {
                driver.switchTo().defaultContent();
            } else {
                driver.switchTo().parentFrame();
            }
        } else {
            driver.switchTo().frame(frame);
        }
        // Asks the page which frame element holds the current context; null means the top
        // document. A frame without an id returns "", which still counts as inside a frame.
        String frameId = (String) driver.executeScript("if (self.frameElement == undefined) return null; else return self.frameElement.id;");
        if (frameId != null) {
            iframe = true;
            // Landing in a frame pushes its id, including a parent that is itself a frame. Landing
            // at the top pops a single id.
            frames.push(frameId);
            Logger.getLogger().logDebug(String.format("Got inside frame %s", frameId));
        } else {
            iframe = false;
            if (frames.size() > 0) {
                Logger.getLogger().logDebug(String.format("Got outside frame %s. Back to default content.", frames.pop()));
            }
        }
        elementFinder.updateDriver(driver);
    }

    /**
     * Cache of the page-ready script; an empty value means it has not been read yet.
     */
    private String waitGXJS = "";
    private static final String WAIT_STATEMENT_FILENAME = "gxtest_waiter.js";

    /**
     * Waits in two phases. First it waits up to one second for the page to report not ready, so a
     * load that starts just after an action is not taken for a ready page. Then it waits up to
     * pageLoadTimeout for ready. Only a timeout in the second phase escapes, as TimeoutException;
     * other errors, including a missing script file, are logged and end the wait.
     */
    private void waitGeneXus()
    {
        Logger.getLogger().logDebug("Waiting page ready start");
        try {
            readWaitGXFunction();

            // briefly wait for the page to report it is not ready yet
            try {
                new WebDriverWait(driver, Duration.ofSeconds(1)).until((t)-> !getGeneXusReady());
            }
            catch (Exception ignored) {}

            new WebDriverWait(driver, Duration.ofSeconds(pageLoadTimeout)).until((t)-> getGeneXusReady());
        }
        catch(TimeoutException e) {
            Logger.getLogger().logDebug("Exception waiting page ready: " + e.getMessage());
            // Replaces the original exception with one that has a fixed message; the original text
            // appears only in the debug log.
            throw new TimeoutException("Exception waiting page ready");
        }
        catch (Exception e) {
            Logger.getLogger().logError("WaitGeneXus exception: " + e.getMessage());
        }
        Logger.getLogger().logDebug("Waiting page ready ended");
    }

    /**
     * Returns true only when the script returns Boolean true. A window, frame or alert problem
     * counts as ready, and other WebDriver errors propagate. Anything else, such as a non-Boolean
     * result failing the cast, is logged and counts as not ready.
     */
    private boolean getGeneXusReady() {
        try {
            Object res = driver.executeScript(waitGXJS);
            return res != null && (boolean)res;
        } catch (NoSuchWindowException | NoSuchFrameException | UnhandledAlertException noSuch) {
            // window, frame or alert unavailable: treat the page as ready
            return true;
        } catch (WebDriverException webDriverException) {
            Logger.getLogger().logError("WebDriverException: " + webDriverException.getMessage());
            throw webDriverException;
        } catch (Exception e) {
            Logger.getLogger().logError("GetGeneXusReady exception: " + e.getClass().getTypeName() + " => " + e.getMessage());
        }
        return false;
    }

    /**
     * Each waitBy method delegates to waitForElement with its lookup type and visibility flag. The
     * command then also waits for the page, because it uses the default execAction.
     */
    public void waitByID(String id, boolean visible){
        execAction(formatCommand("WaitById", id, Boolean.toString(visible)),
                () -> waitForElement(SearchBy.Id, id, visible));
    }

    public void waitByName(String name, boolean visible){
        execAction(formatCommand("WaitByName", name, Boolean.toString(visible)),
                () -> waitForElement(SearchBy.Name, name, visible));
    }

    public void waitByCSS(String css, boolean visible){
        execAction(formatCommand("WaitByCSS", css, Boolean.toString(visible)),
                () -> waitForElement(SearchBy.CSS, css, visible));
    }

    public void waitByXPath(String xPath, boolean visible){
        execAction(formatCommand("WaitByXPath", xPath, Boolean.toString(visible)),
                () -> waitForElement(SearchBy.XPath, xPath, visible));
    }

    public void waitByLinkText(String linkText, boolean visible){
        execAction(formatCommand("WaitByLinkText", linkText, Boolean.toString(visible)),
                () -> waitForElement(SearchBy.LinkText, linkText, visible));
    }

    /**
     * Stores visible on the search options, which ElementFinder.waitForElement receives together
     * with true.
     */
    private void waitForElement(SearchBy by, String selector, boolean visible) {
        SearchOptions options = createSearchOptions(by, selector);
        options.Visible = visible;
        elementFinder.waitForElement(options, true);
    }

    /**
     * Returns "" when the script returns nothing, and the result's toString otherwise. A script
     * returning 3 yields "3", and a list yields its Java string form.
     */
    public String scriptEval(String script) {
        return (String)execFunction(formatCommand("ScriptEval", script),() -> {
            final Object returned = driver.executeScript(script);
            return returned != null ? returned.toString() : "";
        });
    }

    public void go(String url)
    {
        final String goUrl = url.contains("://") ? url : baseUrl + url;
        execAction(formatCommand("Go",goUrl), () -> driver.navigate().to(goUrl));
    }

    /**
     * Navigation commands wait for the page and track windows afterwards.
     */
    public void goBack(){
        execAction("GoBack()", () -> driver.navigate().back());
    }

    public void goForward(){
        execAction("GoForward()", () -> driver.navigate().forward());
    }

    public void refresh(){
        execAction("Refresh()", () -> driver.navigate().refresh());
    }

    public void keysByID(String id, String text){
        sendKeysToElement("KeysByID", SearchBy.Id, id, text);
    }

    /**
     * Sends the whole text through applyKeys and, unlike typeToElement, does not clear the field
     * first.
     */
    private void sendKeysToElement(String actionId, SearchBy by, String elementSelector, String text) {
        execElementAction(formatCommand(actionId, elementSelector, text), by, elementSelector, (e) -> {
            e.sendKeys(applyKeys(text));
        });
    }

    /**
     * Row -1 means no row.
     */
    private void execElementAction(String actionId, SearchBy by, String elementSelector, Consumer<WebElement> elementAction) {
        execElementAction(actionId, by, elementSelector, -1, elementAction);
    }

    /**
     * Finds the element in its own wait, nested inside the command's wait, that also ignores stale
     * references. An element replaced in the page during the lookup is therefore searched for
     * again, for up to implicitWaitTimeout. Only then is the element passed to the consumer.
     */
    private void execElementAction(String actionId, SearchBy by, String elementSelector, int row, Consumer<WebElement> elementAction) {
        execAction(actionId, () -> {
            final FluentWait<WebDriver> wait =
                    new WebDriverWait(driver, Duration.ofSeconds(implicitWaitTimeout))
                            .ignoring(StaleElementReferenceException.class);
            WebElement element = wait.until(t -> {
                return elementFinder.find(by, elementSelector, row);
            });
            elementAction.accept(element);
        });
    }

    public void keysByName(String name, String text){
        sendKeysToElement("KeysByName", SearchBy.Name, name, text);
    }

    public void keysByCSS(String css, String text){
        sendKeysToElement("KeysByCSS", SearchBy.CSS, css, text);
    }

    public void keysByXPath(String xPath, String text){
        sendKeysToElement("KeysByXPath", SearchBy.XPath, xPath, text);
    }

    public void typeByID(String id, String text) {
        execAction(formatCommand("TypeByID", id, text), () -> typeToElement(SearchBy.Id, id, text));
    }

    private void typeToElement(SearchBy by, String selector, String text) {
        typeToElement(by, selector, text, -1);
    }

    /**
     * Tries the native route first, except on IE. It clears the field, sends an empty string,
     * waits for the page, then types; empty text fires an input event instead. If the native route
     * did not run, or the field's value then differs from text, the value is set by script. For
     * example, a page that reformats the typed value triggers this. The script route fires input
     * and change events afterwards. A stale element is looked up again and goes straight to the
     * script route.
     */
    private void typeToElement(SearchBy by, String selector, String text, int row){
        boolean nativeWayTried = false;
        boolean nativeWayWorked = false;
        WebElement element = null;

        try {
            element = elementFinder.find(by, selector, row);
            if(browser != Browser.IE) {
                nativeWayTried = true;
                element.clear();
                element.sendKeys("");
                waitGeneXus();
                if(!isNullOrEmpty(text)) {
                    element.sendKeys(applyKeys(text));
                } else {
                    driver.executeScript("var event = document.createEvent('HTMLEvents');event.initEvent('input', true, true);arguments[0].dispatchEvent(event);", element);
                }
                nativeWayWorked = true;
            }
        } catch(StaleElementReferenceException stExc){
            element = elementFinder.find(by, selector, row);
        } catch(Exception exc) {
            Logger.getLogger().logWarn(String.format("Type failed. %s",exc.getMessage()));
        }
        // Because of the short-circuit, the value comparison runs only after native typing
        // succeeded.
        if (! (nativeWayWorked && element.getAttribute("value").equals(text)) ) {
            if (nativeWayTried) {
                Logger.getLogger().logDebug(String.format("(Type) Trying to set %s by JavaScript", text));
            }
            driver.executeScript("arguments[0].focus();", element);
            driver.executeScript("arguments[0].select();", element);
            waitGeneXus();
            driver.executeScript("arguments[0].value = arguments[1];", element, text);
            driver.executeScript("var event = document.createEvent('HTMLEvents');event.initEvent('input', true, true);arguments[0].dispatchEvent(event);", element);
            driver.executeScript("var event = document.createEvent('HTMLEvents'); event.initEvent('change', true, true); arguments[0].dispatchEvent(event);", element);
        }
    }

    public void typeByName(String name, String text){
        execAction(formatCommand("TypeByName", name, text), () -> typeToElement(SearchBy.Name, name, text));
    }

    public void typeByCSS(String css, String text){
        execAction(formatCommand("TypeByCSS", css, text), () -> typeToElement(SearchBy.CSS, css, text));
    }

    public void typeByXPath(String xPath, String text){
        execAction(formatCommand("TypeByXPath", xPath, text), () -> typeToElement(SearchBy.XPath, xPath, text));
    }

    public void clickByID(String id){
        clickElement("ClickById", SearchBy.Id, id);
    }

    private void clickElement(String actionId, SearchBy by, String elementSelector) {
        clickElement(actionId, by, elementSelector, -1);
    }

    /**
     * Looks up the element directly, without the stale-reference wait used by execElementAction. A
     * NoSuchElementException is still retried through the command's own wait.
     */
    private void clickElement(String actionId, SearchBy by, String elementSelector, int row) {
        execAction(formatCommand(actionId, elementSelector), () -> clickElement(elementFinder.find(by, elementSelector,row)));
    }

    /**
     * Firefox inside a frame always clicks by script. Elsewhere a native click is tried first. Any
     * WebDriverException, such as an intercepted click, falls back to a script click fired
     * directly on the element.
     */
    private void clickElement(WebElement element) {
        if (browser == Utils.Browser.Firefox && iframe) {
            driver.executeScript("arguments[0].click();", element);
        } else {
            try {
                element.click();
            } catch (WebDriverException ignored) {
                driver.executeScript("arguments[0].click();", element);
            }
        }
    }

    public void clickByName(String name){
        clickElement("ClickByName", SearchBy.Name, name);
    }

    public void clickByCSS(String css){
        clickElement("ClickByCSS", SearchBy.CSS, css);
    }

    public void clickByXPath(String xPath){
        clickElement("ClickByXPath", SearchBy.XPath, xPath);
    }

    public void clickByLinkText(String linkText){
        clickElement("ClickByLinkText", SearchBy.LinkText, linkText);
    }

    public void doubleClickByID(String id){
        doubleClickElement("DoubleClickByID", SearchBy.Id, id);
    }

    /**
     * Performs a double click through the Actions API on the found element.
     */
    private void doubleClickElement(String actionId, SearchBy by, String elementSelector) {
        execElementAction(formatCommand(actionId, elementSelector), by, elementSelector, (e) -> {
            new Actions(driver).doubleClick(e).perform();
        });
    }

    public void doubleClickByName(String name){
        doubleClickElement("DoubleClickByName", SearchBy.Name, name);
    }

    public void doubleClickByCSS(String css){
        doubleClickElement("DoubleClickByCSS", SearchBy.CSS, css);
    }

    public void doubleClickByXPath(String xPath){
        doubleClickElement("DoubleClickByXPath", SearchBy.XPath, xPath);
    }

    public void mouseMoveByID(String id){
        moveMouseToElement("MouseMoveByID", SearchBy.Id, id);
    }

    /**
     * Only moves the pointer over the element; nothing is clicked.
     */
    private void moveMouseToElement(String actionId, SearchBy by, String elementSelector) {
        execElementAction(formatCommand(actionId, elementSelector), by, elementSelector, (e) -> {
            new Actions(driver).moveToElement(e).perform();
        });
    }

    public void mouseMoveByName(String name){
        moveMouseToElement("MouseMoveByName", SearchBy.Name, name);
    }

    public void mouseMoveByCSS(String css){
        moveMouseToElement("MouseMoveByCSS", SearchBy.CSS, css);
    }

    public void mouseMoveByXPath(String xPath){
        moveMouseToElement("MouseMoveByXPath", SearchBy.XPath, xPath);
    }

    public void mouseMoveByLinkText(String linkText){
        moveMouseToElement("MouseMoveByLinkText", SearchBy.LinkText, linkText);
    }

    public void selectByID(String id, String text){
        selectElementText("SelectByID", SearchBy.Id, id, text);
    }

    /**
     * The option's visible text must match exactly. Select throws if the element is not a select
     * element.
     */
    private void selectElementText(String actionId, SearchBy by, String elementSelector, String text) {
        execElementAction(formatCommand(actionId, elementSelector, text), by, elementSelector, (e) -> {
            new Select(e).selectByVisibleText(text);
        });
    }

    public void selectByName(String name, String text){
        selectElementText("SelectByName", SearchBy.Name, name, text);
    }

    public void selectByCSS(String css, String text){
        selectElementText("SelectByCSS", SearchBy.CSS, css, text);
    }

    public void selectByXPath(String xPath, String text){
        selectElementText("SelectByXPath", SearchBy.XPath, xPath, text);
    }

    public void submitByID(String id){
        submitElement("SubmitByID", SearchBy.Id, id);
    }

    /**
     * WebElement.submit submits the form that contains the element.
     */
    private void submitElement(String actionId, SearchBy by, String elementSelector) {
        execElementAction(formatCommand(actionId, elementSelector), by, elementSelector, (e) -> {
            e.submit();
        });
    }

    public void submitByName(String name){
        submitElement("SubmitByName", SearchBy.Name, name);
    }

    public void submitByCSS(String css){
        submitElement("SubmitByCSS", SearchBy.CSS, css);
    }

    public void submitByXPath(String xPath){
        submitElement("SubmitByXPath", SearchBy.XPath, xPath);
    }

    public void submitByLinkText(String linkText){
        submitElement("SubmitByLinkText", SearchBy.LinkText, linkText);
    }

    public void editContentByID(String id, String text){
        editElementContent("EditContentByID", SearchBy.Id, id, text);
    }

    /**
     * Reads isContentEditable as a DOM property and compares it with the string "true". The text
     * is JSON-encoded into a JavaScript string literal, so quotes and line breaks survive: He said
     * "hi" becomes "He said \"hi\"". A non-editable element throws NoSuchElementException, which
     * the command's wait treats as not found and retries until the timeout.
     */
    private void editElementContent(String actionId, SearchBy by, String elementSelector, String text) {
        execElementAction(formatCommand(actionId, elementSelector, text), by, elementSelector, (e) -> {
            if ("true".equals(e.getDomProperty("isContentEditable"))) {
                driver.executeScript("arguments[0].innerHTML = " + new Json().toJson(text), e);
            }
            else {
                throw new NoSuchElementException(String.format("The element (%s) is not contenteditable element", elementSelector));
            }
        });
    }

    public void editContentByName(String name, String text){
        editElementContent("EditContentByName", SearchBy.Name, name, text);
    }

    public void editContentByCSS(String css, String text){
        editElementContent("EditContentByCSS", SearchBy.CSS, css, text);
    }

    public void editContentByXPath(String xPath, String text){
        editElementContent("EditContentByXPath", SearchBy.XPath, xPath, text);
    }

    public void editContentByLinkText(String linkText, String text){
        editElementContent("EditContentByLinkText", SearchBy.LinkText, linkText, text);
    }

    /**
     * Uses verifyStopsExecution to decide whether a false value stops the test.
     */
    public void verify(boolean Value) {
        verifyInternal(new Step("Verify"), Value, verifyStopsExecution);
    }
    public void verify(boolean Value, boolean StopExecution) {
        verifyInternal(new Step("Verify"), Value, StopExecution);
    }
    public void verify(boolean Value, boolean StopExecution, String Message) {
        verifyInternal(new Step("Verify", Message), Value, StopExecution);
    }

    /**
     * The value is already computed, so the only browser call is reading the page title on
     * failure. A false value gives an ERROR step, with evidence as configured. Reporting comes
     * before the optional exception, so a stopped test still has the failed step in its report.
     */
    private void verifyInternal(Step command, boolean value, boolean stopExecution) throws RuntimeException{
        try{
            if(value){
                command.Result = ResultType.OK;
            }
            else{
                processError(String.format("%s failed", command.NameAndParams), command);
            }
        }
        catch(Exception e){
            processError(String.format("%s failed: %s", command.NameAndParams, e.getMessage()), command);
        }
        processAndReportCommand(command, CommandType.Verify);
        if(!value && stopExecution){
            throw new RuntimeException(String.format("%s failed. Test execution stopped.", command.NameAndParams));
        }
    }

    /**
     * Case-sensitive substring search in the visible text of the body element.
     */
    public boolean appearText(String text) {
        return (boolean) execFunction(formatCommand("AppearText", text),() -> {
            return driver.findElement(By.tagName("body")).getText().contains(text);
        });
    }

    private boolean isElementFocused(String actionId, SearchBy by, String elementSelector) {
        return (boolean)execFunction(formatCommand(actionId, elementSelector),() ->
                isElementFocused(elementFinder.find(by, elementSelector)));
    }

    /**
     * Compares the active element with the found one through equals. A null active element means
     * nothing has focus.
     */
    private boolean isElementFocused(WebElement element) {
        WebElement activeElement = driver.switchTo().activeElement();
        if (activeElement == null) {
            return false;
        }
        return activeElement.equals(element);
    }

    public boolean isElementFocusedByID(String ID) {
        return isElementFocused("IsElementFocusedByID", SearchBy.Id, ID);
    }

    public boolean isElementFocusedByName(String Name) {
        return isElementFocused("IsElementFocusedByName", SearchBy.Name, Name);
    }

    public boolean isElementFocusedByCSS(String CSS) {
        return isElementFocused("IsElementFocusedByCSS", SearchBy.CSS, CSS);
    }

    public boolean isElementFocusedByXPath(String XPath) {
        return isElementFocused("IsElementFocusedByXPath", SearchBy.XPath, XPath);
    }

    public boolean isElementFocusedByLinkText(String LinkText) {
        return isElementFocused("IsElementFocusedByLinkText", SearchBy.LinkText, LinkText);
    }

    /**
     * Uses isEnabled on the element found by the given lookup.
     */
    private boolean isElementEnabled(String actionId, SearchBy by, String elementSelector) {
        return (boolean)execFunction(formatCommand(actionId, elementSelector),() ->
                elementFinder.find(by, elementSelector).isEnabled());
    }

    public boolean isElementEnabledByID(String ID) {
        return isElementEnabled("IsElementEnabledByID", SearchBy.Id, ID);
    }

    public boolean isElementEnabledByName(String Name) {
        return isElementEnabled("IsElementEnabledByName", SearchBy.Name, Name);
    }

    public boolean isElementEnabledByCSS(String CSS) {
        return isElementEnabled("IsElementEnabledByCSS", SearchBy.CSS, CSS);
    }

    public boolean isElementEnabledByXPath(String XPath) {
        return isElementEnabled("IsElementEnabledByXPath", SearchBy.XPath, XPath);
    }

    public boolean isElementEnabledByLinkText(String LinkText) {
        return isElementEnabled("IsElementEnabledByLinkText", SearchBy.LinkText, LinkText);
    }

    /**
     * Visibility and presence checks go to ElementFinder with fresh search options. A false answer
     * returns at once, thanks to the Optional wrapping in execFunction.
     */
    public boolean isElementVisibleByID(String ID) {
        return (boolean)execFunction(formatCommand("IsElementVisibleByID", ID),() ->
                elementFinder.isElementVisible(createSearchOptions(SearchBy.Id, ID)));
    }

    public boolean isElementVisibleByName(String Name) {
        return (boolean)execFunction(formatCommand("IsElementVisibleByName", Name),() ->
                elementFinder.isElementVisible(createSearchOptions(SearchBy.Name, Name)));
    }

    public boolean isElementVisibleByCSS(String CSS) {
        return (boolean)execFunction(formatCommand("IsElementVisibleByCSS", CSS),() ->
                elementFinder.isElementVisible(createSearchOptions(SearchBy.CSS, CSS)));
    }

    public boolean isElementVisibleByXPath(String XPath) {
        return (boolean)execFunction(formatCommand("IsElementVisibleByXPath", XPath),() ->
                elementFinder.isElementVisible(createSearchOptions(SearchBy.XPath, XPath)));
    }

    public boolean isElementVisibleByLinkText(String LinkText) {
        return (boolean)execFunction(formatCommand("IsElementVisibleByLinkText", LinkText),() ->
                elementFinder.isElementVisible(createSearchOptions(SearchBy.LinkText, LinkText)));
    }

    private boolean isElementPresent(String actionId, SearchBy by, String elementSelector) {
        return (boolean)execFunction(formatCommand(actionId, elementSelector),() ->
                elementFinder.isElementPresent(createSearchOptions(by, elementSelector)));
    }

    public boolean isElementPresentByID(String ID) {
        return isElementPresent("IsElementPresentByID", SearchBy.Id, ID);
    }

    public boolean isElementPresentByName(String Name) {
        return isElementPresent("IsElementPresentByName", SearchBy.Name, Name);
    }

    public boolean isElementPresentByCSS(String CSS) {
        return isElementPresent("IsElementPresentByCSS", SearchBy.CSS, CSS);
    }

    public boolean isElementPresentByXPath(String XPath) {
        return isElementPresent("IsElementPresentByXPath", SearchBy.XPath, XPath);
    }

    public boolean isElementPresentByLinkText(String LinkText) {
        return isElementPresent("IsElementPresentByLinkText", SearchBy.LinkText, LinkText);
    }

    /**
     * Wraps the message in an Exception so both error paths share one handler.
     */
    private void processError(String error, Step command) {
        processError(new Exception(error), command);
    }

    /**
     * ERROR is set first, so the step fails even if reading the title throws. The Info field
     * combines the exception chain with the page title.
     */
    private void processError(Exception exc, Step command) {
        try {
            command.Result = ResultType.ERROR;
            String pageStr = "Page title: " + driver.getTitle();
            Logger.getLogger().logError(String.format("Command Failed: %s. ERROR '%s'. %s", command.NameAndParams, getLastExceptionMessage(exc), pageStr));
            command.Info = getExceptionMessagesChain(exc) + " - " + pageStr;
        } catch(Exception e) {
            Logger.getLogger().logError("Error processing command error: " + e.getMessage());
        }
    }

    /**
     * Saves evidence when EvidenceMustBeSaved allows it for the mode, command type and result. A
     * screenshot is taken only if the step has none yet, and the page source is saved as HTML.
     * Both go under the working directory, with the command name and time in the file name, such
     * as gxtestScreenshot_Click_ plus the time. Errors also dump the browser logs. Failures here
     * only log a warning, so the step is still timed and reported.
     */
    private void processAndReportCommand(Step command, CommandType commandType) {
        try {
            String baseFolder = System.getProperty("user.dir");
            if (isNullOrEmpty(command.Screenshot) && EvidenceMustBeSaved(screenshotMode, commandType, command.Result)){
                String imageName = String.format("gxtestScreenshot_%s_%s.png", command.Name, getCurrentTimeStr());
                String imagePath = Paths.get(baseFolder, imageName).toString();
                // Called directly rather than as a command, so taking the evidence does not create
                // a step of its own.
                takePageScreenshot(imagePath, fullPageScreenshot);
                command.Screenshot = imagePath;
            }
            if (EvidenceMustBeSaved(htmlMode, commandType, command.Result)) {
                String htmlName = String.format("gxtestHtml_%s_%s.html", command.Name, getCurrentTimeStr());
                String htmlFilePath = Paths.get(baseFolder, htmlName).toAbsolutePath().toString();
                try (PrintWriter out = new PrintWriter(htmlFilePath)) {
                    out.println(driver.getPageSource());
                }
                command.Html = htmlFilePath;
                Logger.getLogger().logInfo(String.format("Page html source saved at '%s'", command.Html));
            }
            if (command.Result == ResultType.ERROR) {
                logBrowserOutput();
            }
        } catch (Exception e) {
            Logger.getLogger().logWarn(String.format("Couldn't save screenshot/HTML for command %s: %s", command.NameAndParams, e.getMessage()));
        }
        // startTime is set by start, execAction and execFunction. A Verify step reports the time
        // since the last command started.
        command.Elapsed = (int)Duration.between(startTime, Instant.now()).toMillis();
        Logger.getLogger().logCommand(command.ToCustomString(commandType));
        _xmlReporter.ReportCommandResult(command);
    }

    /**
     * Reads the "browser" log type. Only SEVERE, WARNING and INFO entries are forwarded; other
     * levels are dropped. A driver that cannot provide this log throws, and the caller turns that
     * into a warning.
     */
    private void logBrowserOutput() {
        LogEntries logEntries = driver.manage().logs().get("browser");
        if (logEntries != null && logEntries.getAll().size() > 0) {
            Logger.getLogger().logInfo("Browser logs:");
            for (LogEntry entry : logEntries) {
                Level level = entry.getLevel();
                if (Level.SEVERE.equals(level)) {
                    Logger.getLogger().logError(entry.getMessage());
                } else if (Level.WARNING.equals(level)) {
                    Logger.getLogger().logWarn(entry.getMessage());
                } else if (Level.INFO.equals(level)) {
                    Logger.getLogger().logInfo(entry.getMessage());
                }
            }
            Logger.getLogger().logInfo("Browser logs end");
        }
    }

    /**
     * Maps the browser to a display name and appends the version; a remote driver reports its own
     * browser name. Any other browser value, or any error, yields "".
     */
    private String GetBrowserInfo() {
        try {

            String browserName = "";
            switch (browser) {
                case Chrome :
                    browserName = "Google Chrome";
                    break;
                case Firefox :
                    browserName = "Mozilla Firefox";
                    break;
                case IE :
                    browserName = "Internet Explorer";
                    break;
                case Edge:
                    browserName = "Microsoft Edge";
                    break;
                case Remote:
                    browserName = driver.getCapabilities().getBrowserName();
                    break;
                default: return "";
            }
            return String.format("%s version: %s", browserName, GetBrowserVersionFromCapabilities());
        } catch(Exception e){
            return "";
        }
    }

    /**
     * Prefers the standard browserVersion capability. Otherwise it reads "version" for Chrome and
     * the raw "browserVersion" capability for other browsers.
     */
    private String GetBrowserVersionFromCapabilities() {
        if(driver.getCapabilities() == null) return "";

        if(!isNullOrEmpty(driver.getCapabilities().getBrowserVersion())){
            return driver.getCapabilities().getBrowserVersion();
        }
        if (browser == Browser.Chrome){
            return driver.getCapabilities().getCapability("version").toString();
        }
        else{
            return driver.getCapabilities().getCapability("browserVersion").toString();
        }
    }

    private boolean isWebElementFocused(WebElement element){
        final WebElement activeElement = driver.switchTo().activeElement();
        if(activeElement == null){
            return false;
        }
        return activeElement.equals(element);
    }
    private boolean isControlPresentInternal(String ControlName){
        return  isControlPresentInternal(ControlName, -1);
    }

    /**
     * Looks the control up with any lookup type. Any exception, including not found, yields false,
     * so a missing control is an answer rather than a retry.
     */
    private boolean isControlPresentInternal(String ControlName, int Row){
        try
        {
            return elementFinder.find(SearchBy.Any, ControlName, Row) != null;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    private boolean isControlFocusedInternal(String ControlName){
        return isControlFocusedInternal(ControlName, -1);
    }
    /**
     * Only a stale element gives false. A missing control throws, and execFunction's wait retries
     * it until the timeout.
     */
    private boolean isControlFocusedInternal(String ControlName, int Row) {
        try {
            final WebElement element = elementFinder.find(SearchBy.Any, ControlName, Row);
            return isWebElementFocused(element);
        } catch (StaleElementReferenceException e) {
            return false;
        }
    }

    private boolean isControlVisibleInternal(String ControlName){
        return isControlVisibleInternal(ControlName, -1);
    }

    /**
     * Any exception yields false, so a missing control reads as not visible.
     */
    private boolean isControlVisibleInternal(String ControlName, int Row) {
        try {
            return elementFinder.find(SearchBy.Any, ControlName, Row).isDisplayed();
        } catch (Exception ignored) {}
        return false;
    }

    private boolean isControlEnabledInternal(String ControlName){
        return isControlEnabledInternal(ControlName, -1);
    }

    /**
     * Reports enabled only when the inspector says the control is enabled and the element with the
     * inspector's id is enabled too.
     */
    private boolean isControlEnabledInternal(String ControlName, int Row) {
        try {
            InspectorResult control = elementFinder.findControl(ControlName, Row);
            return control.Enabled && elementFinder.find(SearchBy.Id, control.Id).isEnabled();
        } catch (StaleElementReferenceException e) {
            return false;
        }
    }

    private void select(WebElement element, String option) {
        new Select(element).selectByVisibleText(option);
    }

    /**
     * Collects each option's visible text, in order.
     */
    private List<String> getSelectOptions(WebElement element) {
        List<String> options = new ArrayList<>();
        for(WebElement option : new Select(element).getOptions()){
            options.add(option.getText());
        }
        return options;
    }

    /**
     * Without a row the control is looked up with SearchBy.Any. The row overload of click uses
     * SearchBy.Control.
     */
    public void click(String ControlName){
        execAction(formatCommand("Click", ControlName), () -> clickElement(elementFinder.find(SearchBy.Any, ControlName)));
    }

    public void click(String ControlName, int Row){
        execAction(formatCommand("Click", ControlName, Integer.toString(Row)), () -> {
            clickElement(elementFinder.find(SearchBy.Control, ControlName, Row));
        });
    }

    public void doubleClick(String ControlName){
        execAction(formatCommand("DoubleClick", ControlName), () -> {
            WebElement elem = elementFinder.find(SearchBy.Any, ControlName);
            new Actions(driver).doubleClick(elem).perform();
        });
    }

    public void doubleClick(String ControlName, int Row){
        execAction(formatCommand("DoubleClick", ControlName, Integer.toString(Row)), () -> {
            WebElement elem = elementFinder.find(SearchBy.Any, ControlName, Row);
            new Actions(driver).doubleClick(elem).perform();
        });
    }

    public void dragAndDrop(String SourceControl, String TargetControl){
        execAction(formatCommand("DragAndDrop", SourceControl, TargetControl), () -> {
            WebElement sourceElem = elementFinder.find(SearchBy.Any, SourceControl);
            WebElement targetElem = elementFinder.find(SearchBy.Any, TargetControl);
            new Actions(driver).dragAndDrop(sourceElem, targetElem).perform();
        });
    }

    public void dragAndDrop(String SourceControl, int SourceRow, String TargetControl, int TargetRow){
        execAction(formatCommand("DragAndDrop", SourceControl, Integer.toString(SourceRow), TargetControl, Integer.toString(TargetRow)), () -> {
            WebElement sourceElem = elementFinder.find(SearchBy.Any, SourceControl, SourceRow);
            WebElement targetElem = elementFinder.find(SearchBy.Any, TargetControl, TargetRow);
            new Actions(driver).dragAndDrop(sourceElem, targetElem).perform();
        });
    }

    /**
     * Clicks the th whose text equals Header exactly. getTableHeader returns null when no header
     * matches.
     */
    public void clickHeader(String TableName, String Header){
        execAction(formatCommand("ClickHeader", TableName, Header), () -> {
            clickElement(getTableHeader(elementFinder.find(SearchBy.Any, TableName), Header));
        });
    }

    /**
     * Searches every th element under the table, including those in nested tables.
     */
    private WebElement getTableHeader(WebElement table, String columnName){

        List<WebElement> headers = table.findElements(By.tagName("th"));
        return headers.stream()
                .filter(h -> Objects.equals(h.getText(), columnName))
                .findAny()
                .orElse(null);
    }

    public void type(String ControlName, String Text){
        execAction(formatCommand("Type", ControlName, Text), () -> {
            typeToElement(SearchBy.Any, ControlName, Text);
        });
    }

    public void type(String ControlName, int Row, String Text){
        execAction(formatCommand("Type", ControlName, Integer.toString(Row), Text), () -> {
            typeToElement(SearchBy.Any, ControlName, Text, Row);
        });
    }

    /**
     * Sends keys without a target: a "|"-separated combination, or text for the focused element.
     */
    public void sendKeys(String Keys){
        execAction(formatCommand("SendKeys", Keys), () -> {
            pressKeyInternal(null, Keys);
        });
    }

    public void sendKeys(String ControlName, String Keys){
        execAction(formatCommand("SendKeys", ControlName, Keys), () -> {
            pressKeyInternal(ControlName, Keys);
        });
    }

    public void sendKeys(String ControlName, int Row, String Keys){
        execAction(formatCommand("SendKeys", ControlName, Integer.toString(Row), Keys), () -> {
            pressKeyInternal(ControlName, Row, Keys);
        });
    }

    private void pressKeyInternal(String ControlName, String Keys) {
        pressKeyInternal(ControlName, -1, Keys);
    }

    /**
     * With a control name, the keys go to that element. Without one, "{CTRL}|{SHIFT}|a" holds
     * Control and Shift, types "a" and releases both. Up to three modifiers may precede the last
     * part, which goes through applyKeys. Five or more parts are only logged. Text without "|"
     * goes to the focused element, or through Actions when the driver reports no focused element.
     */
    private void pressKeyInternal(String ControlName, int Row, String Keys)
    {
        if(!isNullOrEmpty(ControlName)) {
            elementFinder.find(SearchBy.Any, ControlName, Row).sendKeys(applyKeys(Keys));
        }
        else {
            Actions keyAction = new Actions(driver);
            if(Keys.contains("|")){
                String[] keys = Keys.split("\\|");
                // String.split drops trailing empty parts, so "a|" yields one part and "a" is sent
                // alone.
                if(keys.length < 2){
                    keyAction.sendKeys(applyKeys(keys[0])).build().perform();
                }
                else if(keys.length == 2){
                    org.openqa.selenium.Keys key1 = getSeleniumKey(keys[0]);
                    String key2 = applyKeys(keys[1]);
                    keyAction.keyDown(key1).sendKeys(key2).keyUp(key1).build().perform();
                }
                else if(keys.length == 3){
                    org.openqa.selenium.Keys key1 = getSeleniumKey(keys[0]);
                    org.openqa.selenium.Keys key2 = getSeleniumKey(keys[1]);
                    String key3 = applyKeys(keys[2]);
                    keyAction.keyDown(key1).keyDown(key2).sendKeys(key3).keyUp(key1).keyUp(key2).build().perform();
                }
                else if(keys.length == 4){
                    org.openqa.selenium.Keys key1 = getSeleniumKey(keys[0]);
                    org.openqa.selenium.Keys key2 = getSeleniumKey(keys[1]);
                    org.openqa.selenium.Keys key3 = getSeleniumKey(keys[2]);
                    String key4 = applyKeys(keys[3]);
                    keyAction.keyDown(key1).keyDown(key2).keyDown(key3).sendKeys(key4).keyUp(key1).keyUp(key2).keyUp(key3).build().perform();
                } else{
                    Logger.getLogger().logError("Five Keys combined are not supported.");
                }
            }
            else {
                WebElement activeElement = driver.switchTo().activeElement();
                if (activeElement != null) {
                    Logger.getLogger().logDebug("Focused element: " + activeElement.getAttribute("id"));
                    activeElement.sendKeys(applyKeys(Keys));
                } else {
                    keyAction.sendKeys(applyKeys(Keys)).build().perform();
                }
            }
        }
    }

    /**
     * Matching ignores case, so "{Ctrl}" and "{CTRL}" both give Control. Only modifier names are
     * accepted; anything else throws InvalidArgumentException.
     */
    private org.openqa.selenium.Keys getSeleniumKey(String key) {
        switch (key.toLowerCase()) {
            case "{control}":
            case "{ctrl}":
                return org.openqa.selenium.Keys.CONTROL;
            case "{leftcontrol}":
            case "{leftctrl}":
                return org.openqa.selenium.Keys.LEFT_CONTROL;
            case "{alt}":
                return org.openqa.selenium.Keys.ALT;
            case "{leftalt}":
                return org.openqa.selenium.Keys.LEFT_ALT;
            case "{meta}":
                return org.openqa.selenium.Keys.META;
            case "{shift}":
                return org.openqa.selenium.Keys.SHIFT;
            case "{leftshift}":
                return org.openqa.selenium.Keys.LEFT_SHIFT;
            case "{command}":
                return org.openqa.selenium.Keys.COMMAND;
            case "{zenkakuhankaku}":
                return org.openqa.selenium.Keys.ZENKAKU_HANKAKU;
            default:
                throw new InvalidArgumentException(key + " is not a valid modifier key");
        }
    }

    /**
     * A radio input is selected by its label text through selectRadio. Anything else is treated as
     * a select element.
     */
    public void select(String ControlName, String Value){
        execAction(formatCommand("Select", ControlName, Value), () -> {
            WebElement elem = elementFinder.find(SearchBy.Any, ControlName);
            if (elementIsRadioButton(elem)) {
                selectRadio(ControlName, Value);
            }
            else {
                select(elem, Value);
            }
        });
    }

    private void selectRadio(String ControlName, String Value) {
        selectRadio(ControlName, Value, -1);
    }

    /**
     * Looks up every control under the name, then the label whose for attribute equals each option
     * id. The option whose label innerText equals Value exactly is clicked, and the last match
     * wins. A missing label throws NoSuchElementException, and no match throws a RuntimeException.
     */
    private void selectRadio(String ControlName, String Value, int Row) {
        List<InspectorResult> results = elementFinder.findControls(ControlName, Row);

        String optionId = null;
        for (InspectorResult item : results) {
            String id = item.Id;

            if (id != null && !id.isEmpty()) {

                WebElement element = driver.findElement(By.xpath(String.format("//label[@for='%s']", id)));

                if (element.getAttribute("innerText").equals(Value)) {
                    optionId = id;
                }
            }
        }

        if (optionId != null) {
            clickElement(driver.findElement(By.id(optionId)));
        }
        else {
            throw new RuntimeException(String.format("No radio button option with label '%s' found", Value));
        }
    }

    public void select(String ControlName, int Row, String Value){
        execAction(formatCommand("Select", ControlName, Integer.toString(Row), Value), () -> {
            WebElement elem = elementFinder.find(SearchBy.Any, ControlName, Row);
            if (elementIsRadioButton(elem)) {
                selectRadio(ControlName, Value, Row);
            }
            else {
                select(elem, Value);
            }

        });

    }

    /**
     * The path is resolved inside the action against uploadFileBasePath. The fileUploadBy methods
     * instead resolve it before the command runs.
     */
    public void fileUpload(String ControlName, String FileName){
        execAction(formatCommand("FileUpload", ControlName, FileName), () -> {
            String filePath = getFullFilePath(uploadFileBasePath, FileName);
            WebElement elem = elementFinder.find(SearchBy.Any, ControlName);
            elem.sendKeys(filePath);
        });
    }

    public void fileUpload(String ControlName, int Row, String FileName){
        execAction(formatCommand("FileUpload", ControlName, Integer.toString(Row), FileName), () -> {
            String filePath = getFullFilePath(uploadFileBasePath, FileName);
            WebElement elem = elementFinder.find(SearchBy.Any, ControlName, Row);
            elem.sendKeys(filePath);
        });
    }

    public String getValue(String ControlName) {
        return (String)execFunction(formatCommand("GetValue", ControlName), () -> elementFinder.getElementValue(SearchBy.Any, ControlName));
    }

    public String getValue(String ControlName, int Row) {
        return (String)execFunction(formatCommand("GetValue", ControlName, Integer.toString(Row)), () -> elementFinder.getElementValue(SearchBy.Any, ControlName, Row));
    }

    /**
     * True only for an input whose type attribute is radio, compared ignoring case. A null element
     * or a missing type gives false.
     */
    private boolean elementIsRadioButton(WebElement webElement) {
        if (webElement == null) {
            return false;
        }

        String elementType = webElement.getAttribute("type");
        if (elementType == null || elementType.isEmpty()) {
            return false;
        }

        return webElement.getTagName().equalsIgnoreCase("input") && elementType.equalsIgnoreCase("radio");

    }

    public String getText(String ControlName) {
        return (String)execFunction(formatCommand("GetText", ControlName), () -> getControlText(ControlName, -1));
    }

    public String getText(String ControlName, int Row) {
        return (String)execFunction(formatCommand("GetText", ControlName, Integer.toString(Row)), () -> getControlText(ControlName, Row));
    }

    /**
     * For a radio group, returns the label text of the option whose checked attribute reads
     * "true", or "" when none is checked. Options without an id are skipped. Other controls return
     * their innerText.
     */
    private String getControlText(String controlName, int Row) {
        WebElement element = elementFinder.find(SearchBy.Any, controlName, Row);

        if (elementIsRadioButton(element)) {
            List<InspectorResult> results = elementFinder.findControls(controlName, Row);
            InspectorResult result = null;
            for (InspectorResult item : results) {
                String id = item.Id;
                if (id == null || id.isEmpty()) {
                    continue;
                }
                String checkedAttr = driver.findElement(By.id(item.Id)).getAttribute("checked");
                if (checkedAttr != null && checkedAttr.equalsIgnoreCase("true")) {
                    result = item;
                    break;
                }
            }
            if (result == null) return "";

            return driver.findElement(By.xpath(String.format("//label[@for='%s']", result.Id))).getAttribute("innerText");
        }
        else {
            return element.getAttribute("innerText");
        }
    }

    public boolean isControlFocused(String ControlName) {
        return (boolean)execFunction(formatCommand("IsControlFocused", ControlName), () -> isControlFocusedInternal(ControlName));
    }

    public boolean isControlVisible(String ControlName) {
        return (boolean)execFunction(formatCommand("IsControlVisible", ControlName), () -> isControlVisibleInternal(ControlName));
    }

    public boolean isControlEnabled(String ControlName) {
        return (boolean)execFunction(formatCommand("IsControlEnabled", ControlName), () -> isControlEnabledInternal(ControlName));
    }

    public boolean isControlPresent( String ControlName) {
        return (boolean)execFunction(formatCommand("IsControlPresent", ControlName), () -> isControlPresentInternal(ControlName));
    }

    public boolean isControlFocused(String ControlName, int Row){
        return (boolean)execFunction(formatCommand("IsControlFocused", ControlName, Integer.toString(Row)), () -> isControlFocusedInternal(ControlName, Row));
    }

    public boolean isControlVisible(String ControlName, int Row) {
        return (boolean)execFunction(formatCommand("IsControlVisible", ControlName, Integer.toString(Row)), () -> isControlVisibleInternal(ControlName, Row));
    }

    public boolean isControlEnabled(String ControlName, int Row) {
        return (boolean)execFunction(formatCommand("IsControlEnabled", ControlName, Integer.toString(Row)), () -> isControlEnabledInternal(ControlName, Row));
    }

    public boolean isControlPresent( String ControlName, int Row) {
        return (boolean)execFunction(formatCommand("IsControlPresent", ControlName, Integer.toString(Row)), () -> isControlPresentInternal(ControlName, Row));
    }

    /**
     * The row count comes from ElementFinder's table lookup.
     */
    public int getRowsCount(String TableName){
        return (int)execFunction(formatCommand("GetRowsCount", TableName), () -> elementFinder.findTable(TableName).Rows);
    }

    /**
     * Exact, case-sensitive match against the list's option texts.
     */
    public boolean isItemInList(String ControlName, String Item) {
        return (boolean)execFunction(formatCommand("IsItemInList", ControlName, Item), () ->
                getSelectOptions(elementFinder.find(SearchBy.Any, ControlName)).contains(Item));
    }

    public boolean isItemInList(String ControlName, int Row, String Item) {
        return (boolean)execFunction(formatCommand("IsItemInList", ControlName, Integer.toString(Row), Item), () ->
                getSelectOptions(elementFinder.find(SearchBy.Any, ControlName, Row)).contains(Item));
    }
    public boolean isTableOrderedBy(String TableName, String ColumnName, boolean Ascendant){
        return (boolean)execFunction(formatCommand("IsTableOrderedBy", TableName, ColumnName, Boolean.toString(Ascendant)), () -> isTableOrderedByInternal(TableName, ColumnName, Ascendant));
    }
    /**
     * Finds the column by header text, then reads that column's cells. Headers [Name, Age] and
     * "Age" give position 2 and the XPath ".//tbody/tr/td[2]". Values are compared as plain
     * strings, so "10" sorts before "9". Descending order is the reversed ascending list, and an
     * empty column counts as ordered.
     */
    private boolean isTableOrderedByInternal(String TableName, String ColumnName, boolean Ascendant) throws NoSuchElementException {
        WebElement table = elementFinder.find(SearchBy.Id,elementFinder.findTable(TableName).Id);
        List<WebElement> headers = table.findElements(By.tagName("th"));
        WebElement header = headers.stream()
                .filter(h -> Objects.equals(h.getText(), ColumnName))
                .findAny()
                .orElse(null);
        if (header == null) {
            throw new NoSuchElementException(String.format("Table %s has no column with name '%s'", TableName, ColumnName));
        }
        int columnNumber = headers.indexOf(header) + 1;

        List<WebElement> columnElements = table.findElements(By.xpath(String.format(".//tbody/tr/td[%s]", columnNumber)));

        List<String> columnValues = new ArrayList<>();
        columnElements.forEach(cell -> columnValues.add(cell.getText()));

        List<String> sortedList = new ArrayList<>(columnValues);
        Collections.sort(sortedList);
        if (!Ascendant) {
            Collections.reverse(sortedList);
        }

        return sortedList.equals(columnValues);
    }

    /**
     * Loads the inspector script before the command starts. ControlNameHelper parses the script's
     * result into the list that is returned.
     */
    public ArrayList<String> getMessages() {
        elementFinder.loadJSFormInspectorFunction();
        return (ArrayList<String>)execFunction("GetMessages()", () -> ControlNameHelper.parseMessages(driver.executeScript(ControlNameHelper.DisplayedMessagesScript)));
    }

    /**
     * The script is read from gxtest_waiter.js relative to the working directory and cached after
     * the first successful read. If the read fails, waitGXJS stays empty, the error reaches
     * waitGeneXus, and the read is tried again on the next wait.
     */
    private void readWaitGXFunction() {
        try {
            if(isNullOrEmpty(waitGXJS)){
                // new String without a charset decodes the file with the platform default charset.
                waitGXJS = new String(Files.readAllBytes(Paths.get(WAIT_STATEMENT_FILENAME)));
            }
        } catch (IOException e) {
            throw new RuntimeException(ExceptionsHelper.getFileNotFoundMsg(WAIT_STATEMENT_FILENAME), e);
        }
    }
}
