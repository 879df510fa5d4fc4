/*
 * Tells where a Param-annotated field goes in the request, and collects those fields by
 * reflection. The static helpers each pick one placement. parse walks the holder's class chain and
 * reads each field matching that placement through readValue, which uses either the named getter
 * or the field itself. It turns each value into a name/value pair, or expands a ParamsProvider
 * into several. Reflection failures become IllegalStateException, so a misnamed getter fails
 * loudly at request time.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unnamed.ParamsProvider;

/**
 * Where a {@link Param} field goes in the request, and the readers that collect the params of one
 * kind from an object's fields (its own class and every superclass, static fields included).
 */
public enum HttpMethod {
    GET,
    POST,
    URL,
    HEADER_SET,
    HEADER_ADD;

    /**
     * Shortcuts used by request building: each returns only the params of its own placement, so
     * one holder can mix GET, POST, URL and header fields.
     */
    public static List<NameValuePair> parseGetParams(Object holder) {
        return GET.parse(holder);
    }

    public static List<NameValuePair> parsePostParams(Object holder) {
        return POST.parse(holder);
    }

    public static List<NameValuePair> parseUrlPathParams(Object holder) {
        return URL.parse(holder);
    }

    public static List<NameValuePair> parseHeadersSet(Object holder) {
        return HEADER_SET.parse(holder);
    }

    public static List<NameValuePair> parseHeadersAdd(Object holder) {
        return HEADER_ADD.parse(holder);
    }

    public List<NameValuePair> parse(Object holder) {
        List<NameValuePair> result = new ArrayList<>();
        // A null holder gives an empty, mutable list, so callers never need a null check.
        if (holder == null) {
            return result;
        }
        // Subclass fields come before superclass fields; within a class the order is whatever
        // getDeclaredFields returns, so the server must not depend on param order.
        for (Class<?> cls = holder.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                Param param = field.getAnnotation(Param.class);
                // Fields of another placement are skipped, so a holder is parsed once per
                // placement.
                if (param == null || param.method() != this) {
                    continue;
                }
                Object value = readValue(holder, field, param);
                // A complex field adds all params its ParamsProvider creates. A value that is null
                // or not a ParamsProvider adds nothing, even if required.
                if (param.type() == Param.Type.COMPLEX_OBJECT) {
                    if (value instanceof ParamsProvider) {
                        result.addAll(((ParamsProvider) value).createParams());
                    }
                } else if (value != null) {
                    // Any non-null value is sent through String.valueOf, e.g. a long 42 becomes
                    // "42" and a boolean true becomes "true".
                    result.add(new BasicNameValuePair(param.name(), String.valueOf(value)));
                } else if (param.required()) {
                    // A required field that is null is still sent, with an empty value; a field
                    // that is not required is simply left out.
                    result.add(new BasicNameValuePair(param.name(), ""));
                }
            }
        }
        return result;
    }

    /**
     * Finds the source of a value: a getter name takes priority over postValueSupplier, and with
     * neither the field is read directly.
     */
    private static Object readValue(Object holder, Field field, Param param) {
        String methodName = null;
        // With useGetter true but an empty getterName, methodName becomes an empty string, and the
        // length check below falls back to reading the field.
        if (param.useGetter() || param.getterName().length() > 0) {
            methodName = param.getterName();
        } else if (param.postValueSupplier().length() > 0) {
            methodName = param.postValueSupplier();
        }
        try {
            if (methodName != null && methodName.length() > 0) {
                Method getter = findMethod(holder.getClass(), methodName);
                getter.setAccessible(true);
                // A static method or field is read with a null receiver, so it works without the
                // instance.
                return getter.invoke(Modifier.isStatic(getter.getModifiers()) ? null : holder);
            }
            field.setAccessible(true);
            return field.get(Modifier.isStatic(field.getModifiers()) ? null : holder);
        } catch (Exception e) {
            throw new IllegalStateException("Can't read param " + param.name() + " of " + holder.getClass().getName(), e);
        }
    }

    /**
     * Only methods with no parameters are found, searching from the holder's class up through
     * every superclass, including Object. A private getter in a superclass is reachable because of
     * getDeclaredMethod and setAccessible.
     */
    private static Method findMethod(Class<?> cls, String name) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }
}
