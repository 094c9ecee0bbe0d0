// Stand-in for the platform class kd.bos.extplugin.PluginProxy: calls the implementations registered for an extension point.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTRY = new ConcurrentHashMap<>();

    private final T defaultImpl;
    private final List<T> impls = new ArrayList<>();

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    /** Registers an implementation of an extension point (as a deployed extension would be). */
    public static void register(String point, Object impl) {
        REGISTRY.computeIfAbsent(point, p -> new CopyOnWriteArrayList<>()).add(impl);
    }

    /** Removes every implementation registered for the point. */
    public static void clear(String point) {
        REGISTRY.remove(point);
    }

    /** A proxy over the point's registered implementations of type that pass filter (null: all). */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String point, Predicate<T> filter) {
        PluginProxy<T> proxy = new PluginProxy<>(defaultImpl);
        for (Object impl : REGISTRY.getOrDefault(point, List.of())) {
            if (type.isInstance(impl) && (filter == null || filter.test(type.cast(impl)))) {
                proxy.impls.add(type.cast(impl));
            }
        }
        return proxy;
    }

    /** fn applied to every registered implementation, or to the default one when none is; null results are dropped. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> fn) {
        List<R> results = new ArrayList<>();
        for (T impl : impls.isEmpty() ? Collections.singletonList(defaultImpl) : impls) {
            results.add(fn.apply(impl));
        }
        results.removeIf(Objects::isNull);
        return results;
    }
}
