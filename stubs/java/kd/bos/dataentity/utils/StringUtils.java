package kd.bos.dataentity.utils;

/**
 * Stand-in for the host platform: string checks.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().isBlank();
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }
}
