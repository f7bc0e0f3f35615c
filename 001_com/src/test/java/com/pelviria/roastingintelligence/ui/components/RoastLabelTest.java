package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.util.model.Unit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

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
		model.setProfiles(Map.of(7L, new Profile(7L, "Colombia Filter")));
		Map<String, String> mapping = new LinkedHashMap<>();
		mapping.put("title", "profile");
		mapping.put("line1", "weightLoss");
		mapping.put("line2", "duration");
		mapping.put("line3", "notes");
		model.getPreferences().setPrintLabelMapping(mapping);
		model.getPreferences().setPrintQrCodePosition(RoastLabel.QrCodePosition.TOP);

		Roast roast = new Roast();
		roast.setLot(new Lot(42L, "Blend"));
		roast.setProfile(7L);
		roast.setStartDate(new Date(0));
		roast.setEndDate(new Date(720_000));
		roast.setStartWeight(new Measure(6, Unit.KG));
		roast.setEndWeight(new Measure(5100, Unit.G));

		Map<String, RoastLabel.RoastLabelData> data = RoastLabel.toData(model, roast);
		assertEquals("Colombia Filter", data.get("title").getText());
		assertEquals("15%", data.get("line1").getText());
		assertEquals("12:00", data.get("line2").getText());
		assertFalse(data.containsKey("line3"), "a field without value leaves its slot empty");
		assertEquals("TOP", data.get(RoastLabel.QR_CODE).getTitle());
		assertEquals(model.getUri().resolve("/r/roast/42").toString(), data.get(RoastLabel.QR_CODE).getText());

		model.getPreferences().setPrintQrCodePosition(RoastLabel.QrCodePosition.NONE);
		assertFalse(RoastLabel.toData(model, roast).containsKey(RoastLabel.QR_CODE));
	}

	@Test
	void qrCodeIsRenderedInTheGivenSize() throws Exception {
		Image image = FxThread.call(() -> new QrCodeRenderer(120, 100, 0.25).render("http://localhost:8090/r/roast/42"));
		assertEquals(120, image.getWidth());
		assertEquals(100, image.getHeight());
	}
}
