// Stand-in for the Paper API (org.bukkit.event.Event): the stand-in server hands events to listeners by their class.
package org.bukkit.event;

public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
