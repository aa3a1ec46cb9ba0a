/*
 * Turns an Android print job into a UPPrintJob for the mobile print client. build() checks that
 * the job, resources and preferences were set, then parses the printer's capabilities from
 * preferences and fills the job fields and a ticket. buildTicket maps the framework's print
 * attributes to ticket items. buildVendorTicketItem adds paper-size forcing, profile and
 * secure-print PIN items, taking each from the job's advanced options or from per-printer
 * preferences, whose keys are the printer's local id followed by a resource string. The
 * capabilities parsed in build() are shared state that the ticket, the media-size lookup and the
 * PIN check all read, so buildTicket relies on build() having run first.
 */
package net.mirivex.printservice;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.printservice.PrintJob;

import java.text.ParseException;
import java.util.zip.CRC32;

import org.json.JSONException;

public class UPPrintJobBuilder {

    PrintJob        mPrintJob;
    Resources       mResources;
    SharedPreferences mPreferences;
    /**
     * Parsed from preferences in build() and null until then; buildVendorTicketItem reads
     * securePrint from it without a null check, so the ticket must only be built after this is
     * set.
     */
    PrinterCaps     mPrinterCaps;

    void setPrintJob(PrintJob job) {
        mPrintJob = job;
    }

    void setResources(Resources resources) {
        mResources = resources;
    }

    void setPreferences(SharedPreferences preferences) { mPreferences = preferences; }

    /**
     * Each missing input or unusable caps string is reported as IllegalArgumentException; the
     * service catches it and fails the print job with its message.
     */
    public UPPrintJob build() throws IllegalArgumentException {
        if(mPrintJob == null)
            throw new IllegalArgumentException("PrintJob has not been set");
        if(mResources == null)
            throw new IllegalArgumentException("Resources have not been set");
        if(mPreferences == null)
            throw new IllegalArgumentException("Preferences have not been set");

        // Caps are stored per printer under local id + caps key; a missing entry yields the
        // default empty string and stops the build.
        String caps = mPreferences.getString(mPrintJob.getInfo().getPrinterId().getLocalId() + mResources.getString(R.string.opts_printer_caps_key), "");
        if(caps.isEmpty())
            throw new IllegalArgumentException("Printer's caps not found in preferences");

        // Both parse errors are rethrown as IllegalArgumentException, so callers handle a single
        // exception type.
        try {
            mPrinterCaps = new PrinterCaps(caps);
        } catch (JSONException ex) {
            throw new IllegalArgumentException("Invalid printer caps format in prefernces: " + ex.getMessage());
        } catch (ParseException ex) {
            throw new IllegalArgumentException("Failed to parse printer caps from preferences: " + ex.getMessage());
        }

        UPPrintJob printJob  = new UPPrintJob();
        // The content type is fixed to PDF because the service sends the framework's document
        // bytes as they are.
        printJob.contentType = "application/pdf";
        printJob.printerId   = mPrintJob.getInfo().getPrinterId().getLocalId();
        printJob.title       = mPrintJob.getDocument().getInfo().getName();
        printJob.ticket      = buildTicket();

        // Runs after the ticket is built because it inspects the vendor items that buildTicket
        // produced.
        validatePin(printJob);

        return printJob;
    }

    UPPrintJob.CloudJobTicket
    buildTicket() {
        UPPrintJob.CloudJobTicket    ticket = new UPPrintJob.CloudJobTicket();
        ticket.version      = "1.0";

        UPPrintJob.PrintTicketSection    print                        = new UPPrintJob.PrintTicketSection();
        print.vendor_ticket_item    = buildVendorTicketItem();

        PrintJobInfo                    jobInfo                     = mPrintJob.getInfo();
        PrintAttributes                 attrs                       = jobInfo.getAttributes();
        print.color                 = new UPPrintJob.ColorTicketItem();
        print.color.vendor_id       = "";
        // Only explicit monochrome maps to STANDARD_MONOCHROME; any other color mode is sent as
        // color.
        print.color.type            = PrintAttributes.COLOR_MODE_MONOCHROME == attrs.getColorMode() ?
                                     "STANDARD_MONOCHROME" : "STANDARD_COLOR";
        // getDuplexMode exists only from API 23, so older devices send no duplex item at all.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            print.duplex = new UPPrintJob.DuplexTicketItem();
            switch(attrs.getDuplexMode()) {
                case PrintAttributes.DUPLEX_MODE_LONG_EDGE: print.duplex.type = "LONG_EDGE"; break;
                case PrintAttributes.DUPLEX_MODE_SHORT_EDGE: print.duplex.type = "SHORT_EDGE"; break;
                case PrintAttributes.DUPLEX_MODE_NONE:
                default: print.duplex.type = "NO_DUPLEX";
            }
        }

