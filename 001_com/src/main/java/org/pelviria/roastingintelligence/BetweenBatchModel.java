package org.pelviria.roastingintelligence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Records the curves and comments between two roasts, from a start date on (moved by an offset
 * when the end of the previous roast is trimmed). Curve keys are ms after that (moved) start.
 * It is fed by the MeasurementHub.
 */
public class BetweenBatchModel extends AbstractMeasurementModel {

    private final List<Channel> _channels = new ArrayList<>();
    private final Map<String, StandardCurveModel> _curves = new ConcurrentHashMap<>();
    private volatile long _startDate;
    private volatile long _offset;

    public BetweenBatchModel(final AppModel appModel, final Date startDate) {
        _startDate = startDate.getTime();
        _channels.addAll(appModel.getActiveChannels());
        for (Channel channel : _channels) {
            final MeasurementSourceFactory factory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            _curves.put(channel.getName(), new StandardCurveModel(channel.getName(), startDate,
                    factory != null ? factory.getUnit(channel.getName()) : null));
        }
    }

    @Override
    public Collection<Channel> getChannels() {
        return _channels;
    }

    @Override
    public CurveModel getCurveModel(final Channel channel) {
        return _curves.get(channel.getName());
    }

    @Override
    public void put(final Channel channel, final Date date, final double value) {
        final StandardCurveModel curve = _curves.get(channel.getName());
        if (curve != null) {
            curve.getValues().put(date.getTime() - getStartDate().getTime(), value);
            curve.fireCurveChanged();
        }
    }

    @Override
    public Date getStartDate() {
        return new Date(_startDate + _offset);
    }

    /**
     * @return ms since the (moved) start
     */
    public long getDuration() {
        return NanoTime.currentTimeMillis() - getStartDate().getTime();
    }

    /**
     * Moves the start by the given ms (the end offset of the previous roast); the recorded values
     * and comments keep their absolute times.
     */
    public void setOffset(final long ms) {
        final long change = ms - _offset;
        _offset = ms;
        for (RoastingComment comment : _comments) {
            comment.setTime(comment.getTime() - change);
            updateComment(comment);
        }
        for (StandardCurveModel curve : _curves.values()) {
            curve.setStartDate(getStartDate());
            curve.fireCurveChanged();
        }
    }

    /**
     * Starts again from now: drops the recorded values and comments. The offset stays, so the
     * (moved) start is now and a later offset moves it by the change only.
     */
    public void reset() {
        _startDate = NanoTime.currentTimeMillis() / 1000 * 1000 - _offset;
        for (StandardCurveModel curve : _curves.values()) {
            curve.getValues().clear();
            curve.setStartDate(getStartDate());
            curve.fireCurveChanged();
        }
        for (RoastingComment comment : new ArrayList<>(_comments)) {
            removeComment(comment);
        }
    }

    @Override
    public Measure getTempAtTime(final long ms) {
        return RoastingModel.interpolate(_curves.get(Roast.TEMPERATURE_CURVE), ms);
    }
}
