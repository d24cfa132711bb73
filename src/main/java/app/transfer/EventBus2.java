package app.transfer;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A small publish/subscribe bus: register(listener) hooks up its {@link EventSubscribe} methods,
 * post(event) calls, on the posting thread, every subscriber whose parameter type the event is an
 * instance of.
 */
public class EventBus2 {
  private final Map<Class<?>, Set<BusSubscriber>> handlersByType = new ConcurrentHashMap<>();
  private final ThreadEnforcer enforcer;
  private final HandlerFinder handlerFinder;

  public EventBus2() {
    this(ThreadEnforcer.NONE);
  }

  public EventBus2(ThreadEnforcer enforcer) {
    this.enforcer = enforcer;
    this.handlerFinder = HandlerFinder.DEFAULT;
  }

  public void register(Object object) {
    if (object == null) throw new NullPointerException("Object to register must not be null.");
    enforcer.enforce(this);
    Map<Class<?>, Set<BusSubscriber>> found = handlerFinder.findSubscribers(object);
    for (Map.Entry<Class<?>, Set<BusSubscriber>> entry : found.entrySet()) {
      Set<BusSubscriber> handlers = handlersByType.get(entry.getKey());
      if (handlers == null) {
        handlers = new CopyOnWriteArraySet<>();
        handlersByType.put(entry.getKey(), handlers);
      }
      handlers.addAll(entry.getValue());
    }
  }

  public void unregister(Object object) {
    if (object == null) throw new NullPointerException("Object to unregister must not be null.");
    enforcer.enforce(this);
    Map<Class<?>, Set<BusSubscriber>> found = handlerFinder.findSubscribers(object);
    for (Map.Entry<Class<?>, Set<BusSubscriber>> entry : found.entrySet()) {
      Set<BusSubscriber> current = handlersByType.get(entry.getKey());
      if (current == null) continue;
      for (BusSubscriber subscriber : entry.getValue()) {
        for (BusSubscriber registered : current) {
          if (registered.equals(subscriber)) registered.invalidate();
        }
      }
      current.removeAll(entry.getValue());
    }
  }

  public void post(Object event) {
    if (event == null) throw new NullPointerException("Event to post must not be null.");
    enforcer.enforce(this);
    List<BusSubscriber> targets = new ArrayList<>();
    for (Class<?> type : flattenHierarchy(event.getClass())) {
      Set<BusSubscriber> handlers = handlersByType.get(type);
      if (handlers != null) targets.addAll(handlers);
    }
    for (BusSubscriber subscriber : targets) {
      if (!subscriber.isValid()) continue;
      try {
        subscriber.dispatch(event);
      } catch (InvocationTargetException e) {
        throw new RuntimeException("Could not dispatch event: " + event.getClass() + " to handler " + subscriber, e.getCause());
      }
    }
  }

  private static Set<Class<?>> flattenHierarchy(Class<?> concreteClass) {
    Set<Class<?>> classes = new HashSet<>();
    List<Class<?>> parents = new ArrayList<>();
    parents.add(concreteClass);
    while (!parents.isEmpty()) {
      Class<?> clazz = parents.remove(0);
      if (clazz == null || !classes.add(clazz)) continue;
      parents.add(clazz.getSuperclass());
      for (Class<?> iface : clazz.getInterfaces()) parents.add(iface);
    }
    return classes;
  }

  @Override
  public String toString() {
    return "[EventBus2 " + Integer.toHexString(hashCode()) + "]";
  }
}
