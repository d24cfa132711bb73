package app.transfer;

/**
 * Holds one static EventBus2 for its event.
 */
public class EventBus {
    private static EventBus2 instance = new EventBus2();

    public static EventBus2 getInstance() {
        return instance;
    }

    /** Posted when the shared-files entry has moved on to the scan screen, so the entry screen can close. */
    public static class EntryEvent {
    }
}
