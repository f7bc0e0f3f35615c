package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.ui.FxThread;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DragAndDropLabelEditorTest {

	@BeforeAll
	static void startToolkit() {
		FxThread.start();
	}

	@Test
	void movingBetweenSlotsSwapsAndUnknownEntriesAreDropped() throws Exception {
		Map<String, String> result = FxThread.call(() -> {
			DragAndDropLabelEditor editor = new DragAndDropLabelEditor();
			Map<String, String> mapping = new LinkedHashMap<>();
			mapping.put("line1", "lot");
			mapping.put("title", "profile");
			mapping.put("line9", "worker");
			mapping.put("line2", "colour");
			editor.setLabelMapping(mapping);
			editor.move("title", "line1", "profile");
			editor.move(null, "line3", "worker");
			return editor.getLabelMapping();
		});
		assertEquals(Map.of("title", "lot", "line1", "profile", "line3", "worker"), result);
		assertEquals("[title, line1, line3]", result.keySet().toString());
	}
}
