/*
 * Drives the Webdriver commands that take control names: plain names, "&" names, "WC1." component
 * prefixes, grid rows, and prefixed selectors such as "css=", "control=" and ">>>" shadow chains.
 * Each check reads values and texts back through the same API, so every case tests both the action
 * and the read. Inputs such as "Ada" and "Banana" and the expected texts come from form.html.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Acting on and reading the application's controls by their control names.
 */
class ControlNameTest extends TestBrowser {
    @BeforeEach
    void open() {
        // Loading the page before each test resets it, so what one test typed or selected does not
        // carry into the next.
        webdriver.go(page("form.html"));
    }

    @Test
    void typesClicksAndReadsControls() {
        webdriver.type("&CustomerName", "Ada");
        webdriver.click("Save");
        assertEquals("Saved Ada", webdriver.getText("Status"));
        webdriver.doubleClick("Status");
        assertEquals("double clicked", webdriver.getText("Status"));
        assertEquals("Ada", webdriver.getValue("CustomerName"));
        // The "WC1." prefix limits the search to that web component: its CustomerName holds
        // "inner" while the page-level one holds "Ada", and typing into one leaves the other
        // unchanged.
        assertEquals("inner", webdriver.getValue("WC1.CustomerName"));
        webdriver.type("WC1.&CustomerName", "changed");
        assertEquals("changed", webdriver.getValue("WC1.CustomerName"));
        assertEquals("Ada", webdriver.getValue("&CustomerName"));
        assertEquals("b", webdriver.getValue("WC2.&Name"));
    }

    @Test
    void actsOnGridRows() {
        // Grid rows count from 1: row 1 holds "Apple" and row 2 "Banana".
        assertEquals("Banana", webdriver.getValue("&Product", 2));
        webdriver.type("&Product", 3, "Date");
        assertEquals("Date", webdriver.getValue("&Product", 3));
        assertEquals("Apple", webdriver.getValue("&Product", 1));
        // "control=" names the same control as the bare "&Product", so this writes row 2 and
        // leaves row 1 as it was.
        webdriver.type("control=&Product", 2, "Fig");
        assertEquals("Fig", webdriver.getValue("&Product", 2));
        assertEquals("Apple", webdriver.getValue("&Product", 1));
        assertTrue(webdriver.isControlPresent("&Product", 3));
        webdriver.click("&Product", 1);
        assertTrue(webdriver.isControlFocused("&Product", 1));
        assertFalse(webdriver.isControlFocused("&Product", 2));
    }

    @Test
    void selectsRadioOptionsAndListItems() {
        // An unselected radio group reads as ""; after selecting, getText gives the shown label
        // "Male" and getValue the option value "M".
        assertEquals("", webdriver.getValue("&Gender"));
        webdriver.select("&Gender", "Male");
        assertEquals("Male", webdriver.getText("&Gender"));
        assertEquals("M", webdriver.getValue("&Gender"));
        webdriver.select("&Country", "Chile");
        assertEquals("Chile", webdriver.getValue("&Country"));
        assertTrue(webdriver.isItemInList("&Country", "Uruguay"));
        assertFalse(webdriver.isItemInList("&Country", "Peru"));
        // Selecting an option the group does not have raises an error instead of being ignored.
        assertThrows(RuntimeException.class, () -> webdriver.select("&Gender", "Other"));
    }

    @Test
    void readsControlStates() {
        assertTrue(webdriver.isControlVisible("&CustomerName"));
        assertFalse(webdriver.isControlVisible("&Hidden"));
        assertTrue(webdriver.isControlEnabled("&CustomerName"));
        assertFalse(webdriver.isControlEnabled("CustomerId"));
        webdriver.click("&CustomerName");
        assertTrue(webdriver.isControlFocused("&CustomerName"));
        assertFalse(webdriver.isControlFocused("&Country"));
    }

    @Test
    void sendsKeysUploadsAndDrags() throws Exception {
        webdriver.sendKeys("&Keys", "ab");
        // This sendKeys names no control; the assert shows the keys reach &Keys, which still has
        // focus, and that the page logged "{CTRL}|b" as "[ctrl-b]".
        webdriver.sendKeys("{CTRL}|b");
        assertEquals("ab[ctrl-b]", webdriver.getValue("&Keys"));
        Files.writeString(folder.resolve("upload.txt"), "data");
        webdriver.setFileUploadBasePath(folder.toString());
        webdriver.fileUpload("&Attachment", "upload.txt");
        // Browsers report a file input's value as "C:\fakepath\" plus the file name, not the real
        // path, so only the name resolved against the base path set above shows.
        assertEquals("C:\\fakepath\\upload.txt", webdriver.getValue("&Attachment"));
        webdriver.dragAndDrop("DragSource", "DropTarget");
        assertEquals("dropped", webdriver.getText("DropTarget"));
    }

    @Test
    void findsPrefixedSelectorsAndShadowChains() {
        webdriver.type("css=#vCUSTOMERNAME", "css");
        assertEquals("css", webdriver.getValue("&CustomerName"));
        webdriver.type("shadowhost>>>#inshadow", "typed");
        // scriptEval reads the input through its shadow root directly, so the check does not
        // depend on the ">>>" lookup being tested.
        assertEquals("typed", webdriver.scriptEval("return document.getElementById('shadowhost').shadowRoot.getElementById('inshadow').value"));
    }

    @Test
    void countsAndOrdersGridRows() {
        assertEquals(3, webdriver.getRowsCount("Grid1"));
        assertEquals(2, webdriver.getRowsCount("Grid2"));
        assertEquals(2, webdriver.getRowsCount("Grid3"));
        // Grid1 is sorted ascending by Price, so asking for descending order must give false.
        assertTrue(webdriver.isTableOrderedBy("Grid1", "Price", true));
        assertFalse(webdriver.isTableOrderedBy("Grid1", "Price", false));
        webdriver.clickHeader("Grid1", "Product");
        assertEquals("sorted", webdriver.getText("Status"));
    }

    @Test
    void readsShownMessages() {
        assertEquals(List.of("Name is required", "Copied"), webdriver.getMessages());
    }

    @Test
    void failsOnMissingControlsAndRows() {
        // With no implicit wait the missing-control checks fail at once; finally restores 2 even
        // when an assertion fails, so later tests do not run without waiting.
        webdriver.setImplicitWaitTimeout(0);
        try {
            assertFalse(webdriver.isControlPresent("&Nothing"));
            // Row 7 is past the last row of the grid, so reading it throws.
            assertThrows(RuntimeException.class, () -> webdriver.getValue("&Product", 7));
            assertThrows(RuntimeException.class, () -> webdriver.click("&Nothing"));
        } finally {
            webdriver.setImplicitWaitTimeout(2);
        }
    }
}
