/*
 * Reloads locators.html before each test and exercises the ById, ByName, ByCSS, ByXPath and
 * ByLinkText variants of the Webdriver commands. The page writes what happened into its "out"
 * element, so most actions are checked through that text. Reads often use a different locator than
 * the action, so both sides get tested.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Acting on and reading elements by id, name, CSS, XPath and link text.
 */
class LocatorTest extends TestBrowser {
    @BeforeEach
    void open() {
        webdriver.go(page("locators.html"));
    }

    /**
     * Always reads by id, so the check does not depend on the locator under test.
     */
    private String out() {
        return webdriver.getTextByID("out");
    }

    @Test
    void clicksTypesAndSubmits() {
        webdriver.clickByID("clicker");
        assertEquals("clicked", out());
        webdriver.doubleClickByName("doubler");
        assertEquals("double clicked", out());
        webdriver.typeByCSS("input.typed", "typed text");
        assertEquals("typed text", webdriver.getValueByID("typed"));
        webdriver.typeByXPath("//input[@id='keys']", "abc");
        // After ENTER the page writes "enter" plus the value typed before, so the assert checks
        // both calls.
        webdriver.keysByXPath("//input[@id='keys']", "{ENTER}");
        assertEquals("enter abc", out());
        webdriver.selectByID("fruits", "Pear");
        assertEquals("Pear", webdriver.getValueByCSS("#fruits"));
        // Submitting through a field of the form makes the page write "submitted".
        webdriver.submitByName("field");
        assertEquals("submitted", out());
    }

    @Test
    void editsHoversUploadsAndSetsAttributes() throws Exception {
        // The content is set as HTML, so the <b> becomes an element that CSS can find.
        webdriver.editContentByID("editable", "<b>new</b>");
        assertEquals("new", webdriver.getTextByCSS("#editable b"));
        // #fixed is not editable: the edit throws and the text stays "fixed".
        assertThrows(RuntimeException.class, () -> webdriver.editContentByID("fixed", "changed"));
        assertEquals("fixed", webdriver.getTextByID("fixed"));
        webdriver.mouseMoveByLinkText("Hover me");
        assertEquals("hovered", out());
        Files.writeString(folder.resolve("upload.txt"), "data");
        webdriver.setFileUploadBasePath(folder.toString());
        webdriver.fileUploadByID("upload", "upload.txt");
        assertEquals("C:\\fakepath\\upload.txt", webdriver.getValueByID("upload"));
        // The attribute is set through XPath and read back by id.
        webdriver.setAttributeByXPath("//span[@id='target']", "title", "after");
        assertEquals("after", webdriver.getAttributeByID("target", "title"));
    }

    @Test
    void readsElementStates() {
        assertEquals("Target text", webdriver.getTextByXPath("//span[@id='target']"));
        assertEquals("Hover me", webdriver.getTextByLinkText("Hover me"));
        assertEquals("f", webdriver.getValueByName("field"));
        assertEquals("before", webdriver.getAttributeByCSS("#target", "title"));
        // Clicking the input gives it focus, which the next two checks rely on.
        webdriver.clickByID("typed");
        assertTrue(webdriver.isElementFocusedByID("typed"));
        assertFalse(webdriver.isElementFocusedByCSS("#keys"));
        assertTrue(webdriver.isElementEnabledByID("typed"));
        assertFalse(webdriver.isElementEnabledByXPath("//input[@id='disabled']"));
        assertTrue(webdriver.isElementVisibleByID("target"));
        assertFalse(webdriver.isElementVisibleByCSS("#hidden"));
        assertTrue(webdriver.isElementPresentByName("field"));
        assertFalse(webdriver.isElementPresentByID("absent"));
    }
}
