package org.pelviria.roastingintelligence;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;

import com.pelviria.util.model.Unit;

/**
 * Owns the live measurement sources: reads every active channel from its source once a second,
 * keeps a live curve per channel (keys are epoch ms), feeds the registered roasting and
 * between-batch models and reports source status changes to its MeasurementListener.
 */
public class MeasurementHub implements SettingsListener {
    private static final Log _log = LogFactory.getLog(MeasurementHub.class);

    /** The channel whose latest value is the ambient temperature. */
    private static final String AMBIENT_TEMPERATURE = "ambientTemperature";
    /** The least time (ms) between two tries to reconnect a source of a factory. */
    private static final long RECONNECT_INTERVAL = 10000L;

    private final RoastingManager _roastingManager;
    private final AppModel _appModel;
    private final Set<MeasurementSourceFactory> _sourceFactories;
    private final MeasurementListener _listener;
    private final List<MeasurementSource> _sources = new CopyOnWriteArrayList<>();
    private final Map<MeasurementSource, Boolean> _ready = new IdentityHashMap<>();
    private final Map<MeasurementSourceFactory, Long> _reconnects = new IdentityHashMap<>();
    private final Map<String, StandardCurveModel> _curves = new ConcurrentHashMap<>();
    private final List<MeasurementModel> _models = new CopyOnWriteArrayList<>();
    private ScheduledFuture<?> _future;
    /** Name, source factory and index of each active channel the sources were set up for. */
    private List<List<Object>> _setUpFor;
    private volatile Measure _ambientTemperature;

    public MeasurementHub(final RoastingManager roastingManager, final AppModel appModel,
            final Set<MeasurementSourceFactory> sourceFactories, final MeasurementListener listener) throws IOException {
        _roastingManager = roastingManager;
        _appModel = appModel;
        _sourceFactories = sourceFactories;
        _listener = listener;
        configure();
    }

    /**
     * Creates a source for every factory that delivers an active channel and a live curve for
     * every active channel.
     */
    private synchronized void configure() throws IOException {
        _setUpFor = getChannelSetup();
        for (Channel channel : _appModel.getActiveChannels()) {
            if (getCurveModel(channel).getUnit() != getUnit(channel)) {
                _curves.put(channel.getName(), new StandardCurveModel(channel.getName(), getUnit(channel)));
            }
        }
        for (MeasurementSourceFactory factory : _sourceFactories) {
            final Collection<Channel> channels = getChannels(factory);
            if (channels.isEmpty()) {
                continue;
            }
            final MeasurementSource source = factory.createSource();
            source.configure(channels);
            _sources.add(source);
            _log.info("Measurement source " + source.getClass().getSimpleName() + " with " + channels.size() + " channels");
        }
    }

    private List<List<Object>> getChannelSetup() {
        return _appModel.getActiveChannels().stream()
                .map(c -> List.<Object>of(c.getName(), c.getSourceFactory(), c.getIndex())).collect(Collectors.toList());
    }

    private MeasurementSourceFactory findFactory(final Channel channel) {
        for (MeasurementSourceFactory factory : _sourceFactories) {
            if (factory.getClass().equals(channel.getSourceFactory())) {
                return factory;
            }
        }
        return null;
    }

    private Unit getUnit(final Channel channel) {
        final MeasurementSourceFactory factory = findFactory(channel);
        return factory != null ? factory.getUnit(channel.getName()) : null;
    }

    private Collection<Channel> getChannels(final MeasurementSourceFactory factory) {
        final List<Channel> channels = new ArrayList<>();
        for (Channel channel : _appModel.getActiveChannels()) {
            if (factory.getClass().equals(channel.getSourceFactory())) {
                channels.add(channel);
            }
        }
        return channels;
    }

    private synchronized void closeSources() {
        for (MeasurementSource source : _sources) {
            if (source instanceof Closeable) {
                IOUtils.closeQuietly((Closeable) source);
            }
        }
        _sources.clear();
        _ready.clear();
    }

