/*
 * Builds test doubles for interfaces as dynamic proxies that answer each method by name from
 * alternating name/value arguments, ignoring the call's arguments. Any method not named, including
 * equals, hashCode and toString, throws an AssertionError, so a test sees at once which getter it
 * forgot to stub.
 */
package com.weldezo.is.provider.catalog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Catalogs and records for tests, answering the named getters with the given values (the catalog
 * implementations are the catalog client's).
 */
public class CatalogStubs {

    public static <T> T stub(Class<T> type, Object... answers) {
        final Map<String, Object> values = new HashMap<String, Object>();
        // Reads the arguments two at a time, e.g. stub(T.class, "getName", "a", "getSize", 7) maps
        // getName to "a" and getSize to 7; an odd count throws ArrayIndexOutOfBoundsException and
        // a non-String name throws ClassCastException.
        for (int i = 0; i < answers.length; i += 2) {
            values.put((String) answers[i], answers[i + 1]);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Checks containsKey rather than testing the value for null, so a getter stubbed
                // with null returns null instead of failing; for a primitive return type the proxy
                // then throws NullPointerException.
                if (!values.containsKey(method.getName())) {
                    throw new AssertionError("not stubbed: " + method.getName());
                }
                return values.get(method.getName());
            }
        }));
    }
}
