/*
 * Runs the Android print service that sends print jobs to a mobile print server through
 * MobilePrintClient. onConnected reads the base URL and credentials from default shared
 * preferences and creates the client and a handler on the main looper; the other callbacks assume
 * it has run. Queued jobs, server-info updates and print-end callbacks are posted as messages to
 * that handler, where a job's document is copied to a cache file, turned into a UPPrintJob by
 * UPPrintJobBuilder and handed to the client, which reports back through onPrintEnd. Preference
 * changes are pushed into the client and the current discovery session, while authentication and
 * connection callbacks raise or clear notifications.
 */
package net.mirivex.printservice;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class contains PrintService realization
 */

public class UPPrintService
        extends PrintService
        implements SharedPreferences.OnSharedPreferenceChangeListener,
                   IPrintServerChangedListener,
                   MobilePrintApi.IPrintEndListener,
                   MobilePrintApi.IConnectionListener
{
    private static final String LOG_TAG   = "PrintService";
    /**
     * String.hashCode is fixed by the language, so both ids are the same on every run and a later
     * cancel matches the notification raised earlier.
     */
    private static final int CONNECTION_NOTIFICATION_ID  = (LOG_TAG + "conn").hashCode();
    private static final int AUTHENTICATION_NOTIFICATION_ID = (LOG_TAG + "auth").hashCode();

    private static boolean  LOCAL_LOGD;

    private SharedPreferences       mPreferences;
    private Resources               mResources;

    /**
     * Newest discovery session, kept so preference changes and authentication failures can reach
     * it; null until the framework asks for a session.
     */
    private UPPrinterDiscoverySession mSession;
    private MainHandler             mHandler;
    private MobilePrintClient       mMobilePrintClient;
    private NotificationHandler     mNotificationHandler;
    private MintDaemon              mMintDaemon;
    /**
     * Starts false; the first authentication error switches it on and nothing in this class
     * switches it back.
     */
    private boolean                 mAuthEnabled;

    /**
     * Runs on the main looper, so jobs, server-info updates and print ends are processed one at a
     * time on the main thread.
     */
    private final class MainHandler extends Handler {
        public static final int MSG_HANDLE_PRINT_JOB         = 10;
        public static final int MSG_HANDLE_PRINT_SERVER_INFO = 11;
        public static final int MSG_HANDLE_PRINT_END         = 12;
        public MainHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_HANDLE_PRINT_JOB:
                    handlePrintJob((PrintJob)message.obj);
                    break;
                case MSG_HANDLE_PRINT_SERVER_INFO:
                    handlePrintServerInfo((MobilePrintServerInfo)message.obj);
                    break;
                case MSG_HANDLE_PRINT_END:
                    // arg1 carries the client's error code, as packed by onPrintEnd.
                    handlePrintEnd((PrintJob)message.obj, message.arg1);
                    break;
            }
        }
    }

    private void
    initPreferences() {
        PreferenceManager.setDefaultValues(this, R.xml.fragment_settings, false);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void
    onCreate() {
        if(LOCAL_LOGD)
            Log.d(LOG_TAG, "onCreate()");
    }

    @Override
    public void
    onDestroy() {
        if(LOCAL_LOGD)
            Log.d(LOG_TAG, "onDestroy()");
        // Uses fields set in onConnected, so this relies on onConnected having run.
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        mMobilePrintClient.requestStop();

        super.onDestroy();
    }

    @Override
    protected void
    onConnected() {
        if(LOCAL_LOGD)
            Log.d(LOG_TAG, android.os.Process.myTid() + " onConnected()");
        mResources = getResources();
        initPreferences();
        try {
            mNotificationHandler = new NotificationHandler(this);
            String  base_url    = mPreferences.getString(mResources.getString(R.string.prefs_base_url_key), "");
            AuthCredentials     creds       = new AuthCredentials(mPreferences.getString(mResources.getString(R.string.prefs_auth_key), ""));
            mHandler = new MainHandler(getMainLooper());
            if(null != mMintDaemon) mMintDaemon.start();
            mMobilePrintClient = new MobilePrintClient(base_url, creds.getUsername(), creds.getPassword(), this);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "onCreate(): " + ex.getMessage());
        }
    }

    @Override
    protected void
    onDisconnected() {
        if(LOCAL_LOGD)
            Log.d(LOG_TAG, android.os.Process.myTid() + " onDisconnected()");

        if(null != mMintDaemon) mMintDaemon.requestStop();
    }

    @Override
    protected PrinterDiscoverySession
    onCreatePrinterDiscoverySession() {
        if(LOCAL_LOGD)
            Log.d(LOG_TAG, android.os.Process.myTid() + " onCreatePrinterDiscoverySession()");
        mSession = new UPPrinterDiscoverySession(this, mMobilePrintClient);
        AuthCredentials authCreds = new AuthCredentials(mPreferences.getString(mResources.getString(R.string.prefs_auth_key), ""));
        PrintersFilter filter = new PrintersFilter("", authCreds.getUsername(), "", "");
        mSession.setPrintersFilter(filter);

        return mSession;
    }

    @Override
    protected void
    onRequestCancelPrintJob(PrintJob printJob) {
        // The server is asked to cancel before the framework job is marked canceled.
        if(LOCAL_LOGD)
            Log.d(LOG_TAG, "onRequestCancelPrintJob()");
        mMobilePrintClient.cancelPrint(printJob);
        printJob.cancel();
    }

    @Override
    protected void
    onPrintJobQueued(PrintJob printJob) {
        if(LOCAL_LOGD)
            Log.d(LOG_TAG, "onPrintJobQueued()");
        // Posting lets the callback return at once; a zero delay still runs the job on a later
        // pass of the main loop.
        Message msg = mHandler.obtainMessage(MainHandler.MSG_HANDLE_PRINT_JOB, printJob);
        mHandler.sendMessageDelayed(msg, 0);
    }

    protected void
    handlePrintJob(PrintJob printJob) {
        if(LOCAL_LOGD)
            Log.d(LOG_TAG, "handlePrintJob()");
        PrintDocument   document    = printJob.getDocument();
        ParcelFileDescriptor pfd    = document.getData();
        FileInputStream   fis       = new FileInputStream(pfd.getFileDescriptor());

        // Copy the document into a temp file in the cache dir and print from it
        try {
            // The copy goes to a "_up" file in the cache dir in 8 KiB chunks until read returns
            // -1.
            File    tempFile    = File.createTempFile("_up", null, getCacheDir());
            FileOutputStream    fos = new FileOutputStream(tempFile);
            byte                buffer[] = new byte[8*1024];
            int                 read = fis.read(buffer, 0, buffer.length);
            while(read != -1) {
                fos.write(buffer, 0, read);
                read = fis.read(buffer, 0, buffer.length);
            };
            fos.close();
            fis.close();

            // From here the client reads the cached copy, not the system descriptor. The open
            // stream keeps the data once the file's name is gone.
            fis = new FileInputStream(tempFile);
            tempFile.delete();
        }catch (IOException ex) {
            // A copy that failed part way leaves no whole document to print.
            printJob.fail(ex.getMessage());
            Log.e(LOG_TAG, "handlePrintJob(): " +ex.getMessage());
            return;
        }

        PrintInfo   printInfo = new PrintInfo();
        AuthCredentials authCreds = new AuthCredentials(mPreferences.getString(mResources.getString(R.string.prefs_auth_key), ""));
        printInfo.userId        = authCreds.getUsername();
        printInfo.userIdFormat  = "UPN";
        try{
            UPPrintJobBuilder   printJobBuilder = new UPPrintJobBuilder();
            printJobBuilder.setPrintJob(printJob);
            printJobBuilder.setResources(mResources);
            printJobBuilder.setPreferences(mPreferences);
            printInfo.printJob = printJobBuilder.build();

            // If the user did not ask to remember the PIN, the per-printer PIN held in
            // TempSettings is removed once the ticket has been built.
            boolean isPinRemembered = mPreferences.getBoolean(printInfo.printJob.printerId + mResources.getString(R.string.opts_secprn_remember_pin_key), false);
            if(!isPinRemembered)
                TempSettings.getInstance().remove(printInfo.printJob.printerId + mResources.getString(R.string.opts_secprn_pin_key));

            // The framework job is started before the client begins, and the client reports the
            // result to this service through onPrintEnd.
            printJob.start();
            mMobilePrintClient.print(fis, document.getInfo().getName() + ".pdf", printInfo, printJob, this);
        } catch (Exception ex) {
            try {
                // The stream now reads the cached copy; it is closed on any failure before or
                // during the hand-off.
                fis.close();
            } catch (IOException e) {
            }
            printJob.fail(ex.getMessage());
            Log.e(LOG_TAG, "handlePrintJob(): " + ex.getMessage());
        }
    }

    private void
    handlePrintServerInfo(final MobilePrintServerInfo serverInfo) {
        // Because this service listens for preference changes, a new base URL reaches
        // onSharedPreferenceChanged, which updates the client and expires the printer cache. The
        // API URL is written only when the server gave a non-empty one, and apply() writes
        // asynchronously.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(mResources.getString(R.string.prefs_base_url_key), serverInfo.baseUrl);
        if(serverInfo.newApiUrl != null && !serverInfo.newApiUrl.isEmpty())
            editor.putString(mResources.getString(R.string.prefs_mint_api_url_key), serverInfo.newApiUrl);
        editor.apply();

    }

    private void
    handlePrintEnd(PrintJob printJob, int err_code) {
        // Error code 0 means success; any other value fails the job with the code in its message.
        if(err_code == 0) {
            printJob.complete();
        }
        else {
            printJob.fail("Failed to print '" + printJob.getDocument().getInfo().getName() + "'. Error: " + err_code );
        }
    }

    @Override
    public void
    onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(LOCAL_LOGD)
            Log.d(LOG_TAG, "onSharedPreferenceChanged(): key=" + key);
        // Only the base URL, credential and email keys are acted on; other keys are ignored.
        if(key.equals(mResources.getString(R.string.prefs_base_url_key))) {
            mMobilePrintClient.setServerBaseUrl(mPreferences.getString(key, ""));
            if(null != mSession) mSession.expirePrintersCache();
        }
        else if(key.equals(mResources.getString(R.string.prefs_auth_key))) {
            AuthCredentials authCredentials = new AuthCredentials(mPreferences.getString(key, ""));
            mMobilePrintClient.setAuthUser(authCredentials.getUsername());
            mMobilePrintClient.setAuthPassword(authCredentials.getPassword());
            PrintersFilter filter = new PrintersFilter("", authCredentials.getUsername(), "", "");
            // Without a session there is no filter or cache yet; the next session reads the
            // preferences itself.
            if(null != mSession) {
                mSession.setPrintersFilter(filter);
                mSession.expirePrintersCache();
            }

        } else if(key.equals(mResources.getString(R.string.prefs_mint_email_key))) {
            if (null != mMintDaemon)
                mMintDaemon.setEmailAddress(mPreferences.getString(key, ""));
        }
    }

    @Override
    public void
    onPrintServerChanged(MobilePrintServerInfo serverInfo) {
        // Posted so the preference write runs on the main looper, whichever thread the client
        // calls from.
        Message msg = mHandler.obtainMessage(MainHandler.MSG_HANDLE_PRINT_SERVER_INFO, serverInfo);
        mHandler.sendMessage(msg);
    }

    @Override
    public void
    onPrintEnd(PrintJob printJob, int err_code) {
        // The error code travels in arg1; arg2 is unused.
        Message msg = mHandler.obtainMessage(MainHandler.MSG_HANDLE_PRINT_END, err_code, 0, printJob);
        mHandler.sendMessage(msg);
    }

    @Override
    public void
    onAuthenticationError() {
        // The first error only turns authentication on in the client; once it is on, each later
        // error notifies the user and marks the session as failed.
        if(!mAuthEnabled) {
            mAuthEnabled = true;
            mMobilePrintClient.setAuthEnabled(mAuthEnabled);
        } else {
            mNotificationHandler.issueNotification(AUTHENTICATION_NOTIFICATION_ID, "Invalid username or password");
            // The session stops its retries on a failed authentication.
            mSession.setAuthFailed(true);
        }
    }

    @Override
    public void
    onAuthenticationSuccess() {
        mNotificationHandler.cancelNotification(AUTHENTICATION_NOTIFICATION_ID);
    }

    @Override
    public void
    onConnectionError(String exceptionMessage) {
        // The exception text is not shown; the fixed id is shared with onConnectionSuccess, which
        // cancels this notification.
        mNotificationHandler.issueNotification(CONNECTION_NOTIFICATION_ID, "Failed to connect to server");
    }

    @Override
    public void
    onConnectionSuccess() {
        mNotificationHandler.cancelNotification(CONNECTION_NOTIFICATION_ID);
    }
}
