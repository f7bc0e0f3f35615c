/*
 * Signs a user in from the form fields or from credentials kept in the model, running the
 * authentication on a background thread. handleLogin and handleAutoLogin both feed one private
 * login method, which checks the input, locks the form and starts a task. The task's callbacks
 * unlock the form and then either store the credentials and run the success action or show the
 * error. The model, the connection and the success action must be set before any login.
 */
package com.pelviria.roastingintelligence.ui.layout;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javax.ws.rs.NotAuthorizedException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * The login form. It signs in through the connection off the FX thread; on success the
 * credentials go to the model and the success action runs, otherwise the error is shown.
 */
public class LoginWindowController implements Initializable {

	private final Log log = LogFactory.getLog(LoginWindowController.class);

	@FXML
	private TextField userNameField;

	@FXML
	private PasswordField passwordField;

	@FXML
	private CheckBox rememberMeCheckbox;

	@FXML
	private Hyperlink passwordForgottenLink;

	@FXML
	private Label errorLabel;

	@FXML
	private Node form;

	/**
	 * Set by the owner after loading; login reads all three, so none may still be null when it
	 * runs.
	 */
	private AppModel appModel;
	private CsarConnection connection;
	private Runnable successAction;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The error text takes no space while there is none.
		errorLabel.visibleProperty().bind(errorLabel.textProperty().isNotEmpty());
		errorLabel.managedProperty().bind(errorLabel.visibleProperty());
	}

	public void setUserName(String userName) {
		userNameField.setText(userName);
	}

	public void setPassword(String password) {
		passwordField.setText(password);
	}

	public void setRememberMe(boolean rememberMe) {
		rememberMeCheckbox.setSelected(rememberMe);
	}

	public void setAppModel(AppModel appModel) {
		this.appModel = appModel;
	}

	public void setConnection(CsarConnection connection) {
		this.connection = connection;
	}

	public void setSuccessAction(Runnable successAction) {
		this.successAction = successAction;
	}

	public void setPasswordForgottenAction(EventHandler<ActionEvent> passwordForgottenAction) {
		passwordForgottenLink.setOnAction(passwordForgottenAction);
	}

	/**
	 * Logs in with the credentials stored in the model.
	 */
	public void handleAutoLogin() {
		// Stored values pass the same checks as typed ones, so missing stored credentials only
		// show the required message.
		login(appModel.getUserName(), appModel.getPassword(), appModel.getRememberPassword());
	}

	@FXML
	public void handleLogin() {
		login(userNameField.getText(), passwordField.getText(), rememberMeCheckbox.isSelected());
	}

	private void login(String userName, String password, boolean rememberMe) {
		// A username of only spaces is refused, but a password of spaces passes, because only its
		// emptiness is checked.
		if (StringUtils.isBlank(userName) || StringUtils.isEmpty(password)) {
			errorLabel.setText(Messages.m_("Username and password required!"));
			return;
		}
		// Clearing the text also hides the label through the bindings set in initialize.
		errorLabel.setText(null);
		// Both callbacks re-enable the form, so it stays locked only while the attempt runs.
		form.setDisable(true);
		Task<Void> loginTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				connection.authenticate(userName, password);
				return null;
			}

			@Override
			protected void succeeded() {
				log.info("Logged in as " + userName);
				form.setDisable(false);
				appModel.setUserName(userName);
				appModel.setPassword(password);
				appModel.setRememberPassword(rememberMe);
				successAction.run();
			}

			@Override
			protected void failed() {
				form.setDisable(false);
				Throwable ex = getException();
				// Refused credentials get a fixed message; any other failure shows the exception's
				// own message.
				if (ex instanceof NotAuthorizedException) {
					log.info("Login refused for " + userName);
					errorLabel.setText(Messages.PASSWORD_FORGOTTEN_MESSAGE);
				} else {
					log.error("Login failed", ex);
					errorLabel.setText(Messages.m_("Login failed") + ": " + ex.getMessage());
				}
			}
		};
		Thread thread = new Thread(loginTask, "login");
		// As a daemon, this thread does not keep the JVM running if the app exits during a login.
		thread.setDaemon(true);
		thread.start();
	}
}
