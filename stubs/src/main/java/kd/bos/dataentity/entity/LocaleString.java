package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * Stand-in of the platform's multi-language text; one language here.
 */
public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public String toString() {
        // Gives the single value, null when none was set.
        return localeValue;
    }
}