    /**
     * Starts reading, once a second just after the full second (the values are dated to it).
     */
    public synchronized void start() {
        final long now = NanoTime.currentTimeMillis();
        _future = _roastingManager.getExecutor().scheduleAtFixedRate(this::read, 1100 - now % 1000, 1000,
                TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (_future != null) {
            _future.cancel(false);
            _future = null;
        }
        closeSources();
    }

    /**
     * One reading of every source: status changes are reported, the values go to the live curves
     * and the registered models.
     */
    synchronized void read() {
        try {
            final Date date = new Date(NanoTime.currentTimeMillis() / 1000 * 1000);
            for (MeasurementSource source : _sources) {
                final boolean ready = source.isReady();
                final Boolean wasReady = _ready.put(source, ready);
                if (wasReady == null || wasReady != ready) {
                    _listener.statusChanged(source);
                }
                if (!ready) {
                    reconnect(source, date.getTime());
                    continue;
                }
                final Map<String, Double> values = source.getValues();
                for (Channel channel : getChannels(source.getFactory())) {
                    final Double value = values.get(channel.getName());
                    if (value == null) {
                        continue;
                    }
                    final double corrected = value + channel.getOffset();
                    if (AMBIENT_TEMPERATURE.equals(channel.getName())) {
                        _ambientTemperature = new Measure(corrected, getUnit(channel));
                    }
                    final StandardCurveModel curve = _curves.get(channel.getName());
                    if (curve != null) {
                        curve.getValues().put(date.getTime(), corrected);
                        curve.fireCurveChanged();
                    }
                    for (MeasurementModel model : _models) {
                        model.put(channel, date, corrected);
                    }
                }
            }
        } catch (final RuntimeException ex) {
            // a failed reading must not end the periodic task
            _log.error("Error reading measurements", ex);
        }
    }

    /**
     * Replaces a source that is not ready by a new ready one of its factory, tried at most every
     * {@value #RECONNECT_INTERVAL} ms; the new one is reported at the next reading.
     */
    private void reconnect(final MeasurementSource source, final long time) {
        final Long lastTry = _reconnects.get(source.getFactory());
        if (lastTry != null && time - lastTry < RECONNECT_INTERVAL) {
            return;
        }
        _reconnects.put(source.getFactory(), time);
        try {
            final MeasurementSource newSource = source.getFactory().createSource();
            if (!newSource.isReady()) {
                // the device is still unreachable
                if (newSource instanceof Closeable) {
                    IOUtils.closeQuietly((Closeable) newSource);
                }
                return;
            }
            newSource.configure(getChannels(source.getFactory()));
            _sources.set(_sources.indexOf(source), newSource);
            _ready.remove(source);
            if (source instanceof Closeable) {
                IOUtils.closeQuietly((Closeable) source);
            }
            _log.info("Reconnected " + newSource.getClass().getSimpleName());
        } catch (final IOException ex) {
            _log.debug("Reconnecting failed", ex);
        }
    }

    public Collection<MeasurementSource> getMeasurementSources() {
        return _sources;
    }

    /**
     * The live curve of a channel (keys are epoch ms); created empty for a channel not read yet.
     */
    public CurveModel getCurveModel(final Channel channel) {
        return _curves.computeIfAbsent(channel.getName(), name -> new StandardCurveModel(name, getUnit(channel)));
    }

    public void addModel(final MeasurementModel model) {
        _models.add(model);
    }

    public void removeModel(final MeasurementModel model) {
        _models.remove(model);
    }

    /**
     * @return the last value read of the ambient temperature channel (also after the live curves
     *         are cleared), or null without one or while its source is not connected
     */
    public Measure getAmbientTemperature() {
        return _appModel.isChannelActive(AMBIENT_TEMPERATURE)
                && isConnected(_appModel.getChannel(AMBIENT_TEMPERATURE)) ? _ambientTemperature : null;
    }

    /**
     * @return whether a ready source delivers the channel
     */
    public boolean isConnected(final Channel channel) {
        return _sources.stream().anyMatch(s -> s.isReady() && s.getFactory().getClass().equals(channel.getSourceFactory()));
    }

    /**
     * @return the hub's clock (epoch ms)
     */
    public long getTime() {
        return NanoTime.currentTimeMillis();
    }

    /**
     * Sets the sources up again (in the background) when the name, source factory or index of an
     * active channel changed; otherwise the sources stay, e.g. those the control sliders write to.
     */
    @Override
    public void settingsChanged(final AppModel appModel) {
        // connecting may take a while, so not on the caller's (UI) thread
        _roastingManager.getExecutor().execute(() -> {
            synchronized (this) {
                if (getChannelSetup().equals(_setUpFor)) {
                    return;
                }
                closeSources();
                try {
                    configure();
                } catch (final IOException ex) {
                    _log.error("Error setting up measurement sources", ex);
                }
            }
        });
    }
}
