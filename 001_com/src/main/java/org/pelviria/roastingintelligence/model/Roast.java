package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One roast record: lot, profile, machine, worker, curves, comments, weights, measures (ambient
 * temperature, roast values), dates and sync state.
 */
public class Roast {

    /** The curve the temperature of a time is read from. */
    public static final String TEMPERATURE_CURVE = "beanTemperature";

    private Long _id;
    private Lot _lot;
    private Long _profile;
    private Long _machine;
    private String _worker;
    private Date _startDate;
    private Date _endDate;
    private Measure _startWeight;
    private Measure _endWeight;
    private Map<String, Measure> _measures = new LinkedHashMap<>();
    private String _notes;
    private Map<String, Curve> _curves = new LinkedHashMap<>();
    private List<RoastingComment> _comments = new ArrayList<>();
    private Date _markedAsReferenceDate;

    /**
     * @return the server id, null until the server knows the roast
     */
    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public Lot getLot() {
        return _lot;
    }

    public void setLot(Lot lot) {
        _lot = lot;
    }

    /**
     * @return the id of the profile, may be null
     */
    public Long getProfile() {
        return _profile;
    }

    public void setProfile(Long profile) {
        _profile = profile;
    }

    /**
     * @return the id of the machine
     */
    public Long getMachine() {
        return _machine;
    }

    public void setMachine(Long machine) {
        _machine = machine;
    }

    public String getWorker() {
        return _worker;
    }

    public void setWorker(String worker) {
        _worker = worker;
    }

    public Date getStartDate() {
        return _startDate;
    }

    public void setStartDate(Date startDate) {
        _startDate = startDate;
    }

    public Date getEndDate() {
        return _endDate;
    }

    public void setEndDate(Date endDate) {
        _endDate = endDate;
    }

    public Measure getStartWeight() {
        return _startWeight;
    }

    public void setStartWeight(Measure startWeight) {
        _startWeight = startWeight;
    }

    public Measure getEndWeight() {
        return _endWeight;
    }

    public void setEndWeight(Measure endWeight) {
        _endWeight = endWeight;
    }

    /**
     * @return the single measures, e.g. "ambientTemperature", "roastValue", "roastValue2"
     */
    public Map<String, Measure> getMeasures() {
        return _measures;
    }

    public void setMeasures(Map<String, Measure> measures) {
        _measures = measures != null ? measures : new LinkedHashMap<>();
    }

    public String getNotes() {
        return _notes;
    }

    public void setNotes(String notes) {
        _notes = notes;
    }

    /**
     * @return the curves by channel name
     */
    public Map<String, Curve> getCurves() {
        return _curves;
    }

    public void setCurves(Map<String, Curve> curves) {
        _curves = curves != null ? curves : new LinkedHashMap<>();
    }

    /**
     * @return the curves of the given channels only, by channel name
     */
    public Map<String, Curve> getCurves(Collection<Channel> channels) {
        final Set<String> names = channels.stream().map(Channel::getName).collect(Collectors.toSet());
        final Map<String, Curve> curves = new LinkedHashMap<>();
        _curves.forEach((name, curve) -> {
            if (names.contains(name)) {
                curves.put(name, curve);
            }
        });
        return curves;
    }

    public List<RoastingComment> getComments() {
        return _comments;
    }

    public void setComments(List<RoastingComment> comments) {
        _comments = comments != null ? comments : new ArrayList<>();
    }

    /**
     * The comments together with one comment (event = curve name) for every change of value of
     * each control curve ("gasControl", "airflowControl", ...), sorted by time.
     */
    @JsonIgnore
    public List<RoastingComment> getCommentsWithControl() {
        final List<RoastingComment> comments = new ArrayList<>(_comments);
        for (Map.Entry<String, Curve> curve : _curves.entrySet()) {
            if (!curve.getKey().matches(".+[cC]ontrol")) {
                continue;
            }
            Double last = null;
            for (Map.Entry<Long, Double> value : curve.getValue().entrySet()) {
                if (value.getValue() != null && !value.getValue().equals(last)) {
                    final String unit = curve.getValue().getUnit() != null ? " " + curve.getValue().getUnit() : "";
                    comments.add(new RoastingComment(value.getKey(), curve.getKey(), String.format("%.0f%s", value.getValue(), unit)));
                    last = value.getValue();
                }
            }
        }
        comments.sort(new RoastingComment.TimeComparator());
        return comments;
    }

    /**
     * @param time ms from the start
     * @return the bean temperature at that time, linearly interpolated between the neighbouring
     *         values; null without a bean temperature curve or outside of it
     */
    public Measure getTempAtTime(long time) {
        return getValueAtTime(TEMPERATURE_CURVE, time);
    }

    /**
     * @param time ms from the start
     * @return the value of the named curve at that time, linearly interpolated between the
     *         neighbouring values; null without that curve or outside of it
     */
    public Measure getValueAtTime(String name, long time) {
        final Curve curve = _curves.get(name);
        if (curve == null) {
            return null;
        }
        final Map.Entry<Long, Double> floor = curve.floorEntry(time);
        final Map.Entry<Long, Double> ceiling = curve.ceilingEntry(time);
        if (floor == null || ceiling == null || floor.getValue() == null || ceiling.getValue() == null) {
            return null;
        }
        double value = floor.getValue();
        if (ceiling.getKey() > floor.getKey()) {
            value += (ceiling.getValue() - floor.getValue()) * (time - floor.getKey()) / (ceiling.getKey() - floor.getKey());
        }
        return new Measure(value, curve.getUnit());
    }

    /**
     * @return the time (ms from the start) of the first comment of each event
     */
    @JsonIgnore
    public Map<String, Long> getEventTimes() {
        final Map<String, Long> times = new LinkedHashMap<>();
        final List<RoastingComment> comments = new ArrayList<>(_comments);
        comments.sort(new RoastingComment.TimeComparator());
        for (RoastingComment comment : comments) {
            if (comment.getEvent() != null) {
                times.putIfAbsent(comment.getEvent(), comment.getTime());
            }
        }
        return times;
    }

    /**
     * The lengths (ms) of the roast phases: "drying" (start to colour change), "maillard" (colour
     * change to first crack) and "development" (first crack to the end). A phase whose bounds are
     * unknown is missing.
     */
    @JsonIgnore
    public Map<String, Long> getModulationPhases() {
        final Map<String, Long> events = getEventTimes();
        final Long colorChange = events.get("colorChange");
        final Long firstCrack = events.get("firstCrack");
        Long end = events.get("end");
        if (end == null && _startDate != null && _endDate != null) {
            end = _endDate.getTime() - _startDate.getTime();
        }
        final Map<String, Long> phases = new LinkedHashMap<>();
        if (colorChange != null) {
            phases.put("drying", colorChange);
        }
        if (colorChange != null && firstCrack != null) {
            phases.put("maillard", firstCrack - colorChange);
        }
        if (firstCrack != null && end != null) {
            phases.put("development", end - firstCrack);
        }
        return phases;
    }

    public Date getMarkedAsReferenceDate() {
        return _markedAsReferenceDate;
    }

    public void setMarkedAsReferenceDate(Date markedAsReferenceDate) {
        _markedAsReferenceDate = markedAsReferenceDate;
    }

    /**
     * @return true once the roast was uploaded to the server, i.e. carries the server's id
     */
    @JsonIgnore
    public boolean isSynced() {
        return _id != null;
    }

    @Override
    public String toString() {
        return String.format("Roast %s %s", _startDate, _lot);
    }
}
