package app.transfer;

/**
 * Holds one static EventBus2 for its event.
 */
public class BundleEventBus {
    private static EventBus2 instance = new EventBus2();

    public static EventBus2 getInstance() {
        return instance;
    }

    /** Result of a BundleService install. */
    public static class BundleEvent {
        public boolean success;
        public String taskId;
        public String path;
    }
}
