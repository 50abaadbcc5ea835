/*
 * Outcome of one step, from success through warning to error.
 */
package Abstracta.GXtest.Webdriver.Results;

public enum ResultType {
    OK, WARNING, ERROR
}
