/*
 * Keeps a list of comments and a list of comment listeners, and tells every listener after a
 * comment is added, reported as updated, or removed. Both lists are copy-on-write, so each loop
 * over them sees a snapshot, and a listener may add or remove comments or listeners while it is
 * being told.
 */
package org.pelviria.roastingintelligence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.RoastingComment;

/**
 * The comments of a roast or a between-batch period, with the listeners told of every change.
 */
public abstract class AbstractMeasurementModel extends Observable implements MeasurementModel {

    protected final List<RoastingComment> _comments = new CopyOnWriteArrayList<>();
    private final List<CommentListener> _commentListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addComment(final RoastingComment comment) {
        _comments.add(comment);
        for (CommentListener listener : _commentListeners) {
            listener.commentAdded(comment);
        }
    }

    @Override
    public void updateComment(final RoastingComment comment) {
        for (CommentListener listener : _commentListeners) {
            listener.commentUpdated(comment);
        }
    }

    /**
     * Listeners hear only of a comment that was in the list; with duplicates, one occurrence is
     * removed per call.
     */
    @Override
    public void removeComment(final RoastingComment comment) {
        if (_comments.remove(comment)) {
            for (CommentListener listener : _commentListeners) {
                listener.commentRemoved(comment);
            }
        }
    }

    /**
     * Searches in insertion order: the first comment with exactly this time wins, and the result
     * is null if none matches.
     */
    @Override
    public RoastingComment getComment(final long time) {
        for (RoastingComment comment : _comments) {
            if (comment.getTime() == time) {
                return comment;
            }
        }
        return null;
    }

    @Override
    public Collection<RoastingComment> getComments() {
        // Returns a sorted copy, so callers get time order while the stored list keeps insertion
        // order.
        final List<RoastingComment> comments = new ArrayList<>(_comments);
        comments.sort(new RoastingComment.TimeComparator());
        return comments;
    }

    @Override
    public void addCommentListener(final CommentListener listener) {
        _commentListeners.add(listener);
    }
}
