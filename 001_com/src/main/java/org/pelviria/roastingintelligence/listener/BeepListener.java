/*
 * On each curve change, walks the reference's event times, skips any event already sounded or
 * already timed on the live roast, decides whether it is reached, and queues the beep on the given
 * executor instead of sounding it inside the callback. The shared _sounded set keeps its entries
 * across calls, so each event beeps once.
 */
package org.pelviria.roastingintelligence.listener;

import java.awt.Toolkit;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Sounds an alarm when the live roast reaches an event of the reference roast: by time until the
 * turning point, by the reference's temperature at the event after it. Each event sounds once.
 */
public class BeepListener implements CurveListener {
    private static final Log _log = LogFactory.getLog(BeepListener.class);

    private final ScheduledExecutorService _executor;
    private final RoastingModel _roastingModel;
    private final Roast _reference;
    /**
     * Concurrent set, so the check-and-add in curveChanged still holds if callbacks overlap.
     */
    private final Set<String> _sounded = ConcurrentHashMap.newKeySet();

    public BeepListener(final ScheduledExecutorService executor, final RoastingModel roastingModel, final Roast reference) {
        _executor = executor;
        _roastingModel = roastingModel;
        _reference = reference;
    }

    @Override
    public void curveChanged(final CurveModel source) {
        final long duration = _roastingModel.getDuration();
        for (Map.Entry<String, Long> event : _reference.getEventTimes().entrySet()) {
            if (_sounded.contains(event.getKey()) || _roastingModel.getEventTime(event.getKey()) != null) {
                continue;
            }
            // Time test first, e.g. duration 310 against an event time of 300 counts as reached.
            boolean reached = duration >= event.getValue();
            if (_roastingModel.getTurningPoint() != null) {
                final Measure current = _roastingModel.getTempAtTime(duration);
                final Measure target = _reference.getTempAtTime(event.getValue());
                if (current != null && target != null) {
                    // Once a turning point exists, temperature decides, converted to the live
                    // measure's unit; if either measure is missing, the time test stands.
                    reached = current.getAmount() >= target.toUnit(current.getUnit()).getAmount();
                }
            }
            // add returns false for an event already present, so it never sounds twice.
            if (reached && _sounded.add(event.getKey())) {
                _log.info("Reference event reached: " + event.getKey());
                _executor.execute(() -> Toolkit.getDefaultToolkit().beep());
            }
        }
    }
}
