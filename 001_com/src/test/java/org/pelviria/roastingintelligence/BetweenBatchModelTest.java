/*
 * Tests of BetweenBatchModel, which keeps curves and comments timed relative to its start date.
 * reset must clear both and move the start to the present. setOffset must shift the start while
 * each comment keeps the absolute instant it was typed at. The anonymous CommentListener instances
 * record the removal and update events the assertions compare.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.NanoTime;

class BetweenBatchModelTest {

    @Test
    void resetStartsAgainWithoutData() throws Exception {
        final AppModel appModel = new AppModel(new Version("99.0"));
        final Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(DemoSourceFactory.class);
        appModel.getPreferences().setChannels(new ArrayList<>(List.of(bean)));
        // The start lies ten minutes back, so getDuration is at least 600000 ms before reset and
        // under 2000 ms after it. This shows reset moves the start to now.
        final long start = NanoTime.currentTimeMillis() - 600000;
        final BetweenBatchModel model = new BetweenBatchModel(appModel, new Date(start));
        final List<RoastingComment> removed = new ArrayList<>();
        model.addCommentListener(new CommentListener() {
            public void commentAdded(RoastingComment c) { }
            public void commentUpdated(RoastingComment c) { }
            public void commentRemoved(RoastingComment c) { removed.add(c); }
        });
        model.put(bean, new Date(start + 5000), 80.0);
        final RoastingComment gas = new RoastingComment(5000L, "gas", "50");
        model.addComment(gas);
        // The sample was put 5000 ms after the start date, and getTempAtTime(5000) finds it, so
        // times are relative to that start.
        assertEquals(80.0, model.getTempAtTime(5000).getAmount());
        assertTrue(model.getDuration() >= 600000);

        model.reset();

        assertTrue(model.getCurveModel(bean).getValues().isEmpty());
        assertTrue(model.getComments().isEmpty());
        // Clearing the comments reports each one through commentRemoved, here exactly the single
        // gas comment.
        assertEquals(List.of(gas), removed);
        assertTrue(model.getDuration() < 2000);
    }

    @Test
    void commentsKeepTheirAbsoluteTimeWhenTheStartMoves() throws Exception {
        final AppModel appModel = new AppModel(new Version("99.0"));
        final Date start = new Date(NanoTime.currentTimeMillis() - 20000);
        final BetweenBatchModel model = new BetweenBatchModel(appModel, start);
        final List<RoastingComment> updated = new ArrayList<>();
        model.addCommentListener(new CommentListener() {
            public void commentAdded(RoastingComment c) { }
            public void commentUpdated(RoastingComment c) { updated.add(c); }
            public void commentRemoved(RoastingComment c) { }
        });
        final RoastingComment comment = new RoastingComment(3000L, null, "hopper cleaned");
        model.addComment(comment);
        final long typedAt = start.getTime() + 3000L;

        // Worked case: offset -4000 moves the start 4000 ms earlier, so the comment's time becomes
        // 3000 + 4000 = 7000 and the sum stays typedAt. Offset 2000 then moves the start 6000 ms
        // later, giving a time of 1000.
        model.setOffset(-4000L);
        assertEquals(typedAt, model.getStartDate().getTime() + comment.getTime());
        assertEquals(7000L, comment.getTime());
        model.setOffset(2000L);
        assertEquals(typedAt, model.getStartDate().getTime() + comment.getTime());
        // Each setOffset call reports the shifted comment through commentUpdated, so the same
        // comment appears twice.
        assertEquals(List.of(comment, comment), updated);
    }

    @Test
    void offsetAfterResetMovesTheStartByItsChangeOnly() throws Exception {
        final BetweenBatchModel model = new BetweenBatchModel(new AppModel(new Version("99.0")),
                new Date(NanoTime.currentTimeMillis() - 20000));
        model.setOffset(-3000L);
        // reset puts the start at now but keeps the current offset of -3000.
        model.reset();
        final long resetStart = model.getStartDate().getTime();
        assertTrue(Math.abs(NanoTime.currentTimeMillis() - resetStart) < 2000);

        model.setOffset(-6000L);

        // Only the change from -3000 to -6000 applies after reset, so the start moves 3000 ms
        // earlier, not 6000.
        assertEquals(resetStart - 3000L, model.getStartDate().getTime());
    }
}
