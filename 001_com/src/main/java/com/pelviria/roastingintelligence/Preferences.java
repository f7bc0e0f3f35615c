/*
 * Holds the user and machine settings as one mutable bean with an initial value for each field,
 * read and written through getters and setters. Unit choices go through a map from a dimension's
 * base unit to the preferred unit, which getPreferredUnit and getUnit resolve. merge applies
 * stored source parameters to a measurement source factory, looked up by the factory's simple
 * class name. Setters of collections and arrays turn null into an empty value. Getters hand out
 * the stored objects themselves, so changes made to a returned list, map, set or array change
 * these preferences.
 */
package com.pelviria.roastingintelligence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Smoothing;

import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.util.model.Unit;

/**
 * The user and machine preferences, kept as JSON (preferences.json, machine.json and on the
 * server). The machine preferences are the channels and the source configurations.
 */
public class Preferences {

    /**
     * setChannels copies the given collection into a new ArrayList, so the caller's collection is
     * not shared; getChannels returns this list itself.
     */
    private Collection<Channel> channels = new ArrayList<>();
    /**
     * Keyed by the factory's simple class name, which merge uses to find the stored parameters.
     * Factories in different packages with the same simple name therefore share one entry.
     */
    private Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
    private Locale locale;
    private Long selectedMachineId;
    private Unit weightUnit = Unit.KG;
    /**
     * Maps the base unit of a dimension to the unit shown for it; setPreferredUnit and
     * getPreferredUnit both key by getBaseUnit().
     */
    private Map<Unit, Unit> preferredUnits = new LinkedHashMap<>();
    private Unit roastValueUnit = Unit.AGTRON_GOURMET;
    private Unit roastValue2Unit = Unit.AGTRON_GOURMET;
    private boolean commentingByTemp;
    private AppModel.TimerType timerType = Defaults.TIMER_TYPE;
    private boolean soundAlarmOnEventsEnabled;
    private boolean stopRoastingConfirmationEnabled = true;
    private boolean curvePredictionEnabled = true;
    private int curvePredictionRequestInterval = 10;
    private boolean firstCrackPredictionEnabled = true;
    private boolean flickPredictionEnabled;
    private boolean betweenBatchProtocolEnabled;
    private Smoothing rorSmoothing = Smoothing.STANDARD;
    private int ror = Defaults.RISE_RATE;
    private boolean replayEnabled;
    private int resetGasThreshold = -1;
    private boolean eventAutoMarking;
    private boolean autoDetectionEnabled = true;
    private int startThreshold = Defaults.TEMPERATURE_DROP_START.intValue();
    private int endThreshold = Defaults.TEMPERATURE_DROP_END.intValue();
    /**
     * 17 * 60 = 1020 seconds, a 17-minute time axis.
     */
    private long time = 17 * 60;
    private int minTemp = 45;
    private int maxTemp = 275;
    private int minRiseRate = 0;
    /**
     * Rounded to the nearest int from 94 % of Defaults.RISE_RATE, the same constant that is the
     * initial value of ror.
     */
    private int maxRiseRate = (int)Math.round(Defaults.RISE_RATE * 0.94);
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes, well inside the int range.
     */
    private int maxRoastingTime = 30 * 60 * 1000;
    private boolean referenceCommentHistoryHidden;
    private int gasCurveAsCommentsThreshold = -1;
    /**
     * Each array is a clone of the shared default, so editing the popup, sidebar or chart list in
     * place changes neither Defaults.EVENTS_ENABLED nor the other two lists.
     */
    private String[] enabledEventsPopup = Defaults.EVENTS_ENABLED.clone();
    private String[] enabledEventsSidebar = Defaults.EVENTS_ENABLED.clone();
    private String[] enabledEventsChart = Defaults.EVENTS_ENABLED.clone();
    private Set<String> preFills = new LinkedHashSet<>();
    private int numCommentsSidebar = 3;
    private boolean timeLapseEnabled;
    private Integer printFontSize = 10;
    private RoastLabel.QrCodePosition printQrCodePosition = RoastLabel.QrCodePosition.BOTTOM;
    private String printLabelStyle = "DEFAULT";
    /**
     * A copy of the default mapping, so entries put through getPrintLabelMapping never change
     * Defaults.PRINT_LABEL_MAPPING.
     */
    private Map<String, String> printLabelMapping = new LinkedHashMap<>(Defaults.PRINT_LABEL_MAPPING);

