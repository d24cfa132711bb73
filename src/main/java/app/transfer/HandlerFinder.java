package app.transfer;

import java.util.Map;
import java.util.Set;

/**
 * Identifies message handlers and producers.
 *
 */
interface HandlerFinder {

  /**
   * Default subscriber and producer finder, backed by {@link SubscriberRegistry}.
   */
  public static final HandlerFinder DEFAULT = new HandlerFinder() {

    // Lets the bus swap out how handlers are found; this default delegates to SubscriberRegistry's
    // static lookups.
    @Override
    public Map<Class<?>, BusProducer> findProducers(Object listener) {
      // Each event type maps to one producer, but to a set of subscribers.
      return SubscriberRegistry.findAllProducers(listener);
    }

    @Override
    public Map<Class<?>, Set<BusSubscriber>> findSubscribers(Object listener) {
      return SubscriberRegistry.findAllSubscribers(listener);
    }
  };

  /**
   * Find all {@link BusProducer}s on the given object.
   *
   * @param listener Object to search for eventProducers.
   * @return A {@link Map} of event types to producer.
   */
  public Map<Class<?>, BusProducer> findProducers(Object listener);

  /**
   * Find all {@link BusSubscriber}s on the given object.
   *
   * @param listener Object to search for subscriber methods.
   * @return A {@link Map} of event types to subscriber methods.
   */
  public Map<Class<?>, Set<BusSubscriber>> findSubscribers(Object listener);
}
