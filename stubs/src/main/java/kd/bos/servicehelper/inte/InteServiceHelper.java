package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

/**
 * Stand-in of the platform's internationalisation service: a user's format settings.
 */
public class InteServiceHelper {

    /** Every user has the default formats here. */
    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }
}