    public Preferences() {
        // Initial preferences: Celsius for temperature and kilopascal for pressure. A lookup only
        // finds them when getBaseUnit of the queried unit returns CELSIUS or PASCAL.
        preferredUnits.put(Unit.CELSIUS, Unit.CELSIUS);
        preferredUnits.put(Unit.PASCAL, Unit.KILOPASCAL);
    }

    /**
     * Copies the stored configuration of the factory (by the factory's simple class name) into
     * the factory's live parameters, matched by name.
     *
     * @return the factory's parameters
     */
    public Set<SourceParameter> merge(MeasurementSourceFactory sourceFactory) {
        // Whatever getParameters returns is both changed and returned. Parameters with no stored
        // counterpart keep their current values.
        final Set<SourceParameter> parameters = sourceFactory.getParameters();
        final Set<SourceParameter> stored = sourceConfigurations.get(sourceFactory.getClass().getSimpleName());
        // Without a stored configuration for this factory nothing is copied, and the parameters
        // come back unchanged.
        if (stored != null) {
            for (SourceParameter parameter : parameters) {
                for (SourceParameter storedParameter : stored) {
                    // Each live parameter is compared with every stored one by name. If the stored
                    // set holds two entries with the same name, the one met last in iteration
                    // order sets the value.
                    if (parameter.getName().equals(storedParameter.getName())) {
                        parameter.setValue(storedParameter.getValue());
                    }
                }
            }
        }
        return parameters;
    }

    public Collection<Channel> getChannels() {
        return channels;
    }

    public void setChannels(Collection<Channel> channels) {
        // null becomes an empty list, so getChannels never returns null.
        this.channels = channels != null ? new ArrayList<>(channels) : new ArrayList<>();
    }

    /**
     * @return the source configurations, keyed by the simple class name of the factory
     */
    public Map<String, Set<SourceParameter>> getSourceConfigurations() {
        return sourceConfigurations;
    }

    public void setSourceConfigurations(Map<String, Set<SourceParameter>> sourceConfigurations) {
        // Stores the given map itself, not a copy, so later changes by the caller show here; null
        // becomes an empty map.
        this.sourceConfigurations = sourceConfigurations != null ? sourceConfigurations : new LinkedHashMap<>();
    }

    /**
     * @return the language, null for the system default
     */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Long getSelectedMachineId() {
        return selectedMachineId;
    }

    public void setSelectedMachineId(Long selectedMachineId) {
        this.selectedMachineId = selectedMachineId;
    }

    public Unit getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(Unit weightUnit) {
        this.weightUnit = weightUnit;
    }

    /**
     * @param baseUnit a unit of the dimension asked for, e.g. CELSIUS or PASCAL
     * @return the unit the user prefers for that dimension, null without preference
     */
    public Unit getPreferredUnit(Unit baseUnit) {
        // The argument only picks the dimension. For example, a lookup with any unit whose
        // getBaseUnit() is PASCAL returns the entry stored under PASCAL, which is KILOPASCAL
        // unless changed. A null argument or a dimension with no entry gives null.
        return baseUnit != null ? preferredUnits.get(baseUnit.getBaseUnit()) : null;
    }

    /**
     * Stores the unit as the preferred unit of its dimension.
     */
    public void setPreferredUnit(Unit unit) {
        // The unit must not be null, since its base unit is read. The new unit replaces any
        // earlier preference for the same dimension.
        preferredUnits.put(unit.getBaseUnit(), unit);
    }

    /**
     * @return the preferred unit of the dimension of the given unit, or the unit itself without
     *         preference
     */
    public Unit getUnit(Unit baseUnit) {
        final Unit unit = getPreferredUnit(baseUnit);
        // Falls back to the argument: with no preference stored for its dimension the unit passed
        // in comes back, and null gives null.
        return unit != null ? unit : baseUnit;
    }

    /**
     * @return the preferred units, keyed by the base unit of their dimension
     */
    public Map<Unit, Unit> getPreferredUnits() {
        return preferredUnits;
    }

    public void setPreferredUnits(Map<Unit, Unit> preferredUnits) {
        // Keeps the given map itself; null becomes an empty map, so getPreferredUnit never meets a
        // null map.
        this.preferredUnits = preferredUnits != null ? preferredUnits : new LinkedHashMap<>();
    }

    public Unit getRoastValueUnit() {
        return roastValueUnit;
    }

    public void setRoastValueUnit(Unit roastValueUnit) {
        this.roastValueUnit = roastValueUnit;
    }

    public Unit getRoastValue2Unit() {
        return roastValue2Unit;
    }

    public void setRoastValue2Unit(Unit roastValue2Unit) {
        this.roastValue2Unit = roastValue2Unit;
    }

    public boolean isCommentingByTemp() {
        return commentingByTemp;
    }

