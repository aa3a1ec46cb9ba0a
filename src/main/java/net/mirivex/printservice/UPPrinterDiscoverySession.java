/*
 * Runs printer discovery for the print service against a MobilePrint client and keeps what it
 * finds in a timed cache. Starting discovery, starting state tracking and the client's listener
 * callbacks each post a message to a SessionHandler on the service's main looper, which runs the
 * fetches and applies the replies to the cache and the session. The printer list is fetched when
 * the cache is empty or older than three minutes, and each reply replaces the cache and removes
 * printers that vanished. Starting state tracking fetches a printer's capabilities when they are
 * missing or stale, turns them into PrinterCapabilitiesInfo, re-adds the printer and saves the raw
 * capabilities as JSON in the default shared preferences.
 */
package net.mirivex.printservice;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintAttributes.Margins;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintAttributes.Resolution;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Printer discovery session for the MobilePrint service
 */
public class UPPrinterDiscoverySession extends PrinterDiscoverySession
  implements MobilePrintApi.IAddPrintersListener, MobilePrintApi.IAddPrinterCapsListener {

  private static final String LOG_TAG = "UPPrinterDiscoverySessn";

  /**
   * Gates every debug log call in this class; errors and info messages are logged regardless.
   */
  private static boolean LOCAL_LOGD;

  /**
   * Delay in milliseconds before the printer list is requested again after a reply that delivered
   * no list at all.
   */
  private static final int GET_PRINTERS_INTERVAL = 4000; // 4 sec

  /**
   * Age in milliseconds after which onStartPrinterDiscovery refetches the whole printer list
   * instead of keeping the cached one.
   */
  private static final long CACHE_PRINTERS_EXPIRY = 180000; // 3 minutes

  /**
   * Age in milliseconds of one cached printer entry after which onStartPrinterStateTracking
   * refetches its capabilities.
   */
  private static final long CACHE_PRINTER_CAPS_EXPIRY = 180000; // 3 minutes

  private final PrintService mPrintService;
  private final MobilePrintClient mMobilePrintClient;

  /**
   * Volatile because setPrintersFilter may be called from any thread, while handleGetPrinters
   * reads the filter on the handler thread.
   */
  private volatile PrintersFilter mPrintersFilter;

  private final Handler mSessionHandler;

  /**
   * Maps each printer's local id (the id string the client uses) to its cached PrinterInfo; the
   * map's own timestamp drives the list expiry.
   */
  private PrintersCache mPrintersCache = new PrintersCache();

  private SharedPreferences mPreferences;
  private Resources mResources;

  /**
   * Cleared before each list request; when it is true as a null list is handled, the retry loop
   * stops instead of polling a server that rejected the credentials.
   */
  private boolean mAuthFailed;

  public UPPrinterDiscoverySession(PrintService printService, MobilePrintClient printClient) {
    super();

    mPrintService = printService;
    mMobilePrintClient = printClient;
    // Bound to the main looper so queued work runs in posting order on one thread, and no locking
    // is needed for the cache.
    mSessionHandler = new SessionHandler(printService.getMainLooper());

    mPreferences = PreferenceManager.getDefaultSharedPreferences(printService);
    mResources = printService.getResources();
  }

  public void setPrintersFilter(PrintersFilter printersFilter) {
    mPrintersFilter = printersFilter;
  }

  public void setAuthFailed(boolean authFailed) {
    mAuthFailed = authFailed;
  }

  public void expirePrintersCache() {
    mPrintersCache.expire();
  }

  /**
   * Requests the working thread to start printer discovery, unless valid cached printers exist
   */
  @Override
  public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
    if (LOCAL_LOGD) {
      Log.d(LOG_TAG,
        Process.myTid() + " onStartPrinterDiscovery(): " + "priority list size=" + priorityList.size()
          + "existing printers=" + getPrinters().size());
    }
    // A fresh, non-empty cache skips the request; printers already added to the session are left
    // as they are.
    if (mPrintersCache.isEmpty() || mPrintersCache.isExpired()) {
      Message message = mSessionHandler.obtainMessage(SessionHandler.MSG_GET_PRINTERS, UPPrinterDiscoverySession.this);
      mSessionHandler.sendMessageDelayed(message, 0);
    } else {
      if (LOCAL_LOGD) {
        Log.d(LOG_TAG, "onStartPrinterDiscovery(): using already discovered printers");
      }
    }
  }

  @Override
  public void onStopPrinterDiscovery() {
    if (LOCAL_LOGD) {
      Log.d(LOG_TAG, "onStopPrinterDiscovery()");
    }
  }

  @Override
  public void onValidatePrinters(List<PrinterId> printerIds) {
    if (LOCAL_LOGD) {
      Log.d(LOG_TAG, "onValidatePrinters()");
    }
    List<PrinterInfo> printers = new ArrayList<>();
    // Only ids present in the cache are re-added, and cache expiry is not checked here; unknown
    // ids are dropped without being reported.
    if (printerIds != null && !printerIds.isEmpty() && !mPrintersCache.isEmpty()) {
      for (PrinterId printerId : printerIds) {
        if (mPrintersCache.hasPrinter(printerId.getLocalId())) {
          printers.add(mPrintersCache.getPrinter(printerId.getLocalId()));
        }
      }
    }
    if (LOCAL_LOGD) {
      Log.d(LOG_TAG,
        "onValidatePrinters(): validated " + printers.size() + " printers out of " + printerIds.size());
    }
    addPrinters(printers);
  }

  /**
   * This callback is the first step for preparing print request. It is invoked when a given printer is used as a
   * print destination by the user, and if the client is interested in how the destination can be configured to use
   * its advanced functionality (destination does not need to be shown in the discovered printers list before this
   * method is called). The method allows a discovery session to add more printers or add capabilities information to
   * printers identified by the specified printer id.
   */
  @Override
  public void onStartPrinterStateTracking(PrinterId printerId) {
    if (LOCAL_LOGD) {
      Log.d(LOG_TAG,
        "onStartPrinterStateTracking(): " + "printerId=" + printerId.toString() + ", " + "local="
          + printerId.getLocalId());
    }
    // The hasPrinter test comes first so the two later getCachedPrinter calls never return null; a
    // fetch happens for an unknown printer, an entry older than three minutes, or an entry still
    // without capabilities.
    if (!mPrintersCache.hasPrinter(printerId.getLocalId())
      || mPrintersCache.getCachedPrinter(printerId.getLocalId()).isExpired()
      || mPrintersCache.getCachedPrinter(printerId.getLocalId()).get().getCapabilities() == null) {
      Message message = mSessionHandler.obtainMessage(SessionHandler.MSG_GET_PRINTER_CAPS, printerId);
      mSessionHandler.sendMessageDelayed(message, 0);
    } else if (LOCAL_LOGD) {
      Log.d(LOG_TAG,
        "onStartPrinterStateTracking(): printerId=" + printerId.getLocalId() + "; using cached capabilities");
    }
  }

  /**
   * Requests the session to stop tracking printer state for a printer with the given id.
   */
  @Override
  public void onStopPrinterStateTracking(PrinterId printerId) {
    if (LOCAL_LOGD) {
      Log.d(LOG_TAG, "onStopPrinterStateTracking()");
    }
  }

  @Override
  public void onDestroy() {
    if (LOCAL_LOGD) {
      Log.d(LOG_TAG, "onDestroy()");
    }
  }

  private void handleGetPrinters() {
    if (LOCAL_LOGD) {
      Log.d(LOG_TAG, "handleGetPrinters(): calling MobilePrintClient.getPrinters() ...");
    }
    // A message queued before discovery stopped is ignored here, which also ends the retry loop
    // once discovery has stopped.
    if (isPrinterDiscoveryStarted()) {
      mAuthFailed = false;
      mMobilePrintClient.getPrinters(mPrintersFilter, this);
    }
  }

  private void handleAddPrinters(List<UPPrinterInfo> printerInfos) {
    if (!isPrinterDiscoveryStarted()) {
      if (LOCAL_LOGD) {
        Log.d(LOG_TAG, "handleAddPrinters(): discovery not been started. Ignoring add printers");
      }
      return;
    }
    if (LOCAL_LOGD) {
      Log.d(LOG_TAG, "handleAddPrinters(): UP printer count=" + printerInfos.size());
    }

    // Example: the cache holds A and B, and the reply lists B and C; B keeps its cached
    // capabilities, C gets a new idle entry without capabilities, A is removed from the session,
    // and the cache becomes {B, C}.
    List<PrinterInfo> printers = new ArrayList<>();
    HashMap<String, CachedPrinter> cachedPrinters = new HashMap<>();

    if (printerInfos != null) {
      for (UPPrinterInfo printerInfo : printerInfos) {
        CachedPrinter cachedPrinter;
        // Reusing the CachedPrinter keeps both its capabilities and its original timestamp, so its
        // capabilities expiry is not reset by a list refresh.
        if (mPrintersCache.hasPrinter(printerInfo.getId())) {
          // Reuse the cached printer
          cachedPrinter = mPrintersCache.getCachedPrinter(printerInfo.getId());
          if (LOCAL_LOGD) {
            Log.d(LOG_TAG,
              "handleAddPrinters(): printerId=" + printerInfo.getId() + ", re-using existing printer caps");
          }
        } else {
          // Non-existing printer. Create a default PrinterInfo
          cachedPrinter = new CachedPrinter(
            new PrinterInfo.Builder(
              mPrintService.generatePrinterId(printerInfo.getId()), printerInfo.getName(),
              PrinterInfo.STATUS_IDLE).build());
        }

        printers.add(cachedPrinter.get());
        // Build a transient map of printers fetched from UP#
        cachedPrinters.put(printerInfo.getId(), cachedPrinter);
      }
    } else {
      Log.i(LOG_TAG, "handleAddPrinters(): found no printers.");
    }

    // Remove any printers that have disappeared from the discovery session
    List<PrinterId> disappearedPrinters = new ArrayList<>();
    // With a null list the new map is empty, so every cached printer is removed from the session
    // and the cache is left empty.
    for (Map.Entry<String, CachedPrinter> entry : mPrintersCache.get().entrySet()) {
      if (!cachedPrinters.containsKey(entry.getKey())) {
        disappearedPrinters.add(entry.getValue().get().getId());
      }
    }
    if (!disappearedPrinters.isEmpty()) {
      removePrinters(disappearedPrinters);
      Log.i(LOG_TAG, "handleAddPrinters(): removed " + disappearedPrinters.size() + " disappeared printers.");
    }
    // Overwrite the old cache with the transient Map of the new printers
    mPrintersCache.set(cachedPrinters);

    addPrinters(printers);
    if (LOCAL_LOGD) {
      Log.d(LOG_TAG, "handleAddPrinters(): printers added=" + printers.size());
    }

    // A non-null but empty list also ends the loop; only a null list, no auth failure and a
    // running discovery schedule the next request four seconds later.
    if (printerInfos == null && !mAuthFailed && isPrinterDiscoveryStarted()) {
      // Only repeat the GetPrinters loop on error (no printers delivered), after the delay mentioned above.
      // This way the threads only requests printer details after the previous request is complete.
      Message message =
        mSessionHandler.obtainMessage(SessionHandler.MSG_GET_PRINTERS, UPPrinterDiscoverySession.this);
      mSessionHandler.sendMessageDelayed(message, GET_PRINTERS_INTERVAL);
    }
  }

  private void handleGetPrinterCaps(PrinterId printerId) {
    if (LOCAL_LOGD) {
      Log.d(LOG_TAG, "handleGetPrinterCaps(): " + "printerId=" + printerId.toString() + ", local="
        + printerId.getLocalId());
    }
    mMobilePrintClient.getPrinterCaps(printerId.getLocalId(),
      UPPrinterDiscoverySession.this);
  }

  private void handleAddPrinterCaps(AddPrinterCaps addPrinterCaps) {
    if (LOCAL_LOGD) {
      Log.d(LOG_TAG, Process.myTid() + " handleAddPrinterCaps()");
    }
    if (addPrinterCaps.printerCaps != null) {
      // Capabilities are kept only for printers already placed in the cache by the list reply; any
      // others are logged and dropped.
      PrinterInfo printerInfo = mPrintersCache.getPrinter(addPrinterCaps.printerId);
      if (printerInfo == null) {
        Log.e(LOG_TAG, "handleAddPrinterCaps(): printerId=" + addPrinterCaps.printerId
          + ". Could not locate the printer in the cache.");
        return;
      } else if (LOCAL_LOGD) {
        Log.d(LOG_TAG, "handleAddPrinterCaps(): " + "printerId=" + printerInfo.getId().toString() + ", local="
          + printerInfo.getId().getLocalId());
      }
      PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(printerInfo.getId());

      if (addPrinterCaps.printerCaps.papers != null) {
        for (PrinterCaps.Paper paper : addPrinterCaps.printerCaps.papers) {
          // Papers with an empty name or a non-positive width or height are skipped, and so are
          // resolutions with non-positive sizes below.
          if (!paper.name.isEmpty() && paper.size.width > 0 && paper.size.height > 0) {
            // Worked example: a width of 2100 gives 3.937008 × 2100 + 0.5 = 8268.22, which
            // truncates to 8268.
            int widthMils = (int) (3.937008 * paper.size.width + 0.5); // round to the nearest mil
            int heightMils = (int) (3.937008 * paper.size.height + 0.5); // round to the nearest mil
            MediaSize mediaSize = new MediaSize(paper.id, paper.name, widthMils, heightMils);
            builder.addMediaSize(mediaSize, paper.isDefault);
          } else {
            if (LOCAL_LOGD) {
              Log.d(LOG_TAG, "handleAddPrinterCaps(): printerId=" + printerInfo.getId().toString()
                + ", received invalid paper " + " '" + paper.name + "'");
            }
          }
        }
      }
      if (addPrinterCaps.printerCaps.resolutions != null) {
        for (PrinterCaps.Resolution resolution : addPrinterCaps.printerCaps.resolutions) {
          if (resolution.size.width > 0 && resolution.size.height > 0) {
            Resolution res = new Resolution(resolution.id, resolution.name, resolution.size.width,
              resolution.size.height);
            builder.addResolution(res, resolution.isDefault);
          }
        }
      }
      // Color modes. Monochrome only for printers without color support on API 19 and lower
      int colorModes;
      int defaultColorMode;
      // Above KitKat both modes are offered whatever the printer reports; the default is color
      // only when defaults.color equals 2, and monochrome for any other value.
      if (addPrinterCaps.printerCaps.color || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
        colorModes = PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR;
        defaultColorMode = 2 == addPrinterCaps.printerCaps.defaults.color ?
          PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME;
      } else {
        colorModes = PrintAttributes.COLOR_MODE_MONOCHROME;
        defaultColorMode = PrintAttributes.COLOR_MODE_MONOCHROME;
      }
      builder.setColorModes(colorModes, defaultColorMode);

      // Duplex modes are set only on Marshmallow and later, because setDuplexModes is not
      // available before that API level.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        int duplexModes;
        int defaultDuplexMode = PrintAttributes.DUPLEX_MODE_NONE;

        if (addPrinterCaps.printerCaps.duplex) {
          duplexModes = PrintAttributes.DUPLEX_MODE_NONE | PrintAttributes.DUPLEX_MODE_LONG_EDGE
            | PrintAttributes.DUPLEX_MODE_SHORT_EDGE;

          // A defaults.duplex of 2 selects long edge and 3 selects short edge; any other value
          // falls back to no duplex.
          switch (addPrinterCaps.printerCaps.defaults.duplex) {
          case 2:
            defaultDuplexMode = PrintAttributes.DUPLEX_MODE_LONG_EDGE;
            break;
          case 3:
            defaultDuplexMode = PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
            break;
          default:
            defaultDuplexMode = PrintAttributes.DUPLEX_MODE_NONE;
          }

        } else {
          duplexModes = PrintAttributes.DUPLEX_MODE_NONE;
        }

        builder.setDuplexModes(duplexModes, defaultDuplexMode);
      }
      builder.setMinMargins(new Margins(0, 0, 0, 0));   // No margins
      PrinterCapabilitiesInfo capabilities;
      try {
        capabilities = builder.build();
      } catch (IllegalStateException e) {
        // Caps without a default paper or resolution are dropped, as null caps are.
        Log.e(LOG_TAG, "handleAddPrinterCaps(): printerId=" + addPrinterCaps.printerId + ", " + e.getMessage());
        return;
      }
      // PrinterInfo is immutable, so a copy carrying the capabilities is built and re-added, which
      // replaces the session's entry for the same id.
      PrinterInfo printerWithCaps =
        new PrinterInfo.Builder(printerInfo).setCapabilities(capabilities).build();
      List<PrinterInfo> printers = new ArrayList<>();
      printers.add(printerWithCaps);
      addPrinters(printers);
      // The new CachedPrinter gets a fresh timestamp, so these capabilities are reused for three
      // minutes of state-tracking requests.
      mPrintersCache.addPrinter(printerWithCaps);

      // Save the printer caps into the Settings
      try {
        // The key is the printer's local id followed by a string resource, which gives each
        // printer its own preferences entry.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(addPrinterCaps.printerId + mResources.getString(R.string.opts_printer_caps_key),
          addPrinterCaps.printerCaps.toJson().toString());
        // commit writes synchronously on the handler thread; if toJson fails, the capabilities are
        // still applied to the session and only the save is skipped.
        editor.commit();
      } catch (JSONException e) {
        Log.e(LOG_TAG, "handleAddPrinterCaps(): printerId=" + addPrinterCaps.printerId + ", " + e.getMessage());
      }
    } else {
      Log.e(LOG_TAG,
        "handleAddPrinterCaps(): printerId=" + addPrinterCaps.printerId + ". Found no printer caps.");
    }
  }

  /**
   * Dispatches the add printers call to the session handler
   */
  @Override
  public void onAddPrinters(List<UPPrinterInfo> printerInfos) {
    if (LOCAL_LOGD) {
      Log.d(LOG_TAG, Process.myTid() + " onAddPrinters(): printer count = " + printerInfos.size());
    }
    // Whatever thread the client calls this from, the list is handed to the handler, so cache and
    // session changes stay on the main looper.
    Message message =
      mSessionHandler.obtainMessage(SessionHandler.MSG_ADD_PRINTERS, printerInfos);
    mSessionHandler.sendMessage(message);
  }

  @Override
  public void onAddPrinterCaps(String printerId, PrinterCaps printerCaps) {
    AddPrinterCaps addPrinterCaps = new AddPrinterCaps();
    addPrinterCaps.printerId = printerId;
    addPrinterCaps.printerCaps = printerCaps;

    // The id and capabilities are bundled into one object because a Message carries a single obj.
    Message message =
      mSessionHandler.obtainMessage(SessionHandler.MSG_ADD_PRINTER_CAPS, addPrinterCaps);
    mSessionHandler.sendMessage(message);
  }

  private void handleRefreshPrinters() {
  }

  final class PrintersArg {
    PrinterDiscoverySession session;
    List<UPPrinterInfo> printerInfos;
  }

  final class AddPrinterCaps {
    public String printerId;
    public PrinterCaps printerCaps;
  }

  /**
   * Runs each posted request on the main looper and dispatches it by its what code to the matching
   * handle method.
   */
  final class SessionHandler extends Handler {

    public static final int MSG_GET_PRINTERS = 20;
    public static final int MSG_GET_PRINTER_CAPS = 21;
    public static final int MSG_ADD_PRINTERS = 22;
    public static final int MSG_ADD_PRINTER_CAPS = 23;
    public static final int MSG_FORCE_GET_PRINTERS = 24;

    public SessionHandler(Looper looper) {
      super(looper, null);
    }

    @Override
    public void handleMessage(Message message) {
      switch (message.what) {
      case MSG_GET_PRINTERS: {
        handleGetPrinters();
        break;
      }
      case MSG_GET_PRINTER_CAPS: {
        handleGetPrinterCaps((PrinterId) message.obj);
        break;
      }
      case MSG_ADD_PRINTERS: {
        List<UPPrinterInfo> printerInfos = (List<UPPrinterInfo>) message.obj;
        handleAddPrinters(printerInfos);
        break;
      }
      case MSG_ADD_PRINTER_CAPS: {
        AddPrinterCaps addPrinterCaps = (AddPrinterCaps) message.obj;
        handleAddPrinterCaps(addPrinterCaps);
        break;
      }
      case MSG_FORCE_GET_PRINTERS: {
        // Empties the printer map and backdates its timestamp, so the next onStartPrinterDiscovery
        // sees an empty, expired cache and fetches again.
        mPrintersCache.flush();
        break;
      }
      }
    }
  }

  /**
   * Pairs a value with the time it was stored; the value counts as expired once its age reaches
   * the expiry given at construction.
   */
  private class CacheElement<T> {
    private long mExpiry;

    protected T mT;
    protected Date mTime;

    public CacheElement(T t, long expiry) {
      mT = t;
      mExpiry = expiry;
      mTime = new Date();
    }

    /**
     * Replacing the value also resets its timestamp, so a fresh list starts a new three-minute
     * period.
     */
    public void set(T t) {
      mT = t;
      mTime = new Date();
    }

    public T get() {
      return mT;
    }

    /**
     * The test uses >=, so an expiry of 180000 ms is reached at exactly 180000 ms of age.
     */
    public boolean isExpired() {
      return ((new Date()).getTime() - mTime.getTime()) >= mExpiry;
    }

    public void expire() {
      Date temp = new Date();
      // Backdating by expiry + 1 makes the age at least 180001 ms for a 180000 ms expiry, so
      // isExpired is true at once.
      temp.setTime(temp.getTime() - (mExpiry + 1));
      mTime = temp;
    }
  }

  private class CachedPrinter extends CacheElement<PrinterInfo> {
    public CachedPrinter(PrinterInfo t) {
      super(t, CACHE_PRINTER_CAPS_EXPIRY);
    }
  }

  /**
   * The map is keyed by each printer's local id; entries are replaced by set or addCachedPrinter
   * and emptied by clear or flush.
   */
  private class PrintersCache extends CacheElement<HashMap<String, CachedPrinter>> {
    public PrintersCache() {
      super(new HashMap<String, CachedPrinter>(), CACHE_PRINTERS_EXPIRY);
    }

    public void flush() {
      clear();
      expire();
    }

    public void clear() {
      mT.clear();
    }

    public boolean isEmpty() {
      return mT.isEmpty();
    }

    public boolean hasPrinter(String printerId) {
      return mT.containsKey(printerId);
    }

    public void addPrinter(PrinterInfo printerInfo) {
      addCachedPrinter(new CachedPrinter(printerInfo));
    }

    public PrinterInfo getPrinter(String printerId) {
      CachedPrinter cachedPrinter = getCachedPrinter(printerId);
      return cachedPrinter != null ? cachedPrinter.get() : null;
    }

    public void addCachedPrinter(CachedPrinter cachedPrinter) {
      // Keyed by the local id inside the PrinterInfo, so an existing entry for the same printer is
      // replaced, along with its timestamp.
      mT.put(cachedPrinter.get().getId().getLocalId(), cachedPrinter);
    }

    public CachedPrinter getCachedPrinter(String printerId) {
      return mT.get(printerId);
    }
  }
}
