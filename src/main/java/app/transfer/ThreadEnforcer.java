package app.transfer;

import android.os.Looper;

/**
 * Enforces the given constraints for thread access.
 * 
 * Provides default implementations ({@link #MAIN_THREAD}) for easy standard setups.
 * 
 */
public interface ThreadEnforcer {

  /** A {@link ThreadEnforcer} that does not ensure any specific thread access. */
  public static final ThreadEnforcer NONE = new ThreadEnforcer() {

    // Skips the check, so calls from any thread pass.
    @Override
    public void enforce(EventBus2 bus) {
      // Do nothing...
    }
  };

  /** Asserts, that the current thread is the main thread, otherwise throws an {@link IllegalStateException}. */
  public static final ThreadEnforcer MAIN_THREAD = new ThreadEnforcer() {

    @Override
    public void enforce(EventBus2 bus) {
      // Looper.myLooper() is null on threads without a looper, and those fail this check as well.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        throw new IllegalStateException("Event bus " + bus + " accessed from non-main thread " + Looper.myLooper());
      }
    }
  };

  /**
   * Enforces the thread's constraints.
   * 
   * @param bus {@link EventBus2} from which the call originated (i.e. was posted).
   * 
   * @throws IllegalStateException if the thread access is not met.
   */
  void enforce(EventBus2 bus);
}