        PrintAttributes.MediaSize       mediaSize = attrs.getMediaSize();
        print.page_orientation      = new UPPrintJob.PageOrientationTicketItem();
        // isPortrait compares the chosen media size's own width and height, so the orientation
        // follows the selected paper.
        print.page_orientation.type = mediaSize.isPortrait() ? "PORTRAIT" :
                                     "LANDSCAPE";

        print.copies                = new UPPrintJob.CopiesTicketItem();
        print.copies.copies         = jobInfo.getCopies();

        PrintAttributes.Resolution      resolution = attrs.getResolution();
        print.dpi                   = new UPPrintJob.DpiTicketItem();
        print.dpi.horizontal_dpi    = resolution.getHorizontalDpi();
        print.dpi.vertical_dpi      = resolution.getVerticalDpi();
        print.dpi.vendor_id         = resolution.getId();

        PageRange[]                     pageRanges = jobInfo.getPages();
        // A first range equal to ALL_PAGES means the whole document, so no page_range item is
        // sent. Otherwise each range becomes one interval, e.g. framework ranges 0-2 and 4-4
        // become 1-3 and 5-5.
        if(null != pageRanges && !pageRanges[0].equals(PageRange.ALL_PAGES)) {
            print.page_range        = new UPPrintJob.PageRangeTicketItem();
            print.page_range.interval = new UPPrintJob.PageRange.Interval[pageRanges.length];
            int index = 0;
            // The framework counts pages from 0; the ticket counts them from 1.
            for (PageRange pageRange: pageRanges) {
                UPPrintJob.PageRange.Interval interval = new UPPrintJob.PageRange.Interval();
                interval.start                      = pageRange.getStart() + 1;
                interval.end                        = pageRange.getEnd() + 1;
                print.page_range.interval[index++]  = interval;
            }
        }

        // Width and height are divided by this factor and rounded half up by adding 0.5 before the
        // int cast, e.g. 8270 mils gives 8270 / 3.937008 = 2100.6, plus 0.5, truncated to 2101.
        final double milsInMicron   = 3.937008;
        print.media_size            = new UPPrintJob.MediaSizeTicketItem();
        print.media_size.width_microns = (int) (mediaSize.getWidthMils() / milsInMicron + 0.5);
        print.media_size.height_microns = (int) (mediaSize.getHeightMils() / milsInMicron + 0.5);
        // The orientation flag lets the lookup compare against the caps' paper list in one fixed
        // orientation.
        print.media_size.vendor_id  = getMediaSizeVendorId(print.media_size.width_microns,
                                          print.media_size.height_microns, mediaSize.isPortrait());

