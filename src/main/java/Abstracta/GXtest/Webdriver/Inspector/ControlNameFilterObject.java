package Abstracta.GXtest.Webdriver.Inspector;

/**
 * What the page inspector is asked for: a control (or table) name, its grid row (-1 for none) and
 * the web component that holds it (null for the page itself).
 */
public class ControlNameFilterObject {
    public String Control;
    public int Row;
    public String WebComponent;
    public boolean IsTable;

    public ControlNameFilterObject(String control, int row, String webComponent, boolean isTable) {
        Control = control;
        Row = row;
        WebComponent = webComponent;
        IsTable = isTable;
    }
}
