/*
 * Checks that CurvePredictionListener extends a bean temperature curve at its recent rate of rise,
 * updates the prediction only once for two changes within the request interval, and empties the
 * prediction curve on clear.
 */
package com.pelviria.roastingintelligence.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.remote.Version;

import com.pelviria.util.model.Unit;

class CurvePredictionListenerTest {

    @Test
    void extrapolatesWithTheRecentRateOfRise() throws Exception {
        final AppModel appModel = new AppModel(new Version("99.0"));
        final RoastingManager manager = new RoastingManager();
        final RoastingModel model = manager.startRoasting(appModel,
                new MeasurementHub(manager, appModel, Set.of(), source -> { }), 10.0, null);
        final StandardCurveModel bean = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        // Feeds 121 samples, one per second from 0 to 120 s, rising 0.5 degrees per second from
        // 100 to 160 degrees.
        for (int s = 0; s <= 120; s++) {
            bean.getValues().put(s * 1000L, 100 + 0.5 * s);
        }
        final StandardCurveModel prediction = new StandardCurveModel("beanTemperaturePrediction", Unit.CELSIUS);
        final CurvePredictionListener listener = new CurvePredictionListener(manager, model, prediction);
        listener.setRequestInterval(60000);
        // A latch of two, so that a second, unwanted prediction update would show as a count of
        // zero.
        final CountDownLatch predicted = new CountDownLatch(2);
        prediction.addListener(source -> predicted.countDown());

        listener.curveChanged(bean);
        listener.curveChanged(bean); // within the interval: no second request
        // Waits up to two seconds because the prediction arrives asynchronously; with a single
        // update the wait runs out, which is expected.
        predicted.await(2, TimeUnit.SECONDS);

        assertEquals(1, predicted.getCount());
        assertEquals(121000L, (long) prediction.getValues().firstKey());
        // The prediction starts one second after the last sample, and at 180 s it expects 160 +
        // 0.5 × 60 = 190.
        assertEquals(190.0, prediction.getValue(180000L), 1e-6);
        listener.clear();
        assertEquals(0, prediction.getValues().size());
    }
}
