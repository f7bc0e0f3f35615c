package org.pelviria.roastingintelligence;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.MathUtil;

import com.pelviria.util.model.Unit;

/**
 * Runs roasts: creates, starts, stops, finalizes and persists RoastingModels, notifies the
 * RoastingListeners and owns the shared scheduled executor.
 */
public class RoastingManager {
    private static final Log _log = LogFactory.getLog(RoastingManager.class);

    /** The window (ms) in which a temperature drop marks the charge or the discharge. */
    private static final long DROP_WINDOW = 10000L;
    /** The rise (°C) above the lowest temperature that confirms the turning point. */
    private static final double TURNING_POINT_RISE = 2.0;

    private final Collection<RoastingListener> _listeners = new CopyOnWriteArraySet<>();
    private final ScheduledExecutorService _executor;
    private RoastPersister _roastPersister;
    private CsarConnection _connection;

    public RoastingManager() {
        final AtomicInteger count = new AtomicInteger();
        _executor = Executors.newScheduledThreadPool(4, runnable -> {
            final Thread thread = new Thread(runnable, "RoastingManager-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public void setRoastPersister(final RoastPersister roastPersister) {
        _roastPersister = roastPersister;
    }

    public void setConnection(final CsarConnection connection) {
        _connection = connection;
    }

    public Collection<RoastingListener> listeners() {
        return _listeners;
    }

    public void addRoastingListener(final RoastingListener listener) {
        _listeners.add(listener);
    }

    public ScheduledExecutorService getExecutor() {
        return _executor;
    }

    /**
     * Creates the model of a new roast. With auto detection it waits for the start (detecting);
     * without, it starts at once.
     */
    public RoastingModel startRoasting(final AppModel appModel, final MeasurementHub hub, final Number startWeight,
            final RoastingAnalyzerListener analyzerListener) {
        final RoastingModel model = new RoastingModel(appModel, hub, startWeight);
        if (!appModel.getPreferences().isAutoDetectionEnabled()) {
            model.start(model.getInitialDate());
        }
        final StandardAnalyzer analyzer = new StandardAnalyzer(model, analyzerListener);
        final CurveModel beanTemperature = model.getRootModel(Roast.TEMPERATURE_CURVE);
        if (beanTemperature != null) {
            beanTemperature.addListener(analyzer);
        }
        _log.info("Roasting started" + (model.isStarted() ? "" : " (detecting)"));
        for (RoastingListener listener : _listeners) {
            listener.roastingStarted(model);
        }
        return model;
    }

    /**
     * Starts a detecting roast at the given date.
     */
    public void forceStart(final RoastingModel model, final Date startDate) {
        model.start(startDate);
        _log.info("Roasting forced at " + startDate);
        for (RoastingListener listener : _listeners) {
            listener.roastingForced(model);
        }
    }

    /**
     * Discards a roast; nothing is stored.
     */
    public void abortRoasting(final RoastingModel model) {
        _log.info("Roasting aborted");
        for (RoastingListener listener : _listeners) {
            listener.roastingAborted(model);
        }
    }

    /**
     * Ends a roast (now, unless an end date is set) and proposes the end weight: the start weight
     * reduced by the weight loss of the reference roast (to two decimals), or the start weight
     * without one.
     */
    public void stopRoasting(final RoastingModel model) {
        if (model.getEndDate() == null) {
            model.setEndDate(model.getCurrentEndDate());
        }
        final Roast roast = model.getRoast();
        final Measure startWeight = roast.getStartWeight();
        final Roast reference = model.getCurrentReference();
        double endWeight = startWeight.getAmount();
        if (reference != null && reference.getStartWeight() != null && reference.getEndWeight() != null
                && reference.getStartWeight().getAmount() > 0) {
            endWeight *= reference.getEndWeight().toUnit(reference.getStartWeight().getUnit()).getAmount()
                    / reference.getStartWeight().getAmount();
        }
        roast.setEndWeight(new Measure(MathUtil.roundHalfToEven(endWeight, 2), startWeight.getUnit()));
        _log.info("Roasting stopped after " + model.getDuration() + " ms");
        for (RoastingListener listener : _listeners) {
            listener.roastingStopped(model);
        }
    }

    /**
     * Completes the roast record (trimmed curves and comments, dates, end weight, notes) and
     * writes it to the outbox, from where it is sent.
     */
    public void finalizeRoasting(final RoastingModel model, final double endWeight, final String notes) {
        final Roast roast = model.getRoast();
        final long from = model.getStartOffset();
        final long to = model.getDuration() + model.getEndOffset();
        roast.setStartDate(new Date(model.getStartDate().getTime() + from));
        roast.setEndDate(model.getEffectiveEndDate());
        for (Channel channel : model.getChannels()) {
            final CurveModel root = model.getCurveModel(channel).getRootModel();
            final Curve curve = new Curve(root.getUnit());
            for (Map.Entry<Long, Double> entry : root.getValues().subMap(from, to + 1).entrySet()) {
                curve.put(entry.getKey() - from, entry.getValue());
            }
            roast.getCurves().put(channel.getName(), curve);
        }
        final List<RoastingComment> comments = new ArrayList<>(model.getCroppedComments());
        if (model.getTurningPoint() != null && model.getEventTime("turningPoint") == null) {
            comments.add(new RoastingComment(model.getTurningPoint().getTime() - model.getStartDate().getTime() - from,
                    "turningPoint", null));
        }
        comments.sort(new RoastingComment.TimeComparator());
        roast.setComments(comments);
        roast.setEndWeight(new Measure(endWeight, model.getAppModel().getPreferences().getWeightUnit()));
        roast.setNotes(notes);
        try {
            final File file = _roastPersister.persist(roast);
            _log.info("Roast saved to " + file);
        } catch (final IOException ex) {
            _log.error("Error saving roast", ex);
            throw new UncheckedIOException(ex);
        }
        for (RoastingListener listener : _listeners) {
            listener.roastingFinalized(model);
        }
    }

    /**
     * Writes the curves and comments of the between-batch model into the between-batch log and
     * sends the log to the server (in the background).
     */
    public void updateBetweenBatchLog(final Roast log, final BetweenBatchModel model) {
        log.setStartDate(model.getStartDate());
        log.setEndDate(new Date(model.getStartDate().getTime() + model.getDuration()));
        for (Channel channel : model.getChannels()) {
            final CurveModel source = model.getCurveModel(channel);
            final Curve curve = new Curve(source.getUnit());
            curve.putAll(source.getValues());
            log.getCurves().put(channel.getName(), curve);
        }
        log.setComments(new ArrayList<>(model.getComments()));
        _executor.execute(() -> {
            try {
                if (log.getId() == null) {
                    log.setId(_connection.upload(log));
                } else {
                    _connection.update(log);
                }
            } catch (final RuntimeException ex) {
                _log.error("Error sending the between batch log", ex);
            }
        });
    }

    /**
     * Start and end detection (only with auto detection) and turning point detection on the bean
     * temperature: the start is a drop by the start threshold within a few seconds (the charge),
     * the turning point the lowest temperature once it has risen again, the end a drop by the end
     * threshold after the turning point (the discharge).
     */
    private final class StandardAnalyzer implements CurveListener {
        private final RoastingModel _model;
        private final RoastingAnalyzerListener _listener;
        private boolean _startDetected;
        private Long _turningPoint;
        private boolean _endDetected;

        private StandardAnalyzer(final RoastingModel model, final RoastingAnalyzerListener listener) {
            _model = model;
            _listener = listener;
        }

        @Override
        public synchronized void curveChanged(final CurveModel source) {
            final com.pelviria.roastingintelligence.Preferences preferences = _model.getAppModel().getPreferences();
            if (_listener == null || source.getValues().isEmpty()) {
                return;
            }
            final SortedMap<Long, Double> values = source.getValues();
            final Unit unit = source.getUnit();
            final long startTime = _model.getStartDate().getTime();
            if (!_model.isStarted()) {
                if (!_startDetected && preferences.isAutoDetectionEnabled()) {
                    final Long dropTime = findDrop(values, unit, preferences.getStartThreshold());
                    if (dropTime != null) {
                        _startDetected = true;
                        _listener.startDetected(_model, new Date(startTime + dropTime));
                    }
                }
            } else if (_turningPoint == null) {
                Long minTime = null;
                for (Map.Entry<Long, Double> entry : values.tailMap(0L).entrySet()) {
                    if (minTime == null || entry.getValue() <= values.get(minTime)) {
                        minTime = entry.getKey();
                    }
                }
                if (minTime != null && celsius(values.get(values.lastKey()), unit)
                        - celsius(values.get(minTime), unit) >= TURNING_POINT_RISE) {
                    _turningPoint = startTime + minTime;
                    _listener.truningPointDetected(_model, new Date(_turningPoint));
                }
            } else if (!_endDetected && _model.getEndDate() == null && preferences.isAutoDetectionEnabled()) {
                final Long dropTime = findDrop(values, unit, preferences.getEndThreshold());
                if (dropTime != null && startTime + dropTime > _turningPoint) {
                    _endDetected = true;
                    _listener.endDetected(_model, new Date(startTime + dropTime));
                }
            }
        }

        /**
         * @return the time of the (latest) highest value in the last seconds if the latest value
         *         lies the threshold (a negative °C difference) or more below it; else null
         */
        private Long findDrop(final SortedMap<Long, Double> values, final Unit unit, final Number threshold) {
            final long last = values.lastKey();
            Long maxTime = null;
            for (Map.Entry<Long, Double> entry : values.tailMap(last - DROP_WINDOW).entrySet()) {
                if (maxTime == null || entry.getValue() >= values.get(maxTime)) {
                    maxTime = entry.getKey();
                }
            }
            final double drop = celsius(values.get(last), unit) - celsius(values.get(maxTime), unit);
            return drop <= threshold.doubleValue() && drop < 0 ? maxTime : null;
        }

        private double celsius(final double value, final Unit unit) {
            return unit == null || unit == Unit.CELSIUS ? value : unit.convert(value, Unit.CELSIUS);
        }
    }
}
