package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in of the platform's resource manager: there is one language here, so a text is returned
 * as given, formatted with its arguments when there are any.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }
}
