/*
 * Drives the comment popup through a full lifecycle against an in-memory model. Saving an event at
 * a time adds a comment, reopening that time and saving text updates it, and clearing both event
 * and text removes it. Comments is a MeasurementModel that only keeps a list and counts
 * updateComment calls, so the assertions read the model directly. All popup work runs on the FX
 * thread.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelviria.roastingintelligence.ui.FxThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.MeasurementModel;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.Version;

class CommentPopupTest {

	/** Holds comments only; counts updates. */
	static class Comments implements MeasurementModel {
		/**
		 * A plain list, so removeComment relies on RoastingComment equality and getComment scans
		 * for an exact millisecond match.
		 */
		final List<RoastingComment> comments = new ArrayList<>();
		int updates;

		@Override public Collection<Channel> getChannels() { return List.of(); }
		@Override public CurveModel getCurveModel(Channel channel) { return null; }
		@Override public void put(Channel channel, Date date, double value) { }
		@Override public Date getStartDate() { return new Date(0); }
		@Override public void addComment(RoastingComment comment) { comments.add(comment); }
		/**
		 * This only counts calls. The text assertion still sees "loud" in the stored comment, so
		 * the popup must change the instance already held in the list.
		 */
		@Override public void updateComment(RoastingComment comment) { updates++; }
		@Override public void removeComment(RoastingComment comment) { comments.remove(comment); }
		@Override public Collection<RoastingComment> getComments() { return comments; }
		@Override public RoastingComment getComment(long time) {
			// Returns the first comment at exactly this time, or null when none matches.
			return comments.stream().filter(c -> c.getTime() == time).findFirst().orElse(null);
		}
		@Override public void addCommentListener(CommentListener listener) { }
		@Override public Measure getTempAtTime(long ms) { return null; }
	}

	@BeforeAll
	static void startToolkit() {
		FxThread.start();
	}

	@Test
	void addsUpdatesAndRemovesTheCommentAtTheChosenTime() throws Exception {
		Comments model = new Comments();
		// The popup is constructed on the FX thread from an application model and the comment
		// model.
		CommentPopup popup = FxThread.call(() -> new CommentPopup(new AppModel(new Version("99.0")), model));
		FxThread.call(() -> {
			popup.updateEventButtons(new String[] { "colorChange", "firstCrack" });
			// 65_000 ms is 1:05 into the roast.
			popup.getTimeInput().setValue(65_000L);
			// Fires the toggle whose user data is firstCrack, which selects that event.
			popup.lookupAll(".toggle-button").stream()
				.filter(b -> "firstCrack".equals(b.getUserData()))
				.forEach(b -> ((javafx.scene.control.ToggleButton) b).fire());
			popup.save();
			return null;
		});
		assertEquals(1, model.comments.size());
		assertEquals(65_000L, model.comments.get(0).getTime());
		assertEquals("firstCrack", model.comments.get(0).getEvent());

		// reopened at that time, the popup shows the comment; a text updates it
		FxThread.call(() -> {
			// Setting another time first and then 65 000 forces a change, which is expected to
			// load the stored comment into the popup.
			popup.getTimeInput().setValue(0L);
			popup.getTimeInput().setValue(65_000L);
			// Only text fields that are direct children of the popup get the text.
			popup.lookupAll(".text-field").stream()
				.filter(n -> n.getStyleClass().contains("text-field") && n.getParent() == popup)
				.forEach(n -> ((javafx.scene.control.TextField) n).setText("loud"));
			popup.save();
			return null;
		});
		// One update, with the event still firstCrack, shows that the save changed the existing
		// comment instead of adding a second one.
		assertEquals(1, model.updates);
		assertEquals("firstCrack", model.comments.get(0).getEvent());
		assertEquals("loud", model.comments.get(0).getText());

		// neither event nor text: the comment is removed
		FxThread.call(() -> {
			// Deselects every event toggle and, below, empties the popup's text, so the saved
			// comment would have neither.
			popup.lookupAll(".toggle-button").forEach(b -> ((javafx.scene.control.ToggleButton) b).setSelected(false));
			popup.lookupAll(".text-field").stream().filter(n -> n.getParent() == popup)
				.forEach(n -> ((javafx.scene.control.TextField) n).setText(""));
			popup.save();
			return null;
		});
		assertNull(model.getComment(65_000L));
	}
}
