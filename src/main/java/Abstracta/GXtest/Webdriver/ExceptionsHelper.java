package Abstracta.GXtest.Webdriver;

/**
 * Messages for errors: the chain of causes of an exception and the texts for missing files.
 */
public class ExceptionsHelper {

    /**
     * The messages of the exception and of each of its causes, outermost first, joined by " -> ".
     */
    public static String getExceptionMessagesChain(Throwable exception) {
        StringBuilder chain = new StringBuilder();
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (chain.length() > 0)
                chain.append(" -> ");
            chain.append(current.getMessage());
        }
        return chain.toString();
    }

    /**
     * The message of the innermost cause.
     */
    public static String getLastExceptionMessage(Throwable exception) {
        Throwable last = exception;
        while (last.getCause() != null)
            last = last.getCause();
        return last.getMessage();
    }

    public static String getFileNotFoundMsg(String filePath) {
        return String.format("File '%s' not found", filePath);
    }

    public static String getDirectoryNotFoundMsg(String dirPath) {
        return String.format("Directory '%s' not found", dirPath);
    }
}
