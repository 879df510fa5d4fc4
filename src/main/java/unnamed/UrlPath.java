/*
 * A class-level annotation kept at runtime so that it can be read from the command's class.
 * @Inherited lets a subclass with no annotation of its own take its parent's segments.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The path segments of a server command's URL. A segment written as "{name}" is filled from the
 * URL param of that name; an empty value drops the segment.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UrlPath {

    /**
     * Segments are listed in URL order; e.g. {"api","v1","threads","unspam"} gives the path
     * api/v1/threads/unspam.
     */
    String[] segments();
}
