/*
 * Calls Ping against a running print server, an empty URL, a port with no listener and a local
 * HTTP server that answers 500. It also checks that MessageNotification.issue posts a notification
 * with the given text and small icon.
 */
package net.mirivex.printservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
	@Test
	public void pingGivesTheServersCode() throws Exception {
		try (PrintServerStub server = new PrintServerStub()) {
			assertEquals(Status.CODE_SUCCESS, new Ping(server.url).get().getCode());
		}
	}

	@Test
	public void pingGivesNullWithoutUrlOnAnErrorReplyAndWhenNoServerAnswers() throws Exception {
		// Ping.get gives null instead of throwing, both for an empty URL and when the connection
		// to port 1 is refused.
		assertNull(new Ping("").get());
		assertNull(new Ping("http://127.0.0.1:1/upm").get());

		// Port 0 lets the system pick a free port. Every request gets status 500 with no body, and
		// Ping has to give null for that too.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			assertNull(new Ping("http://127.0.0.1:" + failing.getAddress().getPort() + "/upm").get());
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void messageNotificationIsPostedWithItsIcon() {
		Context context = RuntimeEnvironment.getApplication();
		MessageNotification.issue(context, R.drawable.ic_notify_white, "Print server", "Server changed");

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only one notification is issued in this test, so the first one posted is the one
		// checked.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Server changed", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_notify_white, notification.getSmallIcon().getResId());
	}
}
