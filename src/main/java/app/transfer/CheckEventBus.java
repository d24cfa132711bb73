package app.transfer;

/**
 * Holds one static EventBus2 for its event.
 */
public class CheckEventBus {
    private static EventBus2 instance = new EventBus2();

    public static EventBus2 getInstance() {
        return instance;
    }

    /** A received file to be checked (path). */
    public static class CheckEvent {
        public String path;
    }
}
