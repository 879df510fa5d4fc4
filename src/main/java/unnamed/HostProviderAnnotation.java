/*
 * A class annotation kept at runtime and inherited by subclasses, so a command's host, path prefix
 * and API version can be read by reflection from its class or any superclass.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the host a server command talks to (a host name of the app's host preferences), with the
 * path prefix and API version put in front of the command's own path.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HostProviderAnnotation {

    String getHostName();

    String getPathPrefix() default "";

    String getApiVersion() default "";
}
