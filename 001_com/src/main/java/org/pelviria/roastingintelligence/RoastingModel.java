package org.pelviria.roastingintelligence;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;

import com.pelviria.util.model.Unit;

/**
 * One roast in progress: the Roast record, the channel curves (raw and RoR), the comments, the
 * start/end offsets, the turning point and the event times. Curve keys are ms after the start
 * date; while the start is being detected the start date is the initial date, and a forced start
 * moves it (earlier values get negative keys).
 */
public class RoastingModel extends AbstractMeasurementModel {
    private final AppModel _appModel;
    private final MeasurementHub _hub;
    private final Roast _roast;
    private final Date _initialDate;
    private volatile Date _startDate;
    private volatile Date _endDate;
    private volatile boolean _started;
    private volatile long _startOffset;
    private volatile long _endOffset;
    private volatile Date _turningPoint;
    private final List<Channel> _channels = new ArrayList<>();
    private final Map<String, StandardCurveModel> _rootModels = new LinkedHashMap<>();
    private final Map<String, CurveModel> _curves = new LinkedHashMap<>();
    private final Map<String, CurveModel> _rorModels = new ConcurrentHashMap<>();
    private final Map<Lot, BigDecimal> _selectedLots = new LinkedHashMap<>();

    RoastingModel(final AppModel appModel, final MeasurementHub hub, final Number startWeight) {
        _appModel = appModel;
        _hub = hub;
        _initialDate = new Date(NanoTime.currentTimeMillis() / 1000 * 1000);
        _startDate = _initialDate;
        _roast = new Roast();
        if (appModel.getSelectedMachine() != null) {
            _roast.setMachine(appModel.getSelectedMachine().getId());
        }
        _roast.setWorker(appModel.getSelectedRoastingPerson() != null ? appModel.getSelectedRoastingPerson()
                : appModel.getUserName());
        _roast.setProfile(appModel.getSelectedProfileId());
        _roast.setLot(new Lot());
        _roast.setStartWeight(new Measure(startWeight.doubleValue(), appModel.getPreferences().getWeightUnit()));
        for (Channel channel : appModel.getActiveChannels()) {
            final Unit unit = hub.getCurveModel(channel).getUnit();
            final StandardCurveModel root = new StandardCurveModel(channel.getName(), _startDate, unit);
            final Unit preferred = unit != null ? appModel.getPreferences().getPreferredUnit(unit) : null;
            _channels.add(channel);
            _rootModels.put(channel.getName(), root);
            _curves.put(channel.getName(), preferred != null && preferred != unit ? new ConverterCurveModel(root, preferred) : root);
        }
    }

    public AppModel getAppModel() {
        return _appModel;
    }

    /**
     * The hub feeding this roast.
     */
    public MeasurementHub getHub() {
        return _hub;
    }

    public Roast getRoast() {
        return _roast;
    }

    /**
     * The reference roast of the roast's (current) profile, or null.
     */
    public Roast getCurrentReference() {
        return _roast.getProfile() != null ? _appModel.getReferences().get(_roast.getProfile()) : null;
    }

    @Override
    public Collection<Channel> getChannels() {
        return _channels;
    }

    /**
     * The curve of a channel in the preferred unit.
     */
    @Override
    public CurveModel getCurveModel(final Channel channel) {
        return _curves.get(channel.getName());
    }

    /**
     * The rate of rise of a channel's curve, scaled to the configured interval and smoothed.
     */
    public CurveModel getRorModel(final Channel channel) {
        return _rorModels.computeIfAbsent(channel.getName(), name -> {
            CurveModel ror = new RorCurveModel(_curves.get(name), _appModel.getPreferences().getRorSmoothing());
            ror = new ScalingCurveModel(ror, _appModel.getPreferences().getRor());
            return new MovingAverageCurveModel(ror, 4);
        });
    }

    public Map<String, CurveModel> getCurves() {
        return _curves;
    }

    StandardCurveModel getRootModel(final String name) {
        return _rootModels.get(name);
    }

    @Override
    public void put(final Channel channel, final Date date, final double value) {
        final StandardCurveModel root = _rootModels.get(channel.getName());
        if (root == null) {
            return;
        }
        synchronized (this) {
            root.getValues().put(date.getTime() - _startDate.getTime(), value);
        }
        root.fireCurveChanged();
    }

    /**
     * The date the roast was begun (the start button), before any start detection.
     */
    public Date getInitialDate() {
        return _initialDate;
    }

    @Override
    public Date getStartDate() {
        return _startDate;
    }

    public boolean isStarted() {
        return _started;
    }

    /**
     * Marks the roast as started at the given date; the curves keep their absolute times.
     */
    void start(final Date startDate) {
        synchronized (this) {
            _startDate = startDate;
            for (StandardCurveModel root : _rootModels.values()) {
                root.setStartDate(startDate);
            }
            _started = true;
        }
        for (StandardCurveModel root : _rootModels.values()) {
            root.fireCurveChanged();
        }
        setChanged();
    }

    /**
     * @return ms from the start to the end date, or to now while the roast runs
     */
    public Long getDuration() {
        final Date end = _endDate;
        return (end != null ? end.getTime() : NanoTime.currentTimeMillis()) - _startDate.getTime();
    }

    public Date getEndDate() {
        return _endDate;
    }

    public void setEndDate(final Date endDate) {
        _endDate = endDate;
        setChanged();
    }

