/*
 * Plain data holders for a print job and its ticket. Field names match the snake_case keys that
 * SetPrintInfo writes. A job holds a CloudJobTicket whose print section carries optional items,
 * where null means the item is absent. The Option holders, the string-constant classes and the
 * FitToPageType enum list values for orientation, duplex, fit and color.
 */
package net.mirivex.printservice;

public class UPPrintJob {
    public String printerId;
    public String title;
    public String contentType;
    public CloudJobTicket ticket;

    public static class CloudJobTicket {
        public String version;
        public PrintTicketSection print;
    }

    /**
     * SetPrintInfo serializes only some of these fields. margin, fit_to_page, collate and
     * reverse_order are carried here but are not written by it.
     */
    public static class PrintTicketSection {
        public VendorTicketItem[] vendor_ticket_item;
        public ColorTicketItem color;
        public DuplexTicketItem duplex;
        public PageOrientationTicketItem page_orientation;
        public CopiesTicketItem copies;
        public MarginsTicketItem margin;
        public DpiTicketItem dpi;
        public FitToPageTicketItem fit_to_page;
        public MediaSizeTicketItem media_size;
        public CollateTicketItem collate;
        public ReverseOrderTicketItem reverse_order;
        public PageRangeTicketItem page_range;
    }

    public static class VendorTicketItem {
        public String id;
        public String value;

        /**
         * Ids for use in VendorTicketItem.id.
         */
        public static String PRINT_PROFILE_ID = "print_profile";
        public static String FORCE_PAPER_SIZE_ID = "force_paper_size";
        public static String SECURE_PRINT_PIN_ID = "secure_print_pin";
    }

    public static class ColorTicketItem {
        public String vendor_id;
        public String type;
    }

    public static class DuplexTicketItem {
        public String type;
    }

    public static class PageOrientationTicketItem {
        public String type;
    }

    public static class CopiesTicketItem {
        /**
         * Primitive field, so an unset item still sends 0.
         */
        public int copies;
    }

    public static class MarginsTicketItem {
        public int top_microns;
        public int right_microns;
        public int bottom_microns;
        public int left_microns;
    }

    public static class DpiTicketItem {
        public int horizontal_dpi;
        public int vertical_dpi;
        public String vendor_id;
    }

    public static class FitToPageTicketItem {
        public String type;
    }

    public static class MediaSizeTicketItem {
        public int width_microns;
        public int height_microns;
        public boolean is_continuous_feed = false;
        public String vendor_id;
    }

    public static class CollateTicketItem {
        public boolean collate;
    }

    public static class ReverseOrderTicketItem {
        public boolean reverse_order;
    }

    public static class PageRangeTicketItem {
        public PageRange.Interval[] interval;
    }

    public static class PageRange {
        public static class Interval {
            public int start;
            public int end;
        }
    }

    public static class PageOrientation {
        /**
         * Option here is a non-static inner class and needs a PageOrientation instance to be
         * constructed. FitToPage.Option is the same, while Duplex.Option and Color.Option are
         * static.
         */
        public class Option {
            public PageOrientationType type;
            public boolean is_default = false;
        }

        public Option[] option;
    }

    public static class PageOrientationType {
        public static final String AUTO = "AUTO";
        public static final String PORTRAIT = "PORTRAIT";
        public static final String LANDSCAPE = "LANDSCAPE";
    }

    public static class Duplex {
        public static class Option {
            /**
             * Defaults to no duplex, and is_default to false.
             */
            public String type = DuplexType.NO_DUPLEX;
            public boolean is_default = false;
        }

        public Option[] option;
    }

    public static class DuplexType {
        public static final String NO_DUPLEX = "NO_DUPLEX";
        public static final String LONG_EDGE = "LONG_EDGE";
        public static final String SHORT_EDGE = "SHORT_EDGE";
    }

    public static class FitToPage {
        public class Option {
            public FitToPageType type;
            public boolean is_default = false;
        }

        /**
         * Holds a single Option, not an array as in the other holders.
         */
        public Option option;
    }

    public enum FitToPageType {
        NO_FITTING,
        FIT_TO_PAGE,
        GROW_TO_PAGE,
        SHRINK_TO_PAGE,
        FILL_PAGE,
    }

    public static class Color {
        public static class Option {
            public String vendor_id;
            public ColorType type;
            public String custom_display_name;
            public boolean is_default = false;
        }

        public Option[] option;
    }

    /**
     * Although this is an inner class, its members are compile-time constants, so
     * UPPrintJob.ColorType.AUTO is readable without any instance.
     */
    public class ColorType {
        public static final String STANDARD_MONOCHROME = "STANDARD_MONOCHROME";
        public static final String CUSTOM_MONOCHROME = "CUSTOM_MONOCHROME";
        public static final String STANDARD_COLOR = "STANDARD_COLOR";
        public static final String CUSTOM_COLOR = "CUSTOM_COLOR";
        public static final String AUTO = "AUTO";
    }
}
