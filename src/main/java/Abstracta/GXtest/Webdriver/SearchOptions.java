package Abstracta.GXtest.Webdriver;

/**
 * What ElementFinder looks for: the strategy, the selector and, for controls, the grid row (-1
 * means no row).
 */
public class SearchOptions {

    public static enum SearchBy {
        Any, Id, Name, CSS, XPath, LinkText, Control
    }

    public SearchBy By;
    public String Selector;
    public int Row = -1;
    public boolean Visible = false;
    public boolean Enabled = false;

    public static SearchOptions createSearchOptions(SearchBy by, String selector) {
        return createSearchOptions(by, selector, -1);
    }

    public static SearchOptions createSearchOptions(SearchBy by, String selector, int row) {
        SearchOptions options = new SearchOptions();
        options.By = by;
        options.Selector = selector;
        options.Row = row;
        return options;
    }
}
