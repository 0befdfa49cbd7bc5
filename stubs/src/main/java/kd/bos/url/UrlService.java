package kd.bos.url;

/**
 * Stand-in of the platform's URL service: relative image and attachment paths become full URLs on
 * the server named by the system property "domain.contextUrl".
 */
public class UrlService {

    public static String getImageFullUrl(String path) {
        return fullUrl("images", path);
    }

    public static String getAttachmentFullUrl(String path) {
        return fullUrl("attachment/download.do?path=", path);
    }

    private static String fullUrl(String kind, String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = System.getProperty("domain.contextUrl", "http://localhost/ierp");
        return base + "/" + kind + (kind.endsWith("=") ? "" : "/") + path;
    }
}
