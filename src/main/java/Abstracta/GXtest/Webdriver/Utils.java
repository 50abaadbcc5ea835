/*
 * Static helpers shared by the webdriver code. They map locator names to SearchOptions.SearchBy,
 * format timestamps and command results as text, decide from a save mode whether evidence is kept,
 * resolve and check file paths, kill processes, and turn text into typed values. The file checks
 * throw RuntimeException with messages from ExceptionsHelper, while getFullFilePath only logs a
 * warning through the Logger singleton. No method keeps state between calls.
 */
package Abstracta.GXtest.Webdriver;

import Abstracta.GXtest.Webdriver.Image.ReturnVals;
import Abstracta.GXtest.Webdriver.Results.ResultType;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Utils {

    public static enum Browser {

        Chrome, Firefox, Edge, IE, Remote, Unknown
    }

    public static enum CommandType { Action, Function, Verify }

    /**
     * Matching ignores case, and null and any unknown name both fall back to SearchBy.Any, so a
     * misspelt locator type is not rejected.
     */
    protected static SearchOptions.SearchBy convert(String by) {
        if (by == null) {
            return SearchOptions.SearchBy.Any;
        }

        switch (by.toLowerCase()) {
            case "id":
                return SearchOptions.SearchBy.Id;
            case "name":
                return SearchOptions.SearchBy.Name;
            case "css":
                return SearchOptions.SearchBy.CSS;
            case "xpath":
                return SearchOptions.SearchBy.XPath;
            case "linktext":
                return SearchOptions.SearchBy.LinkText;
            case "control":
                return SearchOptions.SearchBy.Control;
            default:
                return SearchOptions.SearchBy.Any;
        }
    }

    protected static enum CommandsSaveMode {
        Never, OnWarning, OnError, OnVerifyAndError, Always
    }

    /**
     * A new SimpleDateFormat is built on every call, so no formatter is shared between threads.
     * The fixed-width pattern sorts in time order when compared as text.
     */
    protected static String getCurrentTimeStr() {
        Date currentTime = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return formatter.format(currentTime);
    }

    public static String getTimeOnlyMillisecondsStr() {
        Date currentTime = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        return formatter.format(currentTime);
    }

    /**
     * Strings come back in single quotes and lists as a bracketed list of quoted items. A
     * ReturnVals becomes its Similarity alone, with the diff path dropped, and null becomes an
     * empty string.
     */
    public static String ResultToString(Object result) {
        if (result == null) return "";

        if (result instanceof Boolean) {
            return Boolean.toString((boolean) result);
        } else if (result instanceof String) {
            return String.format("'%s'", result);
        } else if (result instanceof List) {
            return toJson((List)result);
        } else if (result instanceof ReturnVals) {
            return String.valueOf(((ReturnVals)result).Similarity);
        }
        else {
            return result.toString();
        }
    }

    /**
     * Each item is turned into text with toString, wrapped in double quotes and followed by a
     * comma, and the last comma is cut, so a list of a and 1 gives ["a","1"].
     */
    private static String toJson(List collection) {
        if (collection == null || collection.size() == 0) return "[]";

        StringBuilder result = new StringBuilder("[");
        for (Object item : collection) {
            result.append(String.format("\"%s\",", item));
        }

        return result.substring(0, result.length() - 1) + "]";
    }

    /**
     * Wraps each item in surrounderString and adds separator after it, then trims the last
     * separator by its length. For example, [a, b] with ", " and "'" gives 'a', 'b'. A null or
     * empty list gives an empty string, and a null separator or surrounder counts as empty.
     */
    public static String toString(List<String> list, String separator, String surrounderString) {
        StringBuilder builder = new StringBuilder();

        if (separator == null) {
            separator = "";
        }

        if (surrounderString == null) {
            surrounderString = "";
        }

        if (list != null && list.size() > 0) {
            for (String item : list) {
                builder.append(surrounderString + item + surrounderString + separator);
            }

            return builder.substring(0, builder.length() - separator.length());
        }
        else return builder.toString();
    }

    /**
     * Never always gives false. OnVerifyAndError keeps evidence for every Verify command whatever
     * its result, plus any error; OnError and OnWarning each react only to their own result type.
     */
    public static boolean EvidenceMustBeSaved(CommandsSaveMode mode, CommandType commandType, ResultType result) {
        return mode == CommandsSaveMode.Always ||
                (mode == CommandsSaveMode.OnError && result == ResultType.ERROR) ||
                (mode == CommandsSaveMode.OnVerifyAndError && (commandType == CommandType.Verify || result == ResultType.ERROR)) ||
                (mode == CommandsSaveMode.OnWarning && result == ResultType.WARNING);
    }

    /**
     * The cast truncates toward zero, so 1.5 gives 1500 and 0.0009 gives 0.
     */
    public static long secsToMillis(double seconds) {
        return (long)(seconds * 1000);
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Returns the text before the first opening parenthesis, so click(btn) gives click; text
     * without a parenthesis is returned whole.
     */
    public static String getCommandName(String nameAndParams) {
        if(nameAndParams.contains("("))
            return nameAndParams.split("\\(")[0];
        else
            return nameAndParams;
    }

    /**
     * Takes the text after the last dot, so archive.tar.gz gives gz; with no dot the result is
     * empty.
     */
    public static String getPathExtension(String filePath) {
        String extension = "";
        int i = filePath.lastIndexOf('.');

        if (i >= 0) {
            extension = filePath.substring(i+1);
        }

        return extension;
    }

    /**
     * The name is tried first as given, relative to the working directory if it is not absolute,
     * then under baseFolder. If neither file exists, the baseFolder path is still returned and
     * only a warning is logged, so callers must handle the missing file themselves.
     */
    public static String getFullFilePath(String baseFolder, String fileName) {
        String fullFilePath = fileName;
        File file = new File(fullFilePath);

        if(!file.exists()) {
            fullFilePath = Paths.get(baseFolder, fileName).toString();
        }

        file = new File(fullFilePath);

        if(!file.exists()) {
            Logger.getLogger().logWarn(ExceptionsHelper.getFileNotFoundMsg(fullFilePath));
        }

        return fullFilePath;
    }

    public static void checkDirectoryExists(String dirPath) {
        File dir = new File(dirPath);
        if(!dir.exists())
            throw new RuntimeException(ExceptionsHelper.getDirectoryNotFoundMsg(dirPath));
    }

    public static void checkFileExists(String filePath) {
        File file = new File(filePath);
        if(!file.exists())
            throw new RuntimeException(ExceptionsHelper.getFileNotFoundMsg(filePath));
    }

    /**
     * Runs Windows taskkill with /F to force and /T to include child processes. exeName is given
     * without .exe, waits for taskkill to finish, and all errors are ignored.
     */
    public static void killProcessByName(String exeName) {
        try {
            if(!Utils.isNullOrEmpty(exeName)) {
                Process process = Runtime.getRuntime().exec(String.format("taskkill /F /IM %s.exe /T", exeName));
                process.waitFor();
                process.destroy();
            }
        } catch(Exception e) {
        }
    }

    /**
     * Tries a boolean (true or false in any case), then an int, then a double, and otherwise keeps
     * the text. TRUE gives Boolean true, 42 gives an Integer, 3000000000 overflows int and becomes
     * the Double 3.0E9, 1e3 gives the Double 1000.0, and abc stays a String. A null input makes
     * every parse throw, so null is returned.
     */
    public static Object parseString(String input) {

        try {
            if (input.equalsIgnoreCase("true") || input.equalsIgnoreCase("false")) {
                return Boolean.parseBoolean(input);
            } else {
                return Integer.parseInt(input);
            }
        } catch (Exception e1) {
            try {
                return Double.parseDouble(input);
            } catch (Exception e2) {
                return input;
            }
        }

    }
}