    public void setCommentingByTemp(boolean commentingByTemp) {
        this.commentingByTemp = commentingByTemp;
    }

    public AppModel.TimerType getTimerType() {
        return timerType;
    }

    public void setTimerType(AppModel.TimerType timerType) {
        this.timerType = timerType;
    }

    public boolean isSoundAlarmOnEventsEnabled() {
        return soundAlarmOnEventsEnabled;
    }

    public void setSoundAlarmOnEventsEnabled(boolean soundAlarmOnEventsEnabled) {
        this.soundAlarmOnEventsEnabled = soundAlarmOnEventsEnabled;
    }

    public boolean isStopRoastingConfirmationEnabled() {
        return stopRoastingConfirmationEnabled;
    }

    public void setStopRoastingConfirmationEnabled(boolean stopRoastingConfirmationEnabled) {
        this.stopRoastingConfirmationEnabled = stopRoastingConfirmationEnabled;
    }

    public boolean isCurvePredictionEnabled() {
        return curvePredictionEnabled;
    }

    public void setCurvePredictionEnabled(boolean curvePredictionEnabled) {
        this.curvePredictionEnabled = curvePredictionEnabled;
    }

    /**
     * @return the seconds between two curve prediction requests, 0 disables them
     */
    public int getCurvePredictionRequestInterval() {
        return curvePredictionRequestInterval;
    }

    public void setCurvePredictionRequestInterval(int curvePredictionRequestInterval) {
        this.curvePredictionRequestInterval = curvePredictionRequestInterval;
    }

    public boolean isFirstCrackPredictionEnabled() {
        return firstCrackPredictionEnabled;
    }

    public void setFirstCrackPredictionEnabled(boolean firstCrackPredictionEnabled) {
        this.firstCrackPredictionEnabled = firstCrackPredictionEnabled;
    }

    public boolean isFlickPredictionEnabled() {
        return flickPredictionEnabled;
    }

    public void setFlickPredictionEnabled(boolean flickPredictionEnabled) {
        this.flickPredictionEnabled = flickPredictionEnabled;
    }

    public boolean isBetweenBatchProtocolEnabled() {
        return betweenBatchProtocolEnabled;
    }

    public void setBetweenBatchProtocolEnabled(boolean betweenBatchProtocolEnabled) {
        this.betweenBatchProtocolEnabled = betweenBatchProtocolEnabled;
    }

    public Smoothing getRorSmoothing() {
        return rorSmoothing;
    }

    public void setRorSmoothing(Smoothing rorSmoothing) {
        this.rorSmoothing = rorSmoothing;
    }

    /**
     * @return the interval (s) of the rate of rise
     */
    public int getRor() {
        return ror;
    }

    public void setRor(int ror) {
        this.ror = ror;
    }

    public boolean isReplayEnabled() {
        return replayEnabled;
    }

    public void setReplayEnabled(boolean replayEnabled) {
        this.replayEnabled = replayEnabled;
    }

    /**
     * @return the seconds after which the gas is reset, -1 when off
     */
    public int getResetGasThreshold() {
        return resetGasThreshold;
    }

    public void setResetGasThreshold(int resetGasThreshold) {
        this.resetGasThreshold = resetGasThreshold;
    }

    public boolean isEventAutoMarking() {
        return eventAutoMarking;
    }

    public void setEventAutoMarking(boolean eventAutoMarking) {
        this.eventAutoMarking = eventAutoMarking;
    }

    public boolean isAutoDetectionEnabled() {
        return autoDetectionEnabled;
    }

    public void setAutoDetectionEnabled(boolean autoDetectionEnabled) {
        this.autoDetectionEnabled = autoDetectionEnabled;
    }

    /**
     * @return the temperature drop (negative, in the preferred temperature unit) that starts a roast
     */
    public int getStartThreshold() {
        return startThreshold;
    }

    public void setStartThreshold(int startThreshold) {
        this.startThreshold = startThreshold;
    }

    /**
     * @return the temperature drop (negative, in the preferred temperature unit) that ends a roast
     */
    public int getEndThreshold() {
        return endThreshold;
    }

    public void setEndThreshold(int endThreshold) {
        this.endThreshold = endThreshold;
    }

