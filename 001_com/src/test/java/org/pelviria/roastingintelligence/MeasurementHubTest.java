/*
 * Tests of MeasurementHub: it reads sources made by the given factories, adds each channel's
 * offset, and feeds the result to its own curves and to each added model. It reports a source's
 * readiness through the callback, replaces a source that stops being ready, and keeps an
 * unreachable PLC source without holding back the others. The nested Factory and Source let the
 * test switch readiness and count the sources created.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.NanoTime;

import com.pelviria.util.model.Unit;

class MeasurementHubTest {

    /**
     * Keeps every Source it creates in creation order, so the test can see when the hub makes a
     * new one.
     */
    static class Factory implements MeasurementSourceFactory {
        final List<Source> created = new ArrayList<>();
        public void setup(Set<SourceParameter> parameters) { }
        public Collection<String> getSetupWarnings() { return List.of(); }
        public Set<SourceParameter> getParameters() { return Set.of(); }
        public int getChannelCount() { return 0; }
        public String[] getTypes() { return new String[] { "Test" }; }
        public Unit getUnit(String measurement) { return Unit.CELSIUS; }
        public String getAlias(String measurement) { return measurement; }
        public MeasurementSource createSource() {
            final Source source = new Source(this);
            created.add(source);
            return source;
        }
    }

    /**
     * Gives beanTemperature 100.0 while ready and an empty map once the test clears the ready
     * flag.
     */
    static class Source implements MeasurementSource {
        final Factory factory;
        boolean ready = true;
        Source(Factory factory) { this.factory = factory; }
        public boolean isReady() { return ready; }
        public Map<String, Double> getValues() { return ready ? Map.of("beanTemperature", 100.0) : Map.of(); }
        public Double getValue(String channelName) { return getValues().get(channelName); }
        public void configure(Collection<Channel> channels) { }
        public MeasurementSourceFactory getFactory() { return factory; }
    }

    @Test
    void feedsModelsReportsStatusAndReconnects() throws Exception {
        final AppModel appModel = new AppModel(new Version("99.0"));
        final Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(Factory.class);
        // The offset is added to the raw reading: 100.0 + 1.5 = 101.5, expected both in the hub's
        // curve and in the model's.
        bean.setOffset(1.5);
        appModel.getPreferences().setChannels(new ArrayList<>(List.of(bean)));
        final Factory factory = new Factory();
        final List<Boolean> status = new ArrayList<>();
        final MeasurementHub hub = new MeasurementHub(new RoastingManager(), appModel, Set.of(factory),
                source -> status.add(source.isReady()));
        final BetweenBatchModel model = new BetweenBatchModel(appModel, new Date(NanoTime.currentTimeMillis() - 60000));
        hub.addModel(model);

        hub.read();
        // A single read has already reached the model added with addModel, not only the hub's own
        // curve.
        assertEquals(101.5, hub.getCurveModel(bean).getValues().values().iterator().next());
        assertEquals(101.5, model.getCurveModel(bean).getValues().values().iterator().next());

        factory.created.get(0).ready = false;
        hub.read();
        hub.read();
        // Trace: the first read reports true. The second read finds the source not ready and
        // reports false. The third reports true, and by then the hub holds a second source.
        assertEquals(List.of(true, false, true), status);
        assertEquals(2, factory.created.size());
        // The hub keeps only the new source; the old one is no longer among its sources.
        assertEquals(factory.created.get(1), hub.getMeasurementSources().iterator().next());
    }

    @Test
    void keepsAnUnreachablePlcAsNotReadyWhileOtherSourcesFlow() throws Exception {
        final AppModel appModel = new AppModel(new Version("99.0"));
        final Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(Factory.class);
        final Channel exhaust = new Channel("exhaustTemperature");
        exhaust.setSourceFactory(GiesenPlcSourceFactory.class);
        appModel.getPreferences().setChannels(new ArrayList<>(List.of(bean, exhaust)));
        final GiesenPlcSourceFactory plc = new GiesenPlcSourceFactory();
        final Set<SourceParameter> parameters = plc.getParameters();
        // Binding port 0 reserves a free local port. The try closes the socket before setup, so
        // the PLC points at a port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            for (SourceParameter parameter : parameters) {
                if ("host".equals(parameter.getName())) {
                    parameter.setValue("127.0.0.1");
                } else if ("port".equals(parameter.getName())) {
                    parameter.setValue(String.valueOf(closed.getLocalPort()));
                }
            }
        }
        plc.setup(parameters);
        final List<String> status = new ArrayList<>();
        final MeasurementHub hub = new MeasurementHub(new RoastingManager(), appModel, Set.of(new Factory(), plc),
                source -> status.add(source.getFactory().getClass().getSimpleName() + "=" + source.isReady()));

        hub.read();
        hub.read();
        assertEquals(Set.of("Factory=true", "GiesenPlcSourceFactory=false"), Set.copyOf(status));
        // Two reads of two sources give only two reports, one per source, with the PLC never
        // ready.
        assertEquals(2, status.size());
        // The unreachable PLC source stays in the hub next to the working one.
        assertEquals(2, hub.getMeasurementSources().size());
        // No offset is set on this channel, so the raw 100.0 is stored unchanged.
        assertEquals(100.0, hub.getCurveModel(bean).getValues().values().iterator().next());
    }
}
