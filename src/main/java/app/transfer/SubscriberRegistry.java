package app.transfer;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds the {@link EventSubscribe} methods of a listener, for {@link HandlerFinder#DEFAULT}.
 * No producer annotation exists in this app, so no producers are ever found.
 */
final class SubscriberRegistry {

  private SubscriberRegistry() {
  }

  static Map<Class<?>, BusProducer> findAllProducers(Object listener) {
    return Collections.emptyMap();
  }

  static Map<Class<?>, Set<BusSubscriber>> findAllSubscribers(Object listener) {
    Map<Class<?>, Set<BusSubscriber>> handlers = new HashMap<>();
    for (Class<?> clazz = listener.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
      for (Method method : clazz.getDeclaredMethods()) {
        if (!method.isAnnotationPresent(EventSubscribe.class) || method.isBridge()) continue;
        Class<?>[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length != 1) {
          throw new IllegalArgumentException("Method " + method + " has @EventSubscribe but requires "
              + parameterTypes.length + " arguments; it must take exactly one.");
        }
        Set<BusSubscriber> set = handlers.get(parameterTypes[0]);
        if (set == null) {
          set = new HashSet<>();
          handlers.put(parameterTypes[0], set);
        }
        set.add(new BusSubscriber(listener, method));
      }
    }
    return handlers;
  }
}
