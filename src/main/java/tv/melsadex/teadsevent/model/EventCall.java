/*
 * An OkHttp Call that carries the Event it sends, so callbacks can reach that event and calls can
 * be matched by event id.
 */
package tv.melsadex.teadsevent.model;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

public class EventCall extends Call implements Comparable {

    private Event event;

    public EventCall(Event event, OkHttpClient okHttpClient, Request request) {
        super(okHttpClient, request);
        this.event = event;
    }

    /**
     * Orders by event id, e.g. ids 3 against 7 gives -1, 7 against 7 gives 0.
     */
    public int compareByEventId(Event event){
        return this.event.getId() < event.getId() ? -1 : this.event.getId() == event.getId() ? 0 : 1;
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public int compareTo(Object another) {
        return compareByEventId((Event)another);
    }

    @Override
    public boolean equals(Object o) {
        // Two calls are equal when their events share an id, which lets List.contains in
        // EventService spot a second call for the same event.
        return (o instanceof EventCall && ((EventCall)o).getEvent() != null && event.getId() == ((EventCall)o).getEvent().getId());
    }
}