    /**
     * The date the roast would end if it were stopped now (full seconds).
     */
    public Date getCurrentEndDate() {
        return new Date(NanoTime.currentTimeMillis() / 1000 * 1000);
    }

    /**
     * The end date moved by the end offset chosen on the finish panel.
     */
    public Date getEffectiveEndDate() {
        return new Date((_endDate != null ? _endDate : getCurrentEndDate()).getTime() + _endOffset);
    }

    public long getStartOffset() {
        return _startOffset;
    }

    public void setStartOffset(final long startOffset) {
        _startOffset = startOffset;
    }

    public long getEndOffset() {
        return _endOffset;
    }

    public void setEndOffset(final long endOffset) {
        _endOffset = endOffset;
    }

    public Date getTurningPoint() {
        return _turningPoint;
    }

    public void setTurningPoint(final Date turningPoint) {
        _turningPoint = turningPoint;
        setChanged();
    }

    /**
     * @return the bean temperature (preferred unit) at a time, interpolated; the latest one after
     *         the last value; null before the curve
     */
    @Override
    public Measure getTempAtTime(final long ms) {
        return interpolate(_curves.get(Roast.TEMPERATURE_CURVE), ms);
    }

    static Measure interpolate(final CurveModel curve, final long ms) {
        if (curve == null) {
            return null;
        }
        final SortedMap<Long, Double> values = curve.getValues();
        final SortedMap<Long, Double> head = values.headMap(ms + 1);
        final SortedMap<Long, Double> tail = values.tailMap(ms);
        if (head.isEmpty()) {
            return null;
        }
        if (tail.isEmpty()) {
            // after the last value: the latest known value
            return new Measure(head.get(head.lastKey()), curve.getUnit());
        }
        final long t0 = head.lastKey();
        final long t1 = tail.firstKey();
        double value = head.get(t0);
        if (t1 > t0) {
            value += (tail.get(t1) - value) * (ms - t0) / (t1 - t0);
        }
        return new Measure(value, curve.getUnit());
    }

    /**
     * The time after the turning point at which the bean temperature rose through the given
     * temperature, the crossing nearest to the given time if there are several; null if none.
     */
    public Long getTimeForTemp(final long time, final double temp) {
        final CurveModel curve = _curves.get(Roast.TEMPERATURE_CURVE);
        if (curve == null || _turningPoint == null) {
            return null;
        }
        final long from = _turningPoint.getTime() - _startDate.getTime();
        Long best = null;
        Double previous = null;
        for (Map.Entry<Long, Double> entry : curve.getValues().tailMap(from).entrySet()) {
            if (previous != null && previous < temp && entry.getValue() >= temp
                    && (best == null || Math.abs(entry.getKey() - time) < Math.abs(best - time))) {
                best = entry.getKey();
            }
            previous = entry.getValue();
        }
        return best;
    }

    /**
     * @return the time of the first comment of the event, or null
     */
    public Long getEventTime(final String event) {
        Long time = null;
        for (RoastingComment comment : _comments) {
            if (event.equals(comment.getEvent()) && (time == null || comment.getTime() < time)) {
                time = comment.getTime();
            }
        }
        return time;
    }

    /**
     * @return the development time as a percentage of the duration; null without development time
     */
    public Measure calcDevelopmentTimeRatio(final long duration, final Long devTime) {
        if (devTime == null || duration <= 0) {
            return null;
        }
        return new Measure(devTime * 100.0 / duration, Unit.PERCENT);
    }

    /**
     * The comments inside the trimmed roast (start offset to duration plus end offset), with
     * their times moved to the trimmed start.
     */
    public Collection<RoastingComment> getCroppedComments() {
        final long end = getDuration() + _endOffset;
        final List<RoastingComment> cropped = new ArrayList<>();
        for (RoastingComment comment : getComments()) {
            if (comment.getTime() >= _startOffset && comment.getTime() <= end) {
                final RoastingComment copy = comment.clone();
                copy.setTime(comment.getTime() - _startOffset);
                cropped.add(copy);
            }
        }
        return cropped;
    }

    /**
     * Adds a lot of the blend with its share of the start weight (a fraction).
     */
    public void addSelectedLot(final Lot lot, final BigDecimal share) {
        _selectedLots.put(lot, share);
    }

    /**
     * One transaction per selected lot: its share of the start weight.
     */
    public Collection<LotTransaction> createTransactions() {
        final Measure startWeight = _roast.getStartWeight();
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal share : _selectedLots.values()) {
            total = total.add(share);
        }
        final List<LotTransaction> transactions = new ArrayList<>();
        for (Map.Entry<Lot, BigDecimal> entry : _selectedLots.entrySet()) {
            final double amount = total.signum() == 0 ? 0.0
                    : startWeight.getAmount() * entry.getValue().doubleValue() / total.doubleValue();
            transactions.add(new LotTransaction(entry.getKey().getId(), new Measure(amount, startWeight.getUnit())));
        }
        return transactions;
    }

    /**
     * The largest start weight the selected machine takes, or null when it is not known.
     */
    public Double getMaxStartWeight() {
        final Machine machine = _appModel.getSelectedMachine();
        if (machine == null || machine.getCapacity() == null) {
            return null;
        }
        return machine.getCapacity().toUnit(_appModel.getPreferences().getWeightUnit()).getAmount();
    }
}
