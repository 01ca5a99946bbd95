/*
 * Integer codes that identify kinds of list rows for RecyclerView view types; each constant has a
 * distinct value from 1 to 23.
 */
package swipe.android.titanHst.adapters;

public class ViewType {
    public static final int EMPTY = 1;
    public static final int LOAD_MORE = 2;
    /**
     * The type every participant row in the video conference adapter reports, and the only one its
     * onCreateViewHolder maps to a layout.
     */
    public static final int SELECTABLE = 3;
    public static final int UNSELECTABLE = 4;
    public static final int SECTION_HEADER = 5;
    public static final int FORM = 6;
    public static final int BUTTON = 7;
    public static final int PROFILE = 8;
    public static final int ATTACHMENT = 9;
    public static final int TITLE = 10;
    public static final int SECTION_HEADER_SMALL = 11;
    public static final int CHOICE = 12;
    public static final int ACCESSORY = 13;
    public static final int INFORMATION = 14;
    public static final int PHONE_FORM = 15;
    public static final int SECTION_HEADER_BUTTON = 16;
    public static final int SELECTABLE_ALT = 17;
    public static final int DIVIDER = 18;
    public static final int OPTION_FORM = 19;
    public static final int SELECTABLE_2 = 20;
    public static final int CALENDAR_FORM = 21;
    public static final int INFORMATION_2 = 22;
    public static final int BUTTON_2 = 23;
}
