package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform: the multi-language resources. It has no translations, so each
 * text is returned as written.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
