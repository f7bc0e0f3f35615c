package org.pelviria.roastingintelligence.model;

import java.util.Comparator;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A timed comment or event marker of a roast, e.g. the events "firstCrack", "colorChange" or
 * "gasControl". A comment without event is a free-text comment.
 */
public class RoastingComment implements Cloneable {

    private long _time;
    private String _event;
    private String _text;

    /**
     * @param time the time in ms from the start of the roast
     * @param event the event id, may be null
     * @param text the text, may be null
     */
    @JsonCreator
    public RoastingComment(@JsonProperty("time") long time, @JsonProperty("event") String event, @JsonProperty("text") String text) {
        _time = time;
        _event = event;
        _text = text;
    }

    public long getTime() {
        return _time;
    }

    public void setTime(long time) {
        _time = time;
    }

    public String getEvent() {
        return _event;
    }

    public void setEvent(String event) {
        _event = event;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    @Override
    public RoastingComment clone() {
        try {
            return (RoastingComment)super.clone();
        } catch (final CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String toString() {
        return String.format("%d ms %s: %s", _time, _event, _text);
    }

    /**
     * Orders comments by their time.
     */
    public static class TimeComparator implements Comparator<RoastingComment> {

        @Override
        public int compare(RoastingComment c1, RoastingComment c2) {
            return Long.compare(c1.getTime(), c2.getTime());
        }
    }
}
