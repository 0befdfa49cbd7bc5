package kd.bos.servicehelper;

/**
 * Stand-in of the platform's attachment service: a stored file id may carry its version as the
 * query parameter "v", which the download path leaves out.
 */
public class AttachmentServiceHelper {

    public static String removeUrlVersion(String url) {
        return url == null ? null : url.replaceAll("[?&]v=[^&]*$", "");
    }
}
