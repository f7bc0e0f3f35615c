package org.pelviria.roastingintelligence;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.RoastFilters;

import com.pelviria.roastingintelligence.Preferences;

/**
 * The application model: the signed-in user, the data loaded from the server, the JSON
 * preferences, the between-batch model and the listeners. Observers are notified with a
 * {@code List<Roast>} when the list of completed roasts changes.
 */
public class AppModel extends Observable {

    private static final Log _log = LogFactory.getLog(AppModel.class);

    /**
     * The secondary timer shown while roasting.
     */
    public enum TimerType {
        /** No secondary timer. */
        NONE,
        /** The development time from first crack. */
        DEVELOPMENT,
        /** Drying, Maillard and development time. */
        MODULATION
    }

    private final Version _version;
    private final URI _uri;

    private final List<SettingsListener> _settingsListeners = new CopyOnWriteArrayList<>();
    private final List<CsarDataListener> _csarDataListeners = new CopyOnWriteArrayList<>();

    private File _dataDirectory;
    private File _outboxDirectory;
    private File _sentDirectory;
    private RoastPersister _roastPersister;

    private boolean _demoMode;
    private volatile boolean _restartRequired;

    private Preferences _preferences = new Preferences();

    private String _userName;
    private String _password;
    private boolean _rememberPassword;
    private String _selectedRoastingPerson;

    private Map<Long, Machine> _machines = new LinkedHashMap<>();
    private Set<String> _workers = new LinkedHashSet<>();
    private Map<Long, Profile> _profiles = new LinkedHashMap<>();
    private Long _selectedProfileId;
    private Map<Long, Lot> _lots = new LinkedHashMap<>();
    private Map<Long, Roast> _references = new LinkedHashMap<>();
    private Collection<Scheduled> _scheduledRoasts = new ArrayList<>();
    private Long _currentScheduledId;
    private Map<Long, LotConsistencyCheck> _checks = new LinkedHashMap<>();
    private final Set<String> _hints = new LinkedHashSet<>();
    private long _syncTime;

    private BetweenBatchModel _betweenBatchModel;
    private Roast _betweenBatchLog;

    /**
     * @param version the running version
     * @throws URISyntaxException if the system property org.pelviria.roastingintelligence.uri is no URI
     */
    public AppModel(Version version) throws URISyntaxException {
        _version = version;
        _uri = new URI(System.getProperty("org.pelviria.roastingintelligence.uri", Defaults.URI));
    }