    /**
     * @return the length of the chart's time axis in seconds
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getMinTemp() {
        return minTemp;
    }

    public void setMinTemp(int minTemp) {
        this.minTemp = minTemp;
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    public void setMaxTemp(int maxTemp) {
        this.maxTemp = maxTemp;
    }

    public int getMinRiseRate() {
        return minRiseRate;
    }

    public void setMinRiseRate(int minRiseRate) {
        this.minRiseRate = minRiseRate;
    }

    public int getMaxRiseRate() {
        return maxRiseRate;
    }

    public void setMaxRiseRate(int maxRiseRate) {
        this.maxRiseRate = maxRiseRate;
    }

    /**
     * @return the longest roast (ms) before the user is asked whether to go on
     */
    public int getMaxRoastingTime() {
        return maxRoastingTime;
    }

    public void setMaxRoastingTime(int maxRoastingTime) {
        this.maxRoastingTime = maxRoastingTime;
    }

    public boolean isReferenceCommentHistoryHidden() {
        return referenceCommentHistoryHidden;
    }

    public void setReferenceCommentHistoryHidden(boolean referenceCommentHistoryHidden) {
        this.referenceCommentHistoryHidden = referenceCommentHistoryHidden;
    }

    /**
     * @return the gas change that is shown as a comment, -1 when off
     */
    public int getGasCurveAsCommentsThreshold() {
        return gasCurveAsCommentsThreshold;
    }

    public void setGasCurveAsCommentsThreshold(int gasCurveAsCommentsThreshold) {
        this.gasCurveAsCommentsThreshold = gasCurveAsCommentsThreshold;
    }

    public String[] getEnabledEventsPopup() {
        return enabledEventsPopup;
    }

    public void setEnabledEventsPopup(String[] enabledEventsPopup) {
        // Stores the given array itself without copying; null becomes an empty array. The same
        // holds for the sidebar and chart setters below.
        this.enabledEventsPopup = enabledEventsPopup != null ? enabledEventsPopup : new String[0];
    }

    public String[] getEnabledEventsSidebar() {
        return enabledEventsSidebar;
    }

    public void setEnabledEventsSidebar(String[] enabledEventsSidebar) {
        this.enabledEventsSidebar = enabledEventsSidebar != null ? enabledEventsSidebar : new String[0];
    }

    public String[] getEnabledEventsChart() {
        return enabledEventsChart;
    }

    public void setEnabledEventsChart(String[] enabledEventsChart) {
        this.enabledEventsChart = enabledEventsChart != null ? enabledEventsChart : new String[0];
    }

    /**
     * @return the keys ("gas", "airflow") whose last value pre-fills the comment popup
     */
    public Set<String> getPreFills() {
        return preFills;
    }

    public void setPreFills(Set<String> preFills) {
        // Copies into a new LinkedHashSet, which keeps the caller's order and drops duplicates
        // without sharing the caller's set.
        this.preFills = preFills != null ? new LinkedHashSet<>(preFills) : new LinkedHashSet<>();
    }

    /**
     * Switches the pre-fill of one key on or off.
     */
    public void setPreFill(String key, boolean enabled) {
        // Changes the stored set in place. Adding a key already present or removing one that is
        // absent leaves the set as it was.
        if (enabled) {
            preFills.add(key);
        } else {
            preFills.remove(key);
        }
    }

    public int getNumCommentsSidebar() {
        return numCommentsSidebar;
    }

    public void setNumCommentsSidebar(int numCommentsSidebar) {
        this.numCommentsSidebar = numCommentsSidebar;
    }

    public boolean isTimeLapseEnabled() {
        return timeLapseEnabled;
    }

    public void setTimeLapseEnabled(boolean timeLapseEnabled) {
        this.timeLapseEnabled = timeLapseEnabled;
    }

    public Integer getPrintFontSize() {
        return printFontSize;
    }

    public void setPrintFontSize(Integer printFontSize) {
        this.printFontSize = printFontSize;
    }

    public RoastLabel.QrCodePosition getPrintQrCodePosition() {
        return printQrCodePosition;
    }

    public void setPrintQrCodePosition(RoastLabel.QrCodePosition printQrCodePosition) {
        this.printQrCodePosition = printQrCodePosition;
    }

    /**
     * @return "DEFAULT" or "CARD"
     */
    public String getPrintLabelStyle() {
        return printLabelStyle;
    }

    public void setPrintLabelStyle(String printLabelStyle) {
        this.printLabelStyle = printLabelStyle;
    }

    public Map<String, String> getPrintLabelMapping() {
        return printLabelMapping;
    }

    public void setPrintLabelMapping(Map<String, String> printLabelMapping) {
        // Copied into a new LinkedHashMap, keeping the caller's order; null becomes an empty map
        // instead of falling back to the defaults.
        this.printLabelMapping = printLabelMapping != null ? new LinkedHashMap<>(printLabelMapping) : new LinkedHashMap<>();
    }
}
