package org.pelviria.roastingintelligence.model;

/**
 * A task of a worker at a machine, synced with the server.
 */
public class WorkerTask {

    private Long _id;
    private String _text;
    private boolean _done;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    public boolean isDone() {
        return _done;
    }

    public void setDone(boolean done) {
        _done = done;
    }

    @Override
    public String toString() {
        return _text;
    }
}