    /**
     * Notifies the observers; a changed flag is not needed.
     */
    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }

    /**
     * Shows the local roasts of today: the roasts of the outbox and those sent today are read and
     * handed to the observers as {@code List<Roast>}, newest first. A file that cannot be read is
     * given as a roast with only its start date (taken from the file name).
     */
    public void activate() {
        final List<File> files = new ArrayList<>();
        final String today = RoastFilters.toFileName(new Date()).substring(0, 8);
        for (File file : _roastPersister.getFilesToUpload(RoastFilters.FILE_FILTER)) {
            files.add(file);
        }
        for (File file : _roastPersister.getSentFiles(RoastFilters.FILE_FILTER)) {
            if (file.getName().startsWith(today)) {
                files.add(file);
            }
        }
        final List<Roast> roasts = new ArrayList<>();
        for (File file : files) {
            try {
                roasts.add(_roastPersister.read(file));
            } catch (final IOException ex) {
                _log.error("Error reading roast file " + file, ex);
                final Roast roast = new Roast();
                roast.setStartDate(RoastFilters.toDate(file));
                roasts.add(roast);
            }
        }
        roasts.sort(Comparator.comparing(Roast::getStartDate, Comparator.nullsLast(Comparator.reverseOrder())));
        notifyObservers(roasts);
    }

    public void addCsarDataListener(CsarDataListener listener) {
        _csarDataListeners.add(listener);
    }

    public void removeCsarDataListener(CsarDataListener listener) {
        _csarDataListeners.remove(listener);
    }

    public Collection<CsarDataListener> getCsarDataListeners() {
        return _csarDataListeners;
    }

    public void addSettingsListener(SettingsListener listener) {
        _settingsListeners.add(listener);
    }

    /**
     * Tells every settings listener that the settings changed.
     */
    public void fireSettingsChanged() {
        for (SettingsListener listener : _settingsListeners) {
            listener.settingsChanged(this);
        }
    }

    /**
     * @return true when a user name and a password are known
     */
    public boolean areCredentialsSet() {
        return _userName != null && !_userName.isBlank() && _password != null && !_password.isEmpty();
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public boolean getRememberPassword() {
        return _rememberPassword;
    }

    public void setRememberPassword(boolean rememberPassword) {
        _rememberPassword = rememberPassword;
    }

    /**
     * @return the name shown for the user: the selected roasting person with the signed-in user,
     *         or the signed-in user only
     */
    public String getUserInfo() {
        if (_selectedRoastingPerson != null && !_selectedRoastingPerson.equals(_userName)) {
            return _userName != null ? _selectedRoastingPerson + " (" + _userName + ")" : _selectedRoastingPerson;
        }
        return _userName;
    }

    /**
     * @return the web service address: the system property org.pelviria.roastingintelligence.uri
     *         or {@link Defaults#URI}
     */
    public URI getUri() {
        return _uri;
    }

    public Version getVersion() {
        return _version;
    }

    /**
     * Sets the data directory; the outbox and sent directories below it are created.
     */
    public void setDataDirectory(String absolutePath) {
        _dataDirectory = new File(absolutePath);
        _outboxDirectory = new File(_dataDirectory, "outbox");
        _sentDirectory = new File(_dataDirectory, "sent");
        _outboxDirectory.mkdirs();
        _sentDirectory.mkdirs();
    }

    /**
     * @return the absolute path of the data directory
     */
    public String getDataDirectory() {
        return _dataDirectory != null ? _dataDirectory.getAbsolutePath() : null;
    }

    public File getOutboxDirectory() {
        return _outboxDirectory;
    }

    public File getSentDirectory() {
        return _sentDirectory;
    }

    public RoastPersister getRoastPersister() {
        return _roastPersister;
    }

    public void setRoastPersister(RoastPersister roastPersister) {
        _roastPersister = roastPersister;
    }

    /**
     * Stores the roast through the roast persister.
     */
    public void persistRoast(Roast roast) throws IOException {
        _roastPersister.persist(roast);
    }

    /**
     * @return true in demo mode or when the system property
     *         org.pelviria.roastingintelligence.readOnly is true: nothing is written to the server
     */
    public boolean isReadOnlyConnection() {
        return _demoMode || Boolean.getBoolean("org.pelviria.roastingintelligence.readOnly");
    }

    public boolean isDemoMode() {
        return _demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        _demoMode = demoMode;
    }

    public boolean isRestartRequired() {
        return _restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        _restartRequired = restartRequired;
    }

    public Preferences getPreferences() {
        return _preferences;
    }

    public void setPreferences(Preferences preferences) {
        _preferences = preferences;
    }

    /**
     * @return the configured channel of that name, null if there is none
     */
    public Channel getChannel(String name) {
        for (Channel channel : _preferences.getChannels()) {
            if (channel.getName().equals(name)) {
                return channel;
            }
        }
        return null;
    }

    public Collection<Channel> getActiveChannels() {
        return _preferences.getChannels().stream().filter(Channel::isActive).collect(Collectors.toList());
    }

    /**
     * @return the active channels shown at the given place
     */
    public Collection<Channel> getVisibleChannels(Channel.Visibility visibility) {
        return _preferences.getChannels().stream().filter(c -> c.isActive() && c.isVisible(visibility)).collect(Collectors.toList());
    }

    /**
     * @return the channels measured by sources of the given factory
     */
    public Collection<Channel> getChannelsBySource(Class<? extends MeasurementSourceFactory> sourceFactory) {
        return _preferences.getChannels().stream().filter(c -> sourceFactory.equals(c.getSourceFactory())).collect(Collectors.toList());
    }

    public boolean isChannelActive(String name) {
        final Channel channel = getChannel(name);
        return channel != null && channel.isActive();
    }

    public Map<Long, Machine> getMachines() {
        return _machines;
    }

    public void setMachines(Map<Long, Machine> machines) {
        _machines = machines;
    }

    /**
     * @return the machine of the preferences' selected machine id, null if unknown
     */
    public Machine getSelectedMachine() {
        final Long id = _preferences.getSelectedMachineId();
        return id != null ? _machines.get(id) : null;
    }

    public void setSelectedMachine(Machine machine) {
        _preferences.setSelectedMachineId(machine != null ? machine.getId() : null);
    }

    public Collection<String> getWorkers() {
        return _workers;
    }

    public void setWorkers(Set<String> workers) {
        _workers = workers;
    }

    public String getSelectedRoastingPerson() {
        return _selectedRoastingPerson;
    }

    public void setSelectedRoastingPerson(String selectedRoastingPerson) {
        _selectedRoastingPerson = selectedRoastingPerson;
    }

    public Map<Long, Profile> getProfiles() {
        return _profiles;
    }

    public void setProfiles(Map<Long, Profile> profiles) {
        _profiles = profiles;
    }

    public Long getSelectedProfileId() {
        return _selectedProfileId;
    }

    /**
     * Sets the selected profile by id (as stored in the local preferences).
     */
    public void setSelectedProfileId(Long selectedProfileId) {
        _selectedProfileId = selectedProfileId;
    }

    public void setSelectedProfile(Profile profile) {
        _selectedProfileId = profile != null ? profile.getId() : null;
    }

    public Map<Long, Lot> getLots() {
        return _lots;
    }

    public void setLots(Map<Long, Lot> lots) {
        _lots = lots;
    }

    /**
     * @return the reference roasts, keyed by profile id
     */
    public Map<Long, Roast> getReferences() {
        return _references;
    }

    public void setReferences(Map<Long, Roast> references) {
        _references = references;
    }

    /**
     * @return the reference roast of the selected profile, null if there is none
     */
    public Roast getCurrentReference() {
        return _selectedProfileId != null ? _references.get(_selectedProfileId) : null;
    }

    /**
     * @return a text naming the source lots of the roast's lot with their weights, one a line
     */
    public String getSourceLotsInfo(Roast roast) {
        final Lot lot = roast.getLot();
        if (lot == null) {
            return "";
        }
        final List<String> lines = new ArrayList<>();
        for (LotTransaction transaction : lot.getSources()) {
            final Lot source = _lots.get(transaction.getLot());
            String line = source != null ? source.toString() : String.valueOf(transaction.getLot());
            if (transaction.getWeight() != null) {
                line += String.format(" (%.2f %s)", transaction.getWeight().getAmount(), Objects.toString(transaction.getWeight().getUnit(), ""));
            }
            lines.add(line);
        }
        return lines.isEmpty() ? lot.toString() : String.join("\n", lines);
    }

    public Collection<Scheduled> getScheduledRoasts() {
        return _scheduledRoasts;
    }

    public void setScheduledRoasts(Collection<Scheduled> scheduledRoasts) {
        _scheduledRoasts = scheduledRoasts;
    }

    /**
     * @return the scheduled roast of the current schedule id, null if none is selected or known
     */
    public Scheduled getCurrentScheduled() {
        if (_currentScheduledId == null) {
            return null;
        }
        return _scheduledRoasts.stream().filter(s -> _currentScheduledId.equals(s.getId())).findFirst().orElse(null);
    }

    public void setCurrentScheduledId(Long currentScheduledId) {
        _currentScheduledId = currentScheduledId;
    }

    public Long getCurrentScheduleId() {
        return _currentScheduledId;
    }

    /**
     * @return the consistency checks, keyed by lot id
     */
    public Map<Long, LotConsistencyCheck> getChecks() {
        return _checks;
    }

    public void setChecks(Map<Long, LotConsistencyCheck> checks) {
        _checks = checks;
    }

    /**
     * @return the hints the user has dismissed
     */
    public Set<String> getHints() {
        return _hints;
    }

    /**
     * @return the time (epoch ms) of the last sync, 0 if never
     */
    public long getSyncTime() {
        return _syncTime;
    }

    public void setSyncTime(long syncTime) {
        _syncTime = syncTime;
    }

    public boolean isCommentEnabledInSidebar(RoastingComment comment) {
        return isCommentEnabled(comment, _preferences.getEnabledEventsSidebar());
    }

    public boolean isCommentEnabledInChart(RoastingComment comment) {
        return isCommentEnabled(comment, _preferences.getEnabledEventsChart());
    }

    /**
     * Free-text comments are always enabled; a control comment ("gasControl") counts as its
     * measurement ("gas").
     */
    private static boolean isCommentEnabled(RoastingComment comment, String[] enabledEvents) {
        String event = comment.getEvent();
        if (event == null) {
            return true;
        }
        if (event.matches(".+[cC]ontrol")) {
            event = event.substring(0, event.length() - "Control".length());
        }
        return ArrayUtils.contains(enabledEvents, event);
    }

    public BetweenBatchModel getBetweenBatchModel() {
        return _betweenBatchModel;
    }

    /**
     * A new (or no) model ends the period of the record: the next period gets a record of its own.
     */
    public void setBetweenBatchModel(BetweenBatchModel betweenBatchModel) {
        _betweenBatchModel = betweenBatchModel;
        _betweenBatchLog = null;
    }

    /**
     * @return the record of the current between-batch period for the selected machine and roasting
     *         person, created when needed; null while the preferences disable the protocol
     */
    public Roast getBetweenBatchLog() {
        if (!_preferences.isBetweenBatchProtocolEnabled()) {
            _betweenBatchLog = null;
        } else if (_betweenBatchLog == null) {
            _betweenBatchLog = new Roast();
            _betweenBatchLog.setMachine(_preferences.getSelectedMachineId());
            _betweenBatchLog.setWorker(_selectedRoastingPerson != null ? _selectedRoastingPerson : _userName);
        }
        return _betweenBatchLog;
    }
}
