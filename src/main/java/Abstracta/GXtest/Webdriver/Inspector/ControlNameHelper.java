/*
 * Turns a ControlNameFilterObject into a one-line JavaScript call on window.gxtestInspector, then
 * converts the list of maps that call returns into InspectorResult objects, from which
 * findBestResult picks one by web component and row. The scripts only work in a page where the
 * inspector object has already been defined. The messages script follows the same path, with
 * parseMessages reading its plain list.
 */
package Abstracta.GXtest.Webdriver.Inspector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.json.Json;

/**
 * Builds the scripts that run the page inspector (gxtest_forminspector.js, loaded into the page
 * by ElementFinder) and reads back what they return.
 */
public class ControlNameHelper {
    /**
     * One Json instance writes the string arguments, so quotes or backslashes in a control name
     * become a valid JavaScript string literal and a null web component becomes null.
     */
    private static final Json JSON = new Json();

    public static final String DisplayedMessagesScript = "return window.gxtestInspector.getMessages();";

    public static String getFinderScript(ControlNameFilterObject filter) {
        return getScript("findControls", filter);
    }

    public static String getTableFinderScript(ControlNameFilterObject filter) {
        return getScript("findTables", filter);
    }

    private static String getScript(String function, ControlNameFilterObject filter) {
        // Example: Control "&CustomerName", Row 2 and WebComponent null give return
        // window.gxtestInspector.findControls("&CustomerName", 2, null);
        return String.format("return window.gxtestInspector.%s(%s, %d, %s);", function,
                JSON.toJson(filter.Control), filter.Row, JSON.toJson(filter.WebComponent));
    }

    public static List<InspectorResult> parseResults(Object scriptResult) {
        List<InspectorResult> results = new ArrayList<>();
        // The script result must be a list of maps; anything else fails with ClassCastException,
        // and a map without a Rows number fails with NullPointerException.
        for (Object item : (List<?>) scriptResult) {
            Map<?, ?> map = (Map<?, ?>) item;
            InspectorResult result = new InspectorResult();
            result.Id = (String) map.get("Id");
            // A missing Value reads as "", and Enabled is true only for a real Boolean true, so a
            // missing flag counts as disabled.
            result.Value = map.get("Value") == null ? "" : map.get("Value").toString();
            result.Rows = ((Number) map.get("Rows")).intValue();
            result.Enabled = Boolean.TRUE.equals(map.get("Enabled"));
            result.WebComponent = (String) map.get("WebComponent");
            results.add(result);
        }
        return results;
    }

    /**
     * The first result in the asked web component and row; else the first result; null when there
     * is none.
     */
    public static InspectorResult findBestResult(List<InspectorResult> results, ControlNameFilterObject filter) {
        // Row 3 gives the suffix "_0003", which is matched against the end of each element id.
        String rowSuffix = String.format("_%04d", filter.Row);
        for (InspectorResult result : results) {
            boolean inComponent = filter.WebComponent == null || filter.WebComponent.equalsIgnoreCase(result.WebComponent);
            // Row 0 or below, including the -1 that means no row, accepts any id.
            boolean inRow = filter.Row <= 0 || result.Id.endsWith(rowSuffix);
            if (inComponent && inRow)
                return result;
        }
        return results.isEmpty() ? null : results.get(0);
    }

    public static ArrayList<String> parseMessages(Object scriptResult) {
        ArrayList<String> messages = new ArrayList<>();
        // String.valueOf turns a null entry into the text "null" instead of failing.
        for (Object message : (List<?>) scriptResult)
            messages.add(String.valueOf(message));
        return messages;
    }
}
