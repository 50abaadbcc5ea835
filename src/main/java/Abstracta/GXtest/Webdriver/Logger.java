package Abstracta.GXtest.Webdriver;

/**
 * Keeps track of logging messages showing on console as well as settings and
 * helper functionalities.
 *
 */
public class Logger {

    /**
     * A message prints when the current level's value is at most the message's threshold. Debug
     * prints only at 1, Info up to 2, Warn up to 3, Error up to 4, and commands at anything but
     * Off.
     */
    protected enum LogLevel {
        Debug(1),    //everything is shown
        Info(2),     //no debugging
        Warn(3),     //no debugging, no info
        Error(4),    //no debugging, no info, no warnings
        Off(5);      //no logging at all

        private final int value;

        private LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Created on the first getLogger call and shared afterwards, so a level set here applies to
     * every caller.
     */
    private static Logger instance;

    private LogLevel logLevel;

    private Logger() {
        //default is info
        logLevel = LogLevel.Info;
    }

    public static Logger getLogger() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Tests for equality, so only Debug prints these; the default Info level hides them.
     */
    public void logDebug(String message) {
        if (logLevel == LogLevel.Debug) {
            //adds timestamp to debug messages for performance measuring
            System.out.printf("%s DEBUG: %s%n", Utils.getTimeOnlyMillisecondsStr(), message);
        }
    }

    public void logInfo(String message) {
        if (logLevel.value <= LogLevel.Info.value) {
            System.out.printf("Info: %s%n", message);
        }
    }

    protected void logWarn(String message) {
        if (logLevel.value <= LogLevel.Warn.value) {
            System.out.printf("Warning: %s%n", message);
        }
    }

    public void logError(String message) {
        if (logLevel.value <= LogLevel.Error.value) {
            System.out.printf("Error: %s%n", message);
        }
    }

    protected void logCommand(String message) {
        if (logLevel != LogLevel.Off) {
            System.out.printf("Command %s%n", message);
        }
    }

}
