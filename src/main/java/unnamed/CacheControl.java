/*
 * Runtime-visible, class-level annotation naming the cache controller class for a type, defaulting
 * to RequestArbitor.DefaultCacheController when omitted. Because it is @Inherited, subclasses of
 * an annotated class see the same value.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CacheControl {

    Class<? extends RequestArbitor.CacheController> controller() default RequestArbitor.DefaultCacheController.class;

}
