package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in of the SDK's deprecation marker.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}
