/*
 * Sends a print job description as JSON to the server's setprintinfo endpoint and returns a status
 * code. set() opens a connection with the inherited createConnection, streams the document that
 * sendRequest builds, then reads the response. The write helpers nest in the order top-level
 * object, printJob, ticket, print. Each helper emits one JSON object, and optional ticket items
 * whose reference is null are left out rather than written as JSON null. On HTTP 200 the body is
 * parsed by Status; for any other code the HTTP code itself is returned.
 */
package net.mirivex.printservice;

import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class SetPrintInfo extends MobilePrintApi {
    /**
     * Logging switches tied to debug builds. Because of the "& false", LOG_STATS is false in every
     * build, so the StopWatch timing in set() does not run.
     */
    private static boolean LOCAL_LOGD = BuildConfig.DEBUG & true;
    private static String LOG_TAG = "SetPrintInfo";
    private static boolean LOG_STATS = BuildConfig.DEBUG & false;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour. It is stored in the inherited mReadTimeout at the
     * start of each set() call.
     */
    private static int RESPONSE_TIMEOUT = 60 * 60 * 1000;       // In msec.
    private static String APP_URL = "/api/print/setprintinfo";

    /**
     * Held in a field so that the finally block in set() can disconnect it on every exit path,
     * including the early -2 returns.
     */
    HttpURLConnection   mConnection;

    public SetPrintInfo(String serverBaseUrl, boolean authEnabled, String authUser, String authPassword) {
        super(serverBaseUrl, authEnabled, authUser, authPassword);
    }

    /**
     * Return values: -1 when an IOException occurs, including a socket timeout; -2 when the thread
     * is interrupted after sending or after the response arrives; the Status code on HTTP 200;
     * otherwise the HTTP code, for example 500.
     */
    public int set(PrintInfo info) {
        int status = -1;
        try {
            mReadTimeout = RESPONSE_TIMEOUT;
            mConnection = createConnection(APP_URL);
            OutputStream outstream = mConnection.getOutputStream();
            sendRequest(outstream, info);

            // Lets a cancelling thread abandon the request without waiting for the response. The
            // finally block still disconnects.
            if (Thread.currentThread().isInterrupted())
                return -2;

            StopWatch watch = null;
            if (LOG_STATS) {
                watch = new StopWatch();
                watch.start();
            }

            // getResponseCode blocks until the server answers, so this is the call that can wait
            // up to the one-hour read timeout.
            int responseCode = mConnection.getResponseCode();
            String responseMessage = mConnection.getResponseMessage();
            if (Thread.currentThread().isInterrupted())
                return -2;

            if (LOG_STATS) {
                watch.stop();
                Log.d(LOG_TAG, "get(): getResponseCode() duration = "
                        + ((double)watch.elapsedMilliseconds()) / 1000 + " seconds");
            }

            if (LOCAL_LOGD)
                Log.d(LOG_TAG, "Server response: " + responseCode + "/" + responseMessage);

            if (HttpURLConnection.HTTP_OK == responseCode) {
                Status aStatus = new Status(mConnection.getInputStream());
                status = aStatus.getCode();
            } else {
                status = responseCode;
            }
        } catch (SocketTimeoutException e) {
            Log.e(LOG_TAG, "set() " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, "set() " + e.getMessage());
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }

        return status;
    }

    /**
     * Writes a single top-level object. The finally block flushes and closes the writer, which
     * also closes the connection's output stream. Errors while writing propagate to set(), but
     * errors while closing are only logged.
     */
    private void sendRequest(OutputStream outstream, PrintInfo info) throws IOException {
        JsonWriter writer = null;
        try {
            writer = new JsonWriter(new OutputStreamWriter(outstream, "UTF-8"));
            writer.beginObject();
            writer.name("fileName").value(info.fileName);
            writer.name("userId").value(info.userId);
            writer.name("userIdFormat").value(info.userIdFormat);
            // name() opens the key, and writePrintJob supplies its value as a nested object.
            writer.name("printJob");
            writePrintJob(writer, info.printJob);
            writer.endObject();
        } finally {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "sendRequest() " + e.getMessage());
            }
        }
    }

    /**
     * job and its ticket are dereferenced without checks. A null value throws
     * NullPointerException, which set() does not catch because it handles only IOException.
     */
    private void writePrintJob(JsonWriter writer, UPPrintJob job) throws IOException {
        writer.beginObject();
        writer.name("printerId").value(job.printerId);
        writer.name("title").value(job.title);
        writer.name("contentType").value(job.contentType);
        writer.name("ticket");
        writeTicket(writer, job.ticket);
        writer.endObject();
    }

    private void writeTicket(JsonWriter writer, UPPrintJob.CloudJobTicket ticket) throws IOException {
        writer.beginObject();
        writer.name("version").value(ticket.version);

        writer.name("print");
        writeTicketPrint(writer, ticket.print);
        writer.endObject();
    }

    /**
     * Writes eight items: vendor, color, duplex, orientation, copies, page range, dpi and media
     * size. The margin, fit_to_page, collate and reverse_order fields of PrintTicketSection are
     * not sent.
     */
    private void writeTicketPrint(JsonWriter writer, UPPrintJob.PrintTicketSection tps) throws IOException {
        writer.beginObject();
        writeVendor(writer, tps.vendor_ticket_item);
        writeColor(writer, tps.color);
        writeDuplex(writer, tps.duplex);
        writePageOrientation(writer, tps.page_orientation);
        writeCopies(writer, tps.copies);
        writePageRange(writer, tps.page_range);
        writeDpi(writer, tps.dpi);
        writeMediaSize(writer, tps.media_size);
        writer.endObject();
    }

    /**
     * The key is omitted for a null or empty array, so an empty [] is never written. A null
     * element inside the array throws in writeVendorItem.
     */
    private void writeVendor(JsonWriter writer, UPPrintJob.VendorTicketItem[] items) throws IOException {
        if (items != null && items.length > 0) {
            writer.name("vendor_ticket_item");
            writer.beginArray();
            for (UPPrintJob.VendorTicketItem item : items) {
                writeVendorItem(writer, item);
            }
            writer.endArray();
        }
    }

    private void writeVendorItem(JsonWriter writer, UPPrintJob.VendorTicketItem item) throws IOException {
        writer.beginObject();
        writer.name("id").value(item.id);
        writer.name("value").value(item.value);
        writer.endObject();
    }

    /**
     * Like the item writers below, this emits its key only when the item is non-null, so an unset
     * item leaves no key at all.
     */
    private void writeColor(JsonWriter writer, UPPrintJob.ColorTicketItem item) throws IOException {
        if (item != null) {
            writer.name("color");
            writer.beginObject();
            writer.name("vendor_id").value(item.vendor_id);
            writer.name("type").value(item.type);
            writer.endObject();
        }
    }

    private void writeDuplex(JsonWriter writer, UPPrintJob.DuplexTicketItem item) throws IOException {
        if (item != null) {
            writer.name("duplex");
            writer.beginObject();
            writer.name("type").value(item.type);
            writer.endObject();
        }
    }

    private void writePageOrientation(JsonWriter writer, UPPrintJob.PageOrientationTicketItem item) throws IOException {
        if (item != null) {
            writer.name("page_orientation");
            writer.beginObject();
            writer.name("type").value(item.type);
            writer.endObject();
        }
    }

    private void writeCopies(JsonWriter writer, UPPrintJob.CopiesTicketItem item) throws IOException {
        if (item != null) {
            writer.name("copies");
            writer.beginObject();
            // The count is nested under a key of the same name, for example "copies":{"copies":2}.
            writer.name("copies").value(item.copies);
            writer.endObject();
        }
    }

    /**
     * item.interval is iterated without a null check. An empty array writes "interval":[].
     * Intervals 1–3 and 5–5 produce {"interval":[{"start":1,"end":3},{"start":5,"end":5}]}.
     */
    private void writePageRange(JsonWriter writer, UPPrintJob.PageRangeTicketItem item) throws IOException {
        if (item != null) {
            writer.name("page_range");
            writer.beginObject();
            writer.name("interval");
            writer.beginArray();
            for (UPPrintJob.PageRange.Interval interval : item.interval) {
                writer.beginObject();
                writer.name("start").value(interval.start);
                writer.name("end").value(interval.end);
                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
        }
    }

    private void writeDpi(JsonWriter writer, UPPrintJob.DpiTicketItem item) throws IOException {
        if (item != null) {
            writer.name("dpi");
            writer.beginObject();
            writer.name("horizontal_dpi").value(item.horizontal_dpi);
            writer.name("vertical_dpi").value(item.vertical_dpi);
            writer.name("vendor_id").value(item.vendor_id);
            writer.endObject();
        }
    }

    private void writeMediaSize(JsonWriter writer, UPPrintJob.MediaSizeTicketItem item) throws IOException {
        if (item != null) {
            writer.name("media_size");
            writer.beginObject();
            writer.name("width_microns").value(item.width_microns);
            writer.name("height_microns").value(item.height_microns);
            writer.name("is_continuous_feed").value(item.is_continuous_feed);
            writer.name("vendor_id").value(item.vendor_id);
            writer.endObject();
        }
    }
}
