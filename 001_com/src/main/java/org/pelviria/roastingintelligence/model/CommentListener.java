package org.pelviria.roastingintelligence.model;

/**
 * Comment change callbacks of the roasting and between-batch models.
 */
public interface CommentListener {

    void commentAdded(RoastingComment comment);

    void commentUpdated(RoastingComment comment);

    void commentRemoved(RoastingComment comment);
}
