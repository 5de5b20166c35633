package formatting;

/** Builds the message NyxPrintHelper.describe gives for a code it does not know. */
public class ErrorFormatter {

    public static String format(int code, String prefix) {
        return prefix + code;
    }
}
