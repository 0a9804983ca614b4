package com.valvonex.sdk.customevent;

import java.util.HashSet;
import java.util.Set;

/**
 * When loading/showing a CustomEvent, we want to make sure that it's not being used twice at the same time.
 * Use CustomEventReservationManager#reserve to add a CustomEvent instance to prevent it from being reserved by another
 * request.  Then use CustomEventReservationManager#unreserve to free the CustomEvent instance for future requests.
 */
public class CustomEventReservationManager {
    /**
     * Process-wide set guarded by its own monitor. Membership follows CustomEvent's equals and
     * hashCode.
     */
    private static final Set<CustomEvent> reservedCustomEvents = new HashSet<CustomEvent>();

    /**
     * Returns whether the CustomEvent is reserved or not.  More formally, if this returns true, then another caller has
     * reserved the instance and that the instance in the same request queue should not be used until the other
     * reservation has been released via #unreserve
     *
     * @param customEvent the custom event object in question
     * @return whether the custom event object is reserved or not
     */
    public static boolean isReserved(CustomEvent customEvent)
    {
        // null is never reserved, and the methods below never reserve or remove it.
        if (customEvent == null) {
            return false;
        }
        synchronized (reservedCustomEvents) {
            return reservedCustomEvents.contains(customEvent);
        }
    }

    /**
     * Attempts to reserve a custom event so that it cannot be used concurrently.  Returns true if successfully reserved
     * a custom event instance.  Returns false if the instance has already been reserved.
     *
     * @param customEvent the custom event object in question
     * @return whether the custom event object is able to be reserved
     */
    public static boolean reserve(CustomEvent customEvent)
    {
        if (customEvent == null) {
            return false;
        }
        synchronized (reservedCustomEvents) {
            // Set.add returns false if the instance is already present, so checking and reserving
            // happen as one step under the lock. Calling isReserved and then reserve would not be
            // atomic.
            return reservedCustomEvents.add(customEvent);
        }
    }

    /**
     * Unreserve a custom event that had been previously reserved.
     *
     * @param customEvent the custom event object in question
     */
    public static void unreserve(CustomEvent customEvent)
    {
        if (customEvent == null) {
            return;
        }
        synchronized (reservedCustomEvents) {
            // Unreserving an instance that is not reserved does nothing.
            reservedCustomEvents.remove(customEvent);
        }
    }
}
