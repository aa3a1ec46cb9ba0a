/*
 * Runs UPPrintService end to end. Each test starts a Python print server with its own data copy
 * and spool, binds the service through PrintFramework, and drives discovery, capability tracking,
 * validation and printing through the binder. Results are read from the printers and jobs the
 * framework keeps, the tickets and files the server spools, shared preferences, posted
 * notifications, and, by reflection, the service's client and session. Tests that need an exact
 * server reply, such as a held upload, use a local HttpServer instead; await and idle pump the
 * main looper so that work posted from other threads arrives.
 */
package net.mirivex.printservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrintServiceInfo;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static net.mirivex.printservice.PrintFramework.await;
import static net.mirivex.printservice.PrintFramework.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UPPrintServiceTest {
	/**
	 * Local ids of the two printers in the server's data file. The tests show LOBBY with profiles
	 * and duplex, and SECURE with forced secure print and no duplex.
	 */
	private static final String LOBBY = "lobby-color";
	private static final String SECURE = "hr-secure";

	private PrintServerStub server;
	private final PrintFramework framework = new PrintFramework();

	@Before
	public void startServer() throws Exception {
		// A fresh server with a fresh copy of its data for each test, so edits such as
		// removePrinter do not carry into the next test.
		server = new PrintServerStub();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/**
	 * Signs in as alice, binds, starts discovery and waits until both printers are reported.
	 */
	private PrintFramework discoverAsAlice() throws Exception {
		framework.settings(server.url, "alice@example.com", "alice-secret").bind().discover();
		await(() -> framework.printers.size() == 2);
		return framework;
	}

	/**
	 * Finds a posted notification by its text, or gives null; the tests use this both to see a
	 * notice and to see that it was cleared.
	 */
	private Notification notification(String text) {
		NotificationManager manager = (NotificationManager) framework.context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
		}
		return null;
	}

	/**
	 * Asserts that the server spooled exactly one ticket and parses it; calling it again reads the
	 * same file.
	 */
	private JSONObject ticket() throws Exception {
		assertEquals(1, server.tickets().length);
		return new JSONObject(new String(Files.readAllBytes(server.tickets()[0].toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void theFrameworkFindsTheServiceAndConnectingStartsTheClientWithTheStoredSettings() throws Exception {
		// The manifest must declare exactly one print service, guarded by BIND_PRINT_SERVICE,
		// whose metadata names the settings, add-printers and advanced-options activities.
		List<ResolveInfo> found = framework.context.getPackageManager().queryIntentServices(
				new Intent(PrintService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(android.Manifest.permission.BIND_PRINT_SERVICE, found.get(0).serviceInfo.permission);
		PrintServiceInfo info = PrintServiceInfo.create(framework.context, found.get(0));
		assertEquals(SettingsActivity.class.getName(), info.getSettingsActivityName());
		assertEquals(AddPrintersActivity.class.getName(), info.getAddPrintersActivityName());
		assertEquals(AdvancedPrintOptionsActivity.class.getName(), info.getAdvancedOptionsActivityName());

		framework.settings(server.url, "alice@example.com", "alice-secret").bind();

		// The client is a private field, so its state is read by reflection: it must be running
		// and hold the stored URL and user.
		MobilePrintClient client = ReflectionHelpers.getField(framework.service, "mMobilePrintClient");
		assertTrue(client.isAlive());
		assertEquals(server.url, ReflectionHelpers.getField(client, "mServerBaseUrl"));
		assertEquals("alice@example.com", ReflectionHelpers.getField(client, "mAuthUser"));

		// A change made before any discovery session still reaches the client.
		framework.settings(server.url + "2", "bob@example.com", "bob-secret");
		assertEquals(server.url + "2", ReflectionHelpers.getField(client, "mServerBaseUrl"));
		assertEquals("bob@example.com", ReflectionHelpers.getField(client, "mAuthUser"));
	}

	@Test
	public void discoveryShowsTheUsersPrintersAndDropsVanishedOnes() throws Exception {
		discoverAsAlice();
		assertEquals("Lobby Color", framework.printer(LOBBY).getName());
		assertEquals("HR Secure", framework.printer(SECURE).getName());
		// Keys the reader does not know are skipped, at the top and in each printer.
		GetPrintersResponse reply = new GetPrintersResponse(new ByteArrayInputStream(
				"{\"server\":{\"v\":[2]},\"printerInfos\":[{\"model\":\"X\",\"id\":\"a\",\"name\":\"A\"}],\"code\":3}".getBytes()));
		assertEquals(3, reply.getCode());
		assertEquals("A", reply.getPrinterInfos().get(0).getName());

		// A new server URL expires the list; the next discovery drops the printer the server lost.
		server.removePrinter(SECURE);
		// Writing the host as localhost gives a different URL string for the same server, which is
		// enough to expire the cached list.
		framework.prefs.edit().putString(framework.key(R.string.prefs_base_url_key), server.url.replace("127.0.0.1", "localhost")).commit();
		// The restart reuses the session. The server now lists only LOBBY, so SECURE has to be
		// removed.
		framework.restartDiscovery();
		await(() -> framework.printers.size() == 1);
		assertNotNull(framework.printer(LOBBY));
	}

	@Test
	public void aListYoungerThanThreeMinutesIsReused() throws Exception {
		discoverAsAlice();
		server.removePrinter(SECURE);

		// The restart follows the first list at once, so the cached list is reported again and
		// SECURE stays even though the server lost it; the sleep gives any fetch time to answer.
		framework.restartDiscovery();
		Thread.sleep(300);
		idle();
		assertEquals(2, framework.printers.size());
	}

	@Test
	public void aFailedFetchIsRetriedEveryFourSecondsAndSuccessClearsTheConnectionNotice() throws Exception {
		// Port 1 refuses connections, so the first fetch fails, a connection notice is posted and
		// a retry is scheduled on the main looper.
		framework.settings("http://127.0.0.1:1/upm", "alice@example.com", "alice-secret").bind().discover();
		await(() -> notification("Failed to connect to server") != null
				&& !shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

		// Changing the URL alone brings no printers; they appear only once the looper is advanced
		// four seconds to the scheduled retry.
		framework.prefs.edit().putString(framework.key(R.string.prefs_base_url_key), server.url).commit();
		idle();
		assertTrue(framework.printers.isEmpty());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		await(() -> framework.printers.size() == 2);
		// The successful fetch cancels the connection notice.
		assertNull(notification("Failed to connect to server"));
	}

	@Test
	public void trackingAPrinterGivesItsCapabilitiesAndStoresThem() throws Exception {
		discoverAsAlice();
		// track returns only once the reported printer carries capabilities.
		PrinterCapabilitiesInfo caps = framework.track(LOBBY).getCapabilities();

		// Media sizes follow the server's papers in order; paper id 9 is the default, reported
		// 8268 mils wide.
		assertEquals(Arrays.asList("A4", "Letter"), Arrays.asList(caps.getMediaSizes().get(0).getLabel(framework.context.getPackageManager()),
				caps.getMediaSizes().get(1).getLabel(framework.context.getPackageManager())));
		assertEquals("9", caps.getDefaults().getMediaSize().getId());
		assertEquals(8268, caps.getDefaults().getMediaSize().getWidthMils());
		assertEquals(2, caps.getResolutions().size());
		assertEquals("600", caps.getDefaults().getResolution().getId());
		assertEquals(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
		assertEquals(PrintAttributes.COLOR_MODE_COLOR, caps.getDefaults().getColorMode());
		assertEquals(PrintAttributes.DUPLEX_MODE_LONG_EDGE, caps.getDefaults().getDuplexMode());
		assertEquals(PrintAttributes.DUPLEX_MODE_NONE | PrintAttributes.DUPLEX_MODE_LONG_EDGE | PrintAttributes.DUPLEX_MODE_SHORT_EDGE,
				caps.getDuplexModes());
		// The raw caps JSON is also stored under the printer id plus the caps key, where
		// PrinterVendorCaps and the options screen find it.
		String stored = framework.prefs.getString(LOBBY + framework.key(R.string.opts_printer_caps_key), "");
		assertEquals("profile-photo", new JSONObject(stored).getJSONArray("profiles").getJSONObject(1).getString("id"));

		// Keys the reader does not know are skipped at every level of the reply.
		GetPrinterCapsResponse reply = new GetPrinterCapsResponse(new ByteArrayInputStream(("{\"server\":{},\"caps\":{\"staple\":[1],"
				+ "\"defaults\":{\"staple\":1,\"copies\":3},\"papers\":[{\"tray\":1,\"size\":{\"unit\":\"mm\",\"width\":2100},\"id\":\"9\"}],"
				+ "\"profiles\":[{\"icon\":null,\"id\":\"p\"}],\"resolutions\":[{\"x\":1,\"id\":\"600\"}],\"copies\":5},\"code\":3}").getBytes()));
		PrinterCaps parsed = reply.getPrinterCaps();
		assertEquals(3, reply.getCode());
		assertEquals(5, parsed.copies);
		assertEquals(3, parsed.defaults.copies);
		assertEquals(2100, parsed.papers.get(0).size.width);
		assertEquals("9", parsed.papers.get(0).id);
		assertEquals("p", parsed.profiles.get(0).id);
		assertEquals("600", parsed.resolutions.get(0).id);
	}

	@Test
	public void capsRefusedByTheServerOrWithoutADefaultPaperLeaveThePrinterWithoutCaps() throws Exception {
		discoverAsAlice();
		// The server now refuses LOBBY's caps, and SECURE's only paper has lost its default flag;
		// both printers must end without caps and with nothing stored.
		server.removePrinter(LOBBY);
		server.putCaps(SECURE, "papers", new JSONArray("[{\"id\":\"9\",\"name\":\"A4\",\"isDefault\":false,\"size\":{\"width\":2100,\"height\":2970}}]"));

		for (String id : new String[] {LOBBY, SECURE}) {
			framework.binder.startPrinterStateTracking(framework.printerId(id));
			// Lets the request reach the server and its answer reach the session.
			idle();
			Thread.sleep(300);
			idle();
			// There is no state change to wait for when caps are rejected, which is why a fixed
			// sleep is used instead of await.
			assertNull(framework.printer(id).getCapabilities());
			assertFalse(framework.prefs.contains(id + framework.key(R.string.opts_printer_caps_key)));
		}
	}

	@Test
	public void aPrinterWithoutDuplexOffersOnlySimplex() throws Exception {
		discoverAsAlice();
		PrinterCapabilitiesInfo caps = framework.track(SECURE).getCapabilities();

		// SECURE's caps offer no duplex, so only DUPLEX_MODE_NONE is allowed, and its default
		// colour mode is monochrome.
		assertEquals(PrintAttributes.DUPLEX_MODE_NONE, caps.getDuplexModes());
		assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caps.getDefaults().getColorMode());
	}

	@Test
	public void storedVendorCapsGiveProfilesAndSecurePrint() throws Exception {
		discoverAsAlice();
		framework.track(LOBBY);
		framework.track(SECURE);

		// Reads the caps that tracking stored in preferences; update is called before any getter
		// is read.
		PrinterVendorCaps lobby = new PrinterVendorCaps(LOBBY, framework.context.getResources(), framework.prefs);
		lobby.update();
		assertEquals("Photo", lobby.getProfiles()[1].getName());
		assertEquals("profile-photo", lobby.getProfiles()[1].getId());
		assertTrue(lobby.getProfiles()[0].isDefault());
		assertFalse(lobby.getSecurePrint().isEnabled());

		PrinterVendorCaps secure = new PrinterVendorCaps(SECURE, framework.context.getResources(), framework.prefs);
		secure.update();
		// With no profiles in its caps, getProfiles gives null rather than an empty array; secure
		// print is forced with a PIN of 4 to 6.
		assertNull(secure.getProfiles());
		assertTrue(secure.getSecurePrint().isForced());
		assertEquals(4, secure.getSecurePrint().getPinMin());
		assertEquals(6, secure.getSecurePrint().getPinMax());
	}

	@Test
	public void validationReportsOnlyPrintersOfTheLastList() throws Exception {
		discoverAsAlice();
		// The session is taken by reflection and its printers are removed, so only validation can
		// report them again.
		UPPrinterDiscoverySession session = ReflectionHelpers.getField(framework.service, "mSession");
		List<PrinterId> known = Arrays.asList(framework.printerId(LOBBY), framework.printerId(SECURE));
		session.removePrinters(known);
		assertTrue(framework.printers.isEmpty());

		// LOBBY is in the last fetched list and is reported again; the unknown id is not.
		framework.binder.validatePrinters(Arrays.asList(framework.printerId(LOBBY), framework.printerId("unknown")));
		idle();
		assertEquals(1, framework.printers.size());
		assertNotNull(framework.printer(LOBBY));
	}

	@Test
	public void aQueuedJobIsUploadedSentAndCompleted() throws Exception {
		discoverAsAlice();
		framework.track(LOBBY);
		Bundle options = new Bundle();
		options.putString(framework.key(R.string.opts_profile_key), "profile-photo");
		PrintJobInfo job = framework.job(LOBBY, options);
		// Pages 1 to 3 and 5, counted from 0, should reach the ticket as intervals 2 to 4 and 6 to
		// 6.
		job.setPages(new PageRange[] {new PageRange(1, 3), new PageRange(5, 5)});

		assertEquals(PrintJobInfo.STATE_COMPLETED, framework.print(job));
		JSONObject sent = ticket();
		// The ticket names the user as a UPN and carries the job's colour, duplex, copies and
		// resolution.
		assertEquals("alice@example.com", sent.getString("userId"));
		assertEquals("UPN", sent.getString("userIdFormat"));
		JSONObject printJob = sent.getJSONObject("printJob");
		assertEquals(LOBBY, printJob.getString("printerId"));
		assertEquals("report", printJob.getString("title"));
		JSONObject print = printJob.getJSONObject("ticket").getJSONObject("print");
		assertEquals("STANDARD_COLOR", print.getJSONObject("color").getString("type"));
		assertEquals("LONG_EDGE", print.getJSONObject("duplex").getString("type"));
		assertEquals("PORTRAIT", print.getJSONObject("page_orientation").getString("type"));
		assertEquals(2, print.getJSONObject("copies").getInt("copies"));
		assertEquals("600", print.getJSONObject("dpi").getString("vendor_id"));
		// The framework counts pages from 0, the ticket from 1.
		assertEquals("{\"interval\":[{\"start\":2,\"end\":4},{\"start\":6,\"end\":6}]}",
				print.getJSONObject("page_range").toString());
		JSONObject media = print.getJSONObject("media_size");
		assertEquals(2100, media.getInt("width_microns"));
		assertEquals(2970, media.getInt("height_microns"));
		assertEquals("9", media.getString("vendor_id"));
		// Force paper size is sent as 1 although the job never set it, followed by the chosen
		// profile, in that order.
		assertEquals("[{\"id\":\"force_paper_size\",\"value\":\"1\"},{\"id\":\"print_profile\",\"value\":\"profile-photo\"}]",
				print.getJSONArray("vendor_ticket_item").toString());
		// The upload is found in the spool under the name the ticket gives and must match the
		// bytes the framework wrote.
		File uploaded = new File(server.spool, sent.getString("fileName"));
		assertTrue(Arrays.equals(PrintFramework.DOCUMENT, Files.readAllBytes(uploaded.toPath())));
	}

	@Test
	public void aSecurePrinterGetsTheSignedPinAndRefusesAJobWithoutOne() throws Exception {
		discoverAsAlice();
		framework.track(SECURE);

		PrintJobInfo unsigned = framework.job(SECURE, new Bundle());
		// With no PIN in the options, the job fails with the err_no_secprn_password text as its
		// error.
		assertEquals(PrintJobInfo.STATE_FAILED, framework.print(unsigned));
		assertEquals(framework.key(R.string.err_no_secprn_password), framework.errors.get(unsigned.getId()));

		Bundle options = new Bundle();
		options.putString(framework.key(R.string.opts_secprn_pin_key), "1234");
		assertEquals(PrintJobInfo.STATE_COMPLETED, framework.print(framework.job(SECURE, options)));
		// CRC32 of "1234" is 0x9BE3E0A3; its bytes reversed, 0xA3E0E39B, in decimal.
		assertTrue(ticket().toString().contains("{\"id\":\"secure_print_pin\",\"value\":\"2749424539\"}"));
		// A job on ALL_PAGES leaves page_range out of the ticket.
		assertFalse(ticket().toString().contains("page_range"));
	}

	@Test
	public void aJobWithoutStoredCapsFailsBeforeItStarts() throws Exception {
		discoverAsAlice();
		PrintJobInfo job = framework.job(LOBBY, new Bundle());

		// Discovery alone stores no caps, so a job on a printer that was never tracked fails with
		// this message.
		assertEquals(PrintJobInfo.STATE_FAILED, framework.print(job));
		assertEquals("Printer's caps not found in preferences", framework.errors.get(job.getId()));
	}

	@Test
	public void aRefusedTicketFailsTheJobWithTheServersCode() throws Exception {
		discoverAsAlice();
		framework.track(LOBBY);
		// Caps are stored by tracking, then the server loses the printer, so the ticket is refused
		// and the server's code 3 shows in the error.
		server.removePrinter(LOBBY);
		PrintJobInfo job = framework.job(LOBBY, new Bundle());

		assertEquals(PrintJobInfo.STATE_FAILED, framework.print(job));
		assertEquals("Failed to print 'report'. Error: 3", framework.errors.get(job.getId()));
	}

	@Test
	public void cancellingAJobStopsItsUpload() throws Exception {
		// The latches order the threads: uploading fires once the server has the file, release
		// lets the upload answer, and ticketSent would fire if a ticket still followed.
		CountDownLatch uploading = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch ticketSent = new CountDownLatch(1);
		HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		held.createContext("/upm/api/print/uploadfile", exchange -> {
			exchange.getRequestBody().readAllBytes();
			uploading.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] reply = "{\"code\":0,\"fileName\":\"held.pdf\"}".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		held.createContext("/upm/api/print/setprintinfo", exchange -> {
			ticketSent.countDown();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		held.start();
		try {
			framework.settings("http://127.0.0.1:" + held.getAddress().getPort() + "/upm", "alice@example.com", "alice-secret").bind();
			// An empty caps object is stored so the job passes the stored-caps check without
			// tracking the printer.
			framework.prefs.edit().putString(LOBBY + framework.key(R.string.opts_printer_caps_key), "{}").commit();
			PrintJobInfo job = framework.job(LOBBY, new Bundle());
			framework.binder.onPrintJobQueued(job);
			idle();
			assertTrue(uploading.await(10, TimeUnit.SECONDS));

			// The job is cancelled while the upload is held. After the upload is released, no
			// ticket may arrive within a second, and the job must end cancelled.
			framework.binder.requestCancelPrintJob(job);
			idle();
			release.countDown();
			assertFalse(ticketSent.await(1, TimeUnit.SECONDS));
			idle();
			assertEquals(PrintJobInfo.STATE_CANCELED, job.getState());
		} finally {
			held.stop(0);
		}
	}

	@Test
	public void aWrongPasswordNotifiesOnceAndStopsTheRetries() throws Exception {
		// A wrong password posts its notice, and unlike a connection failure it leaves no retry on
		// the main looper.
		framework.settings(server.url, "alice@example.com", "wrong").bind().discover();
		await(() -> notification("Invalid username or password") != null);
		// Lets the failed fetch reach the session.
		Thread.sleep(300);
		idle();
		// Zero means nothing is scheduled on the main looper, so no retry is waiting.
		assertEquals(Duration.ZERO, shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime());

		// The right password reaches the client; the next list clears the notice.
		framework.settings(server.url, "alice@example.com", "alice-secret").restartDiscovery();
		await(() -> framework.printers.size() == 2);
		assertNull(notification("Invalid username or password"));
	}

	@Test
	public void aNewSignInReachesTheClientAndTheFilter() throws Exception {
		discoverAsAlice();

		framework.settings(server.url, "bob@example.com", "bob-secret").restartDiscovery();
		// bob sees only LOBBY, so the new sign-in has to reach the client and also change which
		// printers are kept.
		await(() -> framework.printers.size() == 1);
		assertNotNull(framework.printer(LOBBY));
	}

	@Test
	public void aChangedPrintServerIsStored() throws Exception {
		discoverAsAlice();

		// The service stores both URLs in preferences and hands the new base URL to its client.
		framework.service.onPrintServerChanged(new MobilePrintServerInfo("http://other.example/upm", "http://other.example/api"));
		idle();
		assertEquals("http://other.example/upm", framework.prefs.getString(framework.key(R.string.prefs_base_url_key), ""));
		assertEquals("http://other.example/api", framework.prefs.getString(framework.key(R.string.prefs_mint_api_url_key), ""));
		MobilePrintClient client = ReflectionHelpers.getField(framework.service, "mMobilePrintClient");
		assertEquals("http://other.example/upm", ReflectionHelpers.getField(client, "mServerBaseUrl"));
	}
}
