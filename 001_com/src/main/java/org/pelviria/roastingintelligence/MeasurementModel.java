package org.pelviria.roastingintelligence;

import java.util.Collection;
import java.util.Date;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;

/**
 * A model that records measured curves and comments from a start date on; fed by the
 * MeasurementHub. Implemented by RoastingModel and BetweenBatchModel.
 */
public interface MeasurementModel {

    Collection<Channel> getChannels();

    CurveModel getCurveModel(Channel channel);

    /**
     * Records a measured value of a channel at the given (absolute) date.
     */
    void put(Channel channel, Date date, double value);

    Date getStartDate();

    void addComment(RoastingComment comment);

    void updateComment(RoastingComment comment);

    void removeComment(RoastingComment comment);

    Collection<RoastingComment> getComments();

    /**
     * @return the comment at the given time (ms after the start), or null
     */
    RoastingComment getComment(long time);

    void addCommentListener(CommentListener listener);

    /**
     * @return the bean temperature at the given time (ms after the start), or null
     */
    Measure getTempAtTime(long ms);
}
