/*
 * Seeds a local RoastServer stub with one user and drives the login window controller against it
 * twice. A wrong password must put the forgotten-password message into the error label and leave
 * the success action unfired. The right password must fire that action, copy name, password and
 * remember-me into the AppModel, and clear the label. Every controller call and label read goes
 * through FxThread.call, so it runs on the FX thread.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;

import com.pelviria.roastingintelligence.ui.FxThread;

import stubs.server.RoastServer;

class LoginWindowTest {

	@Test
	void wrongPasswordShowsTheErrorAndTheRightOneLogsIn(@TempDir File dataDir) throws Exception {
		// The stub gets this folder below, so the single user the test logs in as is on disk
		// before the server exists.
		Files.writeString(new File(dataDir, "data.json").toPath(), "{\"users\": [{\"name\": \"anna\", \"password\": \"secret\"}]}");
		// Port 0 lets the system pick a free port; getPort returns the chosen one, which goes into
		// the connection URI.
		RoastServer server = new RoastServer(new InetSocketAddress("127.0.0.1", 0), dataDir);
		server.start();
		try {
			FXMLLoader loader = LayoutViews.load("LoginWindow.fxml");
			LoginWindowController login = loader.getController();
			Label error = (Label) loader.getNamespace().get("errorLabel");
			AppModel model = new AppModel(new Version("99.0"));
			CountDownLatch success = new CountDownLatch(1);
			FxThread.call(() -> {
				login.setAppModel(model);
				login.setConnection(new CsarConnectionImpl(new Version("99.0"), URI.create("http://127.0.0.1:" + server.getPort() + "/")));
				login.setSuccessAction(success::countDown);
				login.setUserName("anna");
				login.setPassword("wrong");
				login.handleLogin();
				return null;
			});
			// The login answers asynchronously, so the label is polled every 100 ms, at most 100
			// times (about 10 s), until it has text.
			for (int i = 0; i < 100 && FxThread.call(error::getText) == null; i++) {
				Thread.sleep(100);
			}
			assertEquals(Messages.PASSWORD_FORGOTTEN_MESSAGE, FxThread.call(error::getText));
			// A latch count still at 1 shows the success action did not run on the failed attempt.
			assertEquals(1, success.getCount());

			FxThread.call(() -> {
				login.setPassword("secret");
				login.setRememberMe(true);
				login.handleLogin();
				return null;
			});
			// await returns true only if the success action counted down within 10 s.
			assertTrue(success.await(10, TimeUnit.SECONDS));
			assertEquals("anna", model.getUserName());
			assertEquals("secret", model.getPassword());
			assertTrue(model.getRememberPassword());
			assertNull(FxThread.call(error::getText));
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			server.stop();
		}
	}
}