        ticket.print                = print;
        return ticket;
    }

    private UPPrintJob.VendorTicketItem[]
    buildVendorTicketItem() {
        //check if need to set vendor ticket items
        String printerLocalId = mPrintJob.getInfo().getPrinterId().getLocalId();
        String forcePaperSize = mPrintJob.getAdvancedStringOption(mResources.getString(R.string.opts_force_paper_size_key));
        // After this fallback forcePaperSize is non-null: it is either the job's non-empty option
        // or "1" or "0" from the preference, which defaults to true.
        if(forcePaperSize == null || forcePaperSize.isEmpty())
            forcePaperSize = mPreferences.getBoolean(printerLocalId + mResources.getString(R.string.opts_force_paper_size_key), true) ? "1" : "0";
        String profile = mPrintJob.getAdvancedStringOption(mResources.getString(R.string.opts_profile_key));
        if(profile == null || profile.isEmpty())
            profile = mPreferences.getString(printerLocalId + mResources.getString(R.string.opts_profile_key), "");

        int itemCount = 0;
        if(null != profile && !profile.isEmpty()) itemCount++;
        String pin = null;
        boolean secPrnTicketEnabled = false;
        // Caps that force secure print turn the PIN item on whatever the user's own preference
        // says.
        if(mPrinterCaps.securePrint != null && mPrinterCaps.securePrint.force)
            secPrnTicketEnabled = true;
        else
            secPrnTicketEnabled = mPreferences.getBoolean(printerLocalId + mResources.getString(R.string.opts_secprn_enable_key), false);

        if(secPrnTicketEnabled) {
            pin = mPrintJob.getAdvancedStringOption(mResources.getString(R.string.opts_secprn_pin_key));
            boolean isPinRemembered = mPreferences.getBoolean(printerLocalId + mResources.getString(R.string.opts_secprn_remember_pin_key), false);
            // The stored PIN is used only when the job gave none and the user chose to remember
            // it.
            if((pin == null || pin.isEmpty()) && isPinRemembered) pin = mPreferences.getString(printerLocalId + mResources.getString(R.string.opts_secprn_pin_key), "");
            if(null != pin && !pin.isEmpty()) itemCount++;
        }
        // forcePaperSize is non-null here, so itemCount is at least 1 and the method never returns
        // null.
        if(forcePaperSize != null) itemCount++;
        UPPrintJob.VendorTicketItem[]    items = null;
        if(itemCount > 0) {
            items = new UPPrintJob.VendorTicketItem[itemCount];
            int     index = 0;
            if(forcePaperSize != null) {
                items[index] = new UPPrintJob.VendorTicketItem();
                items[index].id = UPPrintJob.VendorTicketItem.FORCE_PAPER_SIZE_ID;
                items[index].value = forcePaperSize;
                index++;
            }
            if(profile != null && !profile.isEmpty()) {
                items[index] = new UPPrintJob.VendorTicketItem();
                items[index].id = UPPrintJob.VendorTicketItem.PRINT_PROFILE_ID;
                items[index].value = profile;
                index++;
            }

            if (pin != null && !pin.isEmpty()) {
                items[index] = new UPPrintJob.VendorTicketItem();
                items[index].id = UPPrintJob.VendorTicketItem.SECURE_PRINT_PIN_ID;
                // The PIN is sent not as typed but as the checksum string from signPin.
                items[index].value = signPin(pin);
            }
        }
        return items;
    }

    private String
    getMediaSizeVendorId(int widthUM, int heightUM, boolean isPortrait) {
        final String    vendorIdNA = "32767";
        String          vendorId = vendorIdNA;

        if(mPrinterCaps != null && mPrinterCaps.papers != null) {
            if(!isPortrait) {
                int t = widthUM;
                widthUM = heightUM;
                heightUM = t;
            }
            for(PrinterCaps.Paper paper: mPrinterCaps.papers) {
                if(paper.size.width == widthUM && paper.size.height == heightUM) {
                    vendorId = paper.id;
                    break;
                }
            }
        }
        return vendorId;
    }

    private String
    signPin(String pin) {
        CRC32 crc = new CRC32();
        crc.update(pin.getBytes());
        Long value = crc.getValue();
        value = (value & 0x000000FFL) << 24 | (value & 0x0000FF00L) << 8 | (value >>> 8) & 0x0000FF00L | (value >>> 24) & 0x000000FFL;

        return value.toString();
    }

    private void
    validatePin(UPPrintJob job) throws IllegalArgumentException {

        boolean isSecPrintTicketEnabled = false;
        UPPrintJob.VendorTicketItem[] ticketItems = job.ticket.print.vendor_ticket_item;
        if(ticketItems != null && ticketItems.length > 0) {
            for (UPPrintJob.VendorTicketItem ticketItem : ticketItems) {
                if (ticketItem.id == UPPrintJob.VendorTicketItem.SECURE_PRINT_PIN_ID) {
                    isSecPrintTicketEnabled = !ticketItem.value.isEmpty();
                    break;
                }
            }
        }
        // Without a PIN the job is only valid if the printer does not enforce secure print
        if(!isSecPrintTicketEnabled && mPrinterCaps != null)
            isSecPrintTicketEnabled = !(mPrinterCaps.securePrint != null && mPrinterCaps.securePrint.enable && mPrinterCaps.securePrint.force);

        if(!isSecPrintTicketEnabled) {
            throw new IllegalArgumentException(mResources.getString(R.string.err_no_secprn_password));
        }
    }
}
