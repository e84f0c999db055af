/*
 * Stand-in for Flutter's MethodCall: a method name and its arguments, a map or null.
 */
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;

    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The value under key, or null. The caller's type is not checked here: a value of another
     * type throws ClassCastException where it is assigned.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // JSONObject arguments throw here; Flutter's MethodCall reads keys from them.
        return arguments == null ? null : (T) ((Map<String, Object>) arguments).get(key);
    }
}
