package kd.bos.form.attachment.util;

/**
 * Stand-in of the platform's attachment URL helper: a download URL with the secure guest
 * parameter downloads the file decrypted. The parameter is the system property
 * "attachment.secureGuestParam" (default "secureguest=true").
 */
public class AttachmentUrlUtil {

    public static String appendFileUrlSecureGuestParam(String url) {
        if (url == null) {
            return null;
        }
        return url + (url.contains("?") ? '&' : '?') + System.getProperty("attachment.secureGuestParam", "secureguest=true");
    }
}
