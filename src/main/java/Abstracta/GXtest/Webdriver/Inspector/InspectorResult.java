package Abstracta.GXtest.Webdriver.Inspector;

/**
 * A page element that the inspector found for a control name. WebComponent is the component it
 * was searched in, null when the whole page was searched.
 */
public class InspectorResult {
    public String Id;
    public String Value;
    public int Rows;
    public boolean Enabled;
    public String WebComponent;
}
