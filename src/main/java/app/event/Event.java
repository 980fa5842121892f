/*
 * Pairs a payload with its Class token so receivers can tell events apart by type; both values go
 * through checkNotNull once at construction and never change.
 */
package app.event;

import static util.Checks.checkNotNull;

public class Event<T> {
    private final Class<T> type;
    private final T payload;

    public Event(Class<T> type, T payload) {
        this.type = checkNotNull(type);
        this.payload = checkNotNull(payload);
    }

    public T getPayload() {
        return payload;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        return String.format("Event{type: %s, payload: %s}", type, payload);
    }
}
