/*
 * Tests the printed roast label. toData turns the preferences' slot-to-field mapping and a roast
 * into a text per slot, plus an optional QR code entry. The label layout lets filled subdivisions
 * share their section's row. The QR renderer produces an image of the requested size. Layout is
 * measured on the FX thread after applying CSS and laying out in a 300 by 200 scene.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.util.model.Unit;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;

class RoastLabelTest {

	@BeforeAll
	static void startToolkit() {
		FxThread.start();
	}

	@Test
	void toDataFillsMappedSlotsAndQrCode() throws Exception {
		AppModel model = new AppModel(new Version("99.0"));
		// Profile 7 is registered so that the roast's profile id resolves to its name in slot A.
		model.setProfiles(Map.of(7L, new Profile(7L, "Colombia Filter")));
		Map<String, String> mapping = new LinkedHashMap<>();
		mapping.put("A", "profile");
		mapping.put("B.1", "weightLoss");
		mapping.put("B.2", "duration");
		mapping.put("C", "notes");
		model.getPreferences().setPrintLabelMapping(mapping);
		model.getPreferences().setPrintQrCodePosition(RoastLabel.QrCodePosition.TOP);

		Roast roast = new Roast();
		roast.setLot(new Lot(42L, "Blend"));
		roast.setProfile(7L);
		roast.setStartDate(new Date(0));
		// The end is 720 000 ms after the start, which is 12 minutes and shows as 12:00.
		roast.setEndDate(new Date(720_000));
		roast.setStartWeight(new Measure(6, Unit.KG));
		// 6 kg in and 5100 g out gives a loss of (6000 − 5100) / 6000 = 15%, so the two weights
		// are compared across units.
		roast.setEndWeight(new Measure(5100, Unit.G));

		Map<String, RoastLabel.RoastLabelData> data = RoastLabel.toData(model, roast);
		assertEquals("Colombia Filter", data.get("A").getText());
		assertEquals("15%", data.get("B.1").getText());
		assertEquals("12:00", data.get("B.2").getText());
		assertFalse(data.containsKey("C"), "a field without value leaves its slot empty");
		// The QR entry carries its position name as its title.
		assertEquals("TOP", data.get(RoastLabel.QR_CODE).getTitle());
		// The QR text is the app URI resolved against /r/roast/42; the only id set on this roast
		// is the lot's 42.
		assertEquals(model.getUri().resolve("/r/roast/42").toString(), data.get(RoastLabel.QR_CODE).getText());

		model.getPreferences().setPrintQrCodePosition(RoastLabel.QrCodePosition.NONE);
		// With the position set to NONE, no QR entry is produced at all.
		assertFalse(RoastLabel.toData(model, roast).containsKey(RoastLabel.QR_CODE));
	}

	@Test
	void filledSubdivisionsShareTheirSectionsRowAndAnEmptySectionTakesNoSpace() throws Exception {
		Map<String, Bounds> values = FxThread.call(() -> {
			Map<String, RoastLabel.RoastLabelData> data = new LinkedHashMap<>();
			data.put("A", new RoastLabel.RoastLabelData("Profile", "Colombia Filter"));
			data.put("B.1", new RoastLabel.RoastLabelData("Lot", "PR-0123"));
			data.put("B.3", new RoastLabel.RoastLabelData("Roaster", "John Doe"));
			data.put("D.1", new RoastLabel.RoastLabelData("Weight", "5.5 kg"));
			RoastLabel label = new RoastLabel(data, null);
			// Attaching the label to a 300×200 scene gives it a size, which applyCss and layout
			// need to produce real bounds.
			new Scene(label, 300, 200);
			label.applyCss();
			label.layout();
			Map<String, Bounds> bounds = new HashMap<>();
			// each value's cell: its title and value
			label.lookupAll(".roast-label__value").forEach(value -> bounds.put(((Label) value).getText(), value.getParent().localToScene(value.getParent().getLayoutBounds())));
			return bounds;
		});
		Bounds lot = values.get("PR-0123");
		Bounds worker = values.get("John Doe");
		assertEquals(lot.getMinY(), worker.getMinY(), "B.1 and B.3 share a row");
		// B.1 starts at 0, B.3 starts 8 past B.1's right edge, and B.3 ends at the 300 px scene
		// width.
		assertEquals(List.of(0.0, lot.getMaxX() + 8, 300.0), List.of(lot.getMinX(), worker.getMinX(), worker.getMaxX()), "B.1 and B.3 take the space of the empty B.2");
		// D follows B directly: the lot cell's bottom equals the weight cell's top.
		assertEquals(lot.getMaxY(), values.get("5.5 kg").getMinY(), "the empty section C leaves no gap");
	}

	@Test
	void qrCodeIsRenderedInTheGivenSize() throws Exception {
		// Requests an image 120 wide and 100 high, with 0.25 as the third argument; only the image
		// size is checked.
		Image image = FxThread.call(() -> new QrCodeRenderer(120, 100, 0.25).render("http://localhost:8090/r/roast/42"));
		assertEquals(120, image.getWidth());
		assertEquals(100, image.getHeight());
	}
}
