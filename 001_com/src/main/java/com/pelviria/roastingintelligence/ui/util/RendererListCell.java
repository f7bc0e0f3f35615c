/*
 * Shows each non-empty cell's item as the text the given function returns, e.g. a printer by its
 * name.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.util.function.Function;

import javafx.scene.control.ListCell;

/**
 * Renders each item through a function.
 */
public class RendererListCell<T> extends ListCell<T> {

	private final Function<T, String> renderer;

	public RendererListCell(Function<T, String> renderer) {
		this.renderer = renderer;
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		// Empty cells and null items get no text and never reach the renderer.
		setText(empty || item == null ? null : renderer.apply(item));
	}
}
