/*
 * Runs a single background worker thread that takes request commands from a bounded queue and
 * executes them one at a time against the print server. Callers queue printer-list,
 * printer-capability and print requests and get results through listener callbacks. Each command
 * builds a fresh request object from the current base URL and credentials, so setter changes apply
 * to commands executed afterwards. A print command starts its own thread, so uploads run alongside
 * the worker loop and alongside each other. Running print commands sit in a shared vector so they
 * can be cancelled by job or stopped together when the worker ends.
 */
package net.mirivex.printservice;

import android.printservice.PrintJob;

import java.io.FileInputStream;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

public class MobilePrintClient extends Thread {
	private static final String LOG_TAG = "MobilePrintClient";
	private static boolean LOCAL_LOGD;

	private final static int COMMAND_QUEUE_CAPACITY = 32;

	private volatile String      mServerBaseUrl;
	public void        setServerBaseUrl(String baseUrl) { mServerBaseUrl = baseUrl; }

	private boolean mAuthEnabled = false;

	private volatile String mAuthUser;
	public void        setAuthUser(String user) { mAuthUser = user; }

	private volatile String mAuthPassword;
	public void        setAuthPassword(String password) { mAuthPassword = password; }

	private MobilePrintApi.IConnectionListener mServerErrorListener;

	private interface ICommand {
		void execute();
	}

	/**
	 * Holds at most 32 pending commands; when it is full, put() blocks the calling thread until
	 * the worker takes one.
	 */
	private ArrayBlockingQueue<ICommand> mCommands 	      = new ArrayBlockingQueue<>(COMMAND_QUEUE_CAPACITY);
	/**
	 * Holds only print commands whose thread has started and not yet finished, because each print
	 * thread adds itself on entry and removes itself in its finally block.
	 */
	private Vector <PrintCommand>     mPrintCommands       = new Vector<>(COMMAND_QUEUE_CAPACITY);

	/**
	 * The worker thread starts before the constructor returns, so commands may be queued right
	 * away.
	 */
	public MobilePrintClient(String baseUrl, String user, String password, MobilePrintApi.IConnectionListener errorConnectionListener) {
		setServerBaseUrl(baseUrl);
		mAuthUser           = user;
		mAuthPassword       = password;
		mServerErrorListener = errorConnectionListener;
		// As a daemon, the worker thread does not keep the process alive while it waits on an
		// empty queue.
		setDaemon(true);
		start();
	}


	public void setAuthEnabled(boolean value) {
		mAuthEnabled = value;
	}

