package com.pelviria.roastingintelligence.ui;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once per JVM and runs test code on its thread.
 */
public final class FxThread {

	private static boolean started;

	private FxThread() {
	}

	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException ex) {
			// another test class started it already
		}
		Platform.setImplicitExit(false);
		started = true;
	}

	public static <T> T call(Callable<T> code) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(code.call());
			} catch (Throwable ex) {
				result.completeExceptionally(ex);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}
}
