package app.transfer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Registration of a single event subscriber method.
 *
 */

class BusSubscriber {

  /** Object sporting the subscriber method. */
  private final Object target;

  /** Subscriber method. */
  private final Method method;

  /**
   * Computed once from method and target, the same two fields equals compares. With method hash 1
   * and target hash 2: (31 + 1) * 31 + 2 = 994.
   */
  private final int hash;
  /**
   * Once false it never becomes true again.
   */
  private boolean valid = true;

  /**
   * @param target Object sporting the subscriber method.
   * @param method Subscriber method.
   */
  BusSubscriber(Object target, Method method) {
    if (target == null) {
      throw new NullPointerException("EventHandler target cannot be null.");
    }
    if (method == null) {
      throw new NullPointerException("EventHandler method cannot be null.");
    }

    this.target = target;
    this.method = method;
    // Lets non-public subscriber methods be invoked.
    method.setAccessible(true);

    // Hash code is computed once, up front.
    final int PRIME = 31;
    hash = (PRIME + method.hashCode()) * PRIME + target.hashCode();
  }

  /**
   * Checks, whether the subscriber is valid.
   * Returns <code>true</code>, if the subscriber was not reported dead with a call to {@link #invalidate()}, otherwise <code>false</code>.
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * Invalidates the subscriber, so no new events will be delivered.
   */
  public void invalidate() {
    valid = false;
  }

  /**
   * Invokes the subscriber for the given event.
   *
   * @param event Event to dispatch.
   * @throws InvocationTargetException If invoking the subscriber method fails.
   */
  public void dispatch(Object event) throws InvocationTargetException {
    if (!valid) {
      throw new IllegalStateException(toString() + " has been invalidated and can no longer handle events.");
    }

    try {
      method.invoke(target, event);
    }
    catch (IllegalAccessException e) {
      // Access was granted in the constructor, so an access failure is unexpected and surfaces as
      // an AssertionError.
      throw new AssertionError(e);
    }
    catch (InvocationTargetException e) {
      // Errors from the subscriber are rethrown unwrapped; exceptions stay wrapped in
      // InvocationTargetException.
      if (e.getCause() instanceof Error) {
        throw (Error) e.getCause();
      }
      throw e;
    }
  }

  @Override
  public String toString() {
    return "[EventHandler " + method + "]";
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

    final BusSubscriber other = (BusSubscriber) obj;
    return method.equals(other.method) && target == other.target; // Target must be compared by identity!
  }
}
