package com.pelviria.roastingintelligence.ui.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.stage.Stage;

/**
 * Shows progress while a future runs; the task ends with the future's result or its failure.
 */
public class ProgressMonitor<T> extends ProgressTask<T> {

	private final CompletableFuture<T> future;

	public ProgressMonitor(Stage owner, CompletableFuture<T> future) {
		super(owner);
		this.future = future;
	}

	@Override
	protected T call() throws Exception {
		try {
			return future.get();
		} catch (ExecutionException ex) {
			// The task fails with the future's own cause, so getException() tells what went wrong.
			if (ex.getCause() instanceof Exception) {
				throw (Exception) ex.getCause();
			}
			throw ex;
		}
	}
}
