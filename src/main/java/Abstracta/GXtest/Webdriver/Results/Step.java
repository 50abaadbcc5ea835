package Abstracta.GXtest.Webdriver.Results;

import Abstracta.GXtest.Webdriver.Utils;
import Abstracta.GXtest.Webdriver.Utils.CommandType;

/**
 * One command of a test run and its outcome, as logged and reported.
 */
public class Step {
    public String Name;
    public String NameAndParams;
    public ResultType Result;
    public String Info = "";
    public String Obtained = "";
    public String Screenshot = "";
    public String Html = "";
    /**
     * In milliseconds.
     */
    public int Elapsed;

    public Step(String nameAndParams) {
        NameAndParams = nameAndParams;
        Name = Utils.getCommandName(nameAndParams);
    }

    /**
     * The message is shown as the step's parameter: Step("Verify", "total ok") gives
     * "Verify(total ok)".
     */
    public Step(String name, String message) {
        this(Utils.isNullOrEmpty(message) ? name : String.format("%s(%s)", name, message));
    }

    public String ToCustomString(CommandType commandType) {
        StringBuilder text = new StringBuilder(String.format("%s %s: %s", commandType, NameAndParams, Result));
        if (commandType == CommandType.Function)
            text.append(String.format(", obtained %s", Obtained));
        if (!Utils.isNullOrEmpty(Info))
            text.append(String.format(", info: %s", Info));
        return text.append(String.format(" (%d ms)", Elapsed)).toString();
    }
}
