/*
 * Runtime-visible annotation naming a command's pool; it is inherited, so subclasses of an
 * annotated command carry it too.
 */
package ru.pelraro.mailbox.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Пул, в котором исполняется помеченная команда
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ExecutionPool {

    String pool();

}
