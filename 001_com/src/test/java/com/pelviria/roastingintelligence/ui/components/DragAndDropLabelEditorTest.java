/*
 * Checks the label slot editor. Moving a field onto an occupied slot swaps the two fields, and
 * moving from null places a field in a free slot. The result keeps only A, B.1 and B.3, so the
 * line1 and B.2 entries are gone, and the keys come out in slot order rather than insertion order.
 */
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
			mapping.put("B.1", "lot");
			mapping.put("A", "profile");
			mapping.put("line1", "worker");
			mapping.put("B.2", "colour");
			editor.setLabelMapping(mapping);
			// A held profile and B.1 held lot; moving profile onto B.1 swaps them, giving A=lot
			// and B.1=profile.
			editor.move("A", "B.1", "profile");
			editor.move(null, "B.3", "worker");
			return editor.getLabelMapping();
		});
		assertEquals(Map.of("A", "lot", "B.1", "profile", "B.3", "worker"), result);
		assertEquals("[A, B.1, B.3]", result.keySet().toString());
	}
}
