package app.transfer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Registration of a single producer method.
 *
 */
 class BusProducer {

  /** Object sporting the producer method. */
  final Object target;

  /** Producer method. */
  private final Method method;

  /**
   * Computed once from method and target, the same two fields equals compares, so equal producers
   * share a hash.
   */
  private final int hash;
  /**
   * Once false it never becomes true again.
   */
  private boolean valid = true;

  /**
   * @param target Object sporting the producer method.
   * @param method Producer method.
   */
  BusProducer(Object target, Method method) {
    if (target == null) {
      throw new NullPointerException("EventProducer target cannot be null.");
    }
    if (method == null) {
      throw new NullPointerException("EventProducer method cannot be null.");
    }

    this.target = target;
    this.method = method;
    // Lets non-public producer methods be invoked.
    method.setAccessible(true);

    // Hash code is computed once, up front.
    final int PRIME = 31;
    hash = (PRIME + method.hashCode()) * PRIME + target.hashCode();
  }

  /**
   * Checks, whether the producer is valid.
   * Returns <code>true</code>, if the producer was not reported dead with a call to {@link #invalidate()}, otherwise <code>false</code>.
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * Invalidates the producer, so no new events will be produced.
   */
  public void invalidate() {
    valid = false;
  }

  /**
   * Invokes the producer, which will in turn produce an event.
   *
   * @return Event produced by the producer.
   * @throws InvocationTargetException If invoking the producer method fails.
   */
  public Object produce() throws InvocationTargetException {
    if (!valid) {
      throw new IllegalStateException(toString() + " has been invalidated and can no longer produce events.");
    }

    try {
      // The producer takes no arguments; its return value is the event and may be null.
      return method.invoke(target);
    }
    catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
    catch (InvocationTargetException e) {
      // Errors from the producer are rethrown unwrapped; exceptions stay wrapped in
      // InvocationTargetException.
      if (e.getCause() instanceof Error) {
        throw (Error) e.getCause();
      }
      throw e;
    }
  }

  @Override
  public String toString() {
    return "[EventProducer " + method + "]";
  }

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    // Standard equality check
    if (this == obj) {
      return true;
    }

    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final BusProducer other = (BusProducer) obj;
    return method.equals(other.method) && target == other.target; // Target must be compared by identity!
  }
}