	/**
	 * The interrupt makes the blocked take() throw, which ends the loop in run() and then stops
	 * every running print.
	 */
	public void requestStop() {
		interrupt();
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				ICommand command = mCommands.take();
				command.execute();
			}
		} catch (InterruptedException e) { }

		// Iterates over a copy because print threads remove themselves from the vector
		// concurrently, which would disturb a direct iteration.
		for (PrintCommand command : (Vector<PrintCommand>) mPrintCommands.clone()) {
			command.requestStop();
		}
	}

	/**
	 * Возвращает список доступных принтеров.
	 *
	 * @param filter Фильтр для выборки принтеров.
	 */
	public void getPrinters(PrintersFilter filter, MobilePrintApi.IAddPrintersListener listener) {
		// With an empty base URL nothing is queued and the listener is never called.
		if (!mServerBaseUrl.isEmpty()) {
			try {
				mCommands.put(new GetPrintersCommand(filter, listener));
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Возвращает возможности принтера.
	 */
	public void getPrinterCaps(String printerId, MobilePrintApi.IAddPrinterCapsListener listener) {
		if (!mServerBaseUrl.isEmpty()) {
			try {
				mCommands.put(new GetPrinterCapsCommand(printerId, listener));
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Unlike the query methods, this queues the print without checking the base URL.
	 */
	public void print(FileInputStream fis, String fileName, PrintInfo printInfo, PrintJob printJob, MobilePrintApi.IPrintEndListener printEndListener) {
		try {
			// If the caller is interrupted while waiting for queue space, the command is dropped
			// without any callback.
			mCommands.put(new PrintCommand(fis, fileName, printInfo, printJob, printEndListener));
		} catch (InterruptedException e) { }
	}

	/**
	 * Matches on the print job id, so every running command for that job is told to stop; a job
	 * not yet started or already finished is not found.
	 */
	public void cancelPrint(PrintJob printJob) {
		for (PrintCommand command : (Vector<PrintCommand>) mPrintCommands.clone()) {
			if (command.mPrintJob.getId().equals(printJob.getId())) {
				command.requestStop();
			}
		}
	}

	private class GetPrintersCommand implements ICommand {
		private PrintersFilter                        mFilter;
		private MobilePrintApi.IAddPrintersListener   mListener;

		public GetPrintersCommand(PrintersFilter filter, MobilePrintApi.IAddPrintersListener listener) {
			mFilter   = filter;
			mListener = listener;
		}

		@Override
		public void execute() {
			// Reads the base URL, auth flag and credentials when the command executes, not when it
			// was queued.
			GetPrinters getPrinters = new GetPrinters(mServerBaseUrl, mAuthEnabled, mAuthUser, mAuthPassword);
			getPrinters.setConnectionListener(mServerErrorListener);
			List<UPPrinterInfo> list = getPrinters.get(mFilter);
			mListener.onAddPrinters(list);
		}
	}

	private class GetPrinterCapsCommand implements ICommand {
		String                                     mPrinterId;
		MobilePrintApi.IAddPrinterCapsListener mListener;

		public GetPrinterCapsCommand(String printerId, MobilePrintApi.IAddPrinterCapsListener listener) {
			mPrinterId = printerId;
			mListener  = listener;
		}

		@Override
		public void execute() {
			GetPrinterCaps getPrinterCaps = new GetPrinterCaps(mServerBaseUrl, mAuthEnabled, mAuthUser, mAuthPassword);
			getPrinterCaps.setConnectionListener(mServerErrorListener);
			PrinterCaps printerCaps = getPrinterCaps.get(mPrinterId);
			// A null result skips the callback, so the listener hears nothing on failure.
			if (printerCaps != null) {
				mListener.onAddPrinterCaps(mPrinterId, printerCaps);
			}
		}
	}

	private class PrintCommand implements ICommand {
		private FileInputStream  mFis;
		private String           mFileName;
		private PrintInfo        mPrintInfo;
		private PrintJob         mPrintJob;
		private SetPrintInfo     mSetPrintInfo;

		private MobilePrintApi.IPrintEndListener mListener;
		private UploadFile						 mUploadFile;

		private PrintThread mThread;

		public PrintCommand(FileInputStream fis, String fileName, PrintInfo printInfo, PrintJob printJob, MobilePrintApi.IPrintEndListener listener) {
			mFis       = fis;
			mFileName  = fileName;
			mPrintInfo = printInfo;
			mPrintJob  = printJob;
			mListener  = listener;

			// The thread object is created here but started only by execute(), on the worker
			// thread.
			mThread    = new PrintThread();
		}

		public void requestStop() {
			mThread.interrupt();
		}

		@Override
		public void execute() {
			// Starting a separate thread returns control to the worker loop at once, so a long
			// upload does not hold up later queued commands.
			mThread.setDaemon(true);
			mThread.start();
		}

		private class PrintThread extends Thread {
			@Override
			public void run() {
				try {
					// A stop requested before the thread runs skips the upload, the registration
					// and the callback; the finally block still runs.
					if (!isInterrupted()) {
						// Registering here lets cancelPrint and the worker's shutdown reach this
						// running print.
						mPrintCommands.add(PrintCommand.this);

						// -1 is reported when the upload did not return a file name
						int resultPrint = -1;
						mUploadFile = new UploadFile(mServerBaseUrl, mAuthEnabled, mAuthUser, mAuthPassword);
						// The upload yields the server-side file name, or null when it failed.
						String uploadedFileName = mUploadFile.upload(mFis, mFileName);
						mUploadFile = null;

						// An interrupt during the upload suppresses both the print request and the
						// end callback.
						if (!isInterrupted()) {
							if (uploadedFileName != null) {
								// The server-side name replaces the local one in the shared
								// PrintInfo before it is sent.
								mPrintInfo.fileName = uploadedFileName;
								mSetPrintInfo = new SetPrintInfo(mServerBaseUrl, mAuthEnabled, mAuthUser, mAuthPassword);
								resultPrint = mSetPrintInfo.set(mPrintInfo);
								mSetPrintInfo = null;
							}

							if (!isInterrupted()) {
								// The listener receives the print result, or -1 when the upload
								// gave no file name.
								mListener.onPrintEnd(mPrintJob, resultPrint);
							}
						}
					}
				} finally {
					mUploadFile       = null;
					mSetPrintInfo     = null;

					// Removal happens in finally so the vector never keeps a finished command,
					// even when a step throws.
					mPrintCommands.remove(PrintCommand.this);
				}
			}
		}
	}
}
