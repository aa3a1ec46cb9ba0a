package net.mirivex.printservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ParceledListSlice;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the print framework: binds UPPrintService as the system does, keeps the printers it
 * reports and the print jobs it is handed, and hands each job's document over.
 */
class PrintFramework {
	static final byte[] DOCUMENT = "%PDF-1.4 test document".getBytes();

	final Context context = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	final Map<PrinterId, PrinterInfo> printers = new LinkedHashMap<>();
	final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();
	final Map<PrintJobId, String> errors = new HashMap<>();
	UPPrintService service;
	IPrintService binder;

	/** Points the settings at the server and signs in. */
	PrintFramework settings(String url, String user, String password) {
		prefs.edit().putString(key(R.string.prefs_base_url_key), url)
				.putString(key(R.string.prefs_auth_key), new AuthCredentials(user, password).getEncrypted())
				.commit();
		return this;
	}

	PrintFramework bind() throws Exception {
		service = Robolectric.setupService(UPPrintService.class);
		binder = IPrintService.Stub.asInterface(service.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
		binder.setClient((IPrintServiceClient) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IPrintServiceClient.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "onPrintersAdded":
						for (PrinterInfo p : (List<PrinterInfo>) ((ParceledListSlice) args[0]).getList()) printers.put(p.getId(), p);
						return null;
					case "onPrintersRemoved":
						for (PrinterId id : (List<PrinterId>) ((ParceledListSlice) args[0]).getList()) printers.remove(id);
						return null;
					case "getPrintJobInfo":
						return jobs.get(args[0]);
					case "setPrintJobState":
						jobs.get(args[0]).setState((Integer) args[1]);
						errors.put((PrintJobId) args[0], (String) args[2]);
						return true;
					case "writePrintJobData":
						try (OutputStream out = new FileOutputStream(((ParcelFileDescriptor) args[0]).getFileDescriptor())) {
							out.write(DOCUMENT);
						}
						return null;
					default:
						return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
					}
				}));
		idle();
		return this;
	}

	/** Creates a discovery session and starts discovery in it. */
	PrintFramework discover() throws Exception {
		binder.createPrinterDiscoverySession();
		binder.startPrinterDiscovery(null);
		idle();
		return this;
	}

	/** Stops discovery and starts it again in the same session. */
	void restartDiscovery() throws Exception {
		binder.stopPrinterDiscovery();
		binder.startPrinterDiscovery(null);
		idle();
	}

	PrinterId printerId(String localId) {
		return new PrinterId(new ComponentName(context, UPPrintService.class), localId);
	}

	PrinterInfo printer(String localId) {
		return printers.get(printerId(localId));
	}

	/** Starts tracking the printer and waits for its capabilities. */
	PrinterInfo track(String localId) throws Exception {
		binder.startPrinterStateTracking(printerId(localId));
		await(() -> printer(localId) != null && printer(localId).getCapabilities() != null);
		return printer(localId);
	}

	/**
	 * A queued job of two copies of all pages, colour, long-edge duplex, 600 dpi, on the printer's
	 * default paper as its capabilities give it, else on A4.
	 */
	PrintJobInfo job(String localId, Bundle advancedOptions) {
		PrinterInfo printer = printer(localId);
		PrintAttributes.MediaSize paper = printer != null && printer.getCapabilities() != null
				? printer.getCapabilities().getDefaults().getMediaSize() : PrintAttributes.MediaSize.ISO_A4;
		PrintJobInfo info = new PrintJobInfo();
		info.setId(new PrintJobId());
		info.setLabel("report");
		info.setPrinterId(printerId(localId));
		info.setState(PrintJobInfo.STATE_QUEUED);
		info.setCopies(2);
		info.setPages(new PageRange[] {PageRange.ALL_PAGES});
		info.setAttributes(new PrintAttributes.Builder()
				.setMediaSize(paper)
				.setResolution(new PrintAttributes.Resolution("600", "600 dpi", 600, 600))
				.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
				.setDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE)
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
		info.setDocumentInfo(new PrintDocumentInfo.Builder("report").build());
		info.setAdvancedOptions(advancedOptions);
		jobs.put(info.getId(), info);
		return info;
	}

	/** Queues the job and waits until it has ended or failed. */
	int print(PrintJobInfo info) throws Exception {
		binder.onPrintJobQueued(info);
		await(() -> info.getState() >= PrintJobInfo.STATE_COMPLETED);
		return info.getState();
	}

	String key(int resId) {
		return context.getString(resId);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that other threads post to it. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}
}
