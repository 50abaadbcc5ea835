package Abstracta.GXtest.Webdriver;

import org.openqa.selenium.NotFoundException;

/**
 * An element or control that the finder could not locate. It is a NotFoundException, so the
 * WebDriverWait around each command retries the command until its timeout.
 */
public class ControlNotFoundException extends NotFoundException {

    public ControlNotFoundException(String message) {
        super(message);
    }
}
