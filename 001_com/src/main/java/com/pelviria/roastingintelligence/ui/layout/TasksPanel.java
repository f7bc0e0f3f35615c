/*
 * Shows the worker's tasks in an editable ListView whose cells are checkboxes. Ticking a box sets
 * the task's done flag and runs an edit commit on the cell, which fires the ListView's edit-commit
 * event for whatever handler a caller installs through getListView. setTasks replaces the items
 * that getTasks returns.
 */
package com.pelviria.roastingintelligence.ui.layout;

import java.util.Collection;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * The worker's tasks. Checking a task marks it done and commits the edit, so the list's
 * edit-commit handler can send the tasks.
 */
public class TasksPanel extends VBox {

	private final ListView<WorkerTask> listView = new ListView<>();

	public TasksPanel() {
		getStyleClass().add("tasks-panel");
		Label heading = new Label(Messages.m_("Tasks"));
		heading.getStyleClass().add("heading");
		// Without an editable list, startEdit would not enter editing and commitEdit would fire
		// nothing.
		listView.setEditable(true);
		listView.setCellFactory(list -> new TaskCell());
		VBox.setVgrow(listView, Priority.ALWAYS);
		getChildren().addAll(heading, listView);
	}

	public ListView<WorkerTask> getListView() {
		return listView;
	}

	public Collection<WorkerTask> getTasks() {
		return listView.getItems();
	}

	public void setTasks(Collection<WorkerTask> tasks) {
		listView.getItems().setAll(tasks);
	}

	private static class TaskCell extends ListCell<WorkerTask> {

		private final CheckBox checkBox = new CheckBox();

		private TaskCell() {
			checkBox.setWrapText(true);
			checkBox.setOnAction(e -> {
				// The checkbox is shown only for a non-empty cell, so its action always finds an
				// item here.
				WorkerTask task = getItem();
				task.setDone(checkBox.isSelected());
				// The task is changed in place; the commit tells the list's handler.
				startEdit();
				commitEdit(task);
			});
		}

		@Override
		protected void updateItem(WorkerTask item, boolean empty) {
			super.updateItem(item, empty);
			// The checkbox carries the task text, so the cell's own text stays empty.
			setText(null);
			if (empty || item == null) {
				setGraphic(null);
			} else {
				checkBox.setText(item.getText());
				checkBox.setSelected(item.isDone());
				setGraphic(checkBox);
			}
		}
	}
}
