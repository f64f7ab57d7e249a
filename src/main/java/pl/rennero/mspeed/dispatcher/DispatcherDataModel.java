/*
 * Holds the display state for one item built from a JSON object. The state is a tag, a header
 * flag, a remote URL and eight numbered header slots and eight footer slots, each slot carrying a
 * color, a text and three untyped values. The constructor gives every field an empty default,
 * resolving only the tag through the Context's resources. fromJSON then overwrites just the fields
 * whose keys are present, so anything the JSON does not name keeps its earlier value. Colors
 * arrive as strings and become Android color ints through Color.parseColor, while the untyped slot
 * values are stored exactly as JSONUtils.get returns them. Getters and setters only read and
 * assign, so callers share whatever references they pass in or read out.
 */
package pl.rennero.mspeed.dispatcher;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.json.utils.JSONUtils;

/**
 * A plain mutable holder. It can be filled through setters, through fromJSON, or both in any
 * order, because fromJSON writes only the fields whose keys it finds.
 */
public class DispatcherDataModel {

    /**
     * Numeric tag. It starts at the INTEGER_EMPTY resource value and changes only through setTag
     * or a "Tag" key in fromJSON.
     */
    private int mTag;
    /**
     * True only when the JSON "Header" value is exactly 1. It is false by default and for every
     * other integer.
     */
    private boolean mHeader;
    /**
     * Starts as "". fromJSON never reads an "Element" key, so only setElement changes it.
     */
    private String mElement;
    /**
     * These three item-level values are typed Object. Like mElement, fromJSON does not touch them,
     * so they stay null until their own setters are called.
     */
    private Object mIndex;
    private Object mWaypoint;
    private Object mRequest;
    /**
     * Defaults to "". fromJSON replaces it only with a non-null "RemoteUrl" value, so a present
     * key that yields null keeps the earlier URL.
     */
    private String mRemoteUrl;

    /**
     * Header slot colors 00 to 07, held as packed Android ARGB ints. The default 0 is, as a color
     * int, fully transparent. Each one is set from a "HeaderResourceLayoutNNColor" string in
     * fromJSON.
     */
    private int mHeaderResourceLayout00Color;
    private int mHeaderResourceLayout01Color;
    private int mHeaderResourceLayout02Color;
    private int mHeaderResourceLayout03Color;
    private int mHeaderResourceLayout04Color;
    private int mHeaderResourceLayout05Color;
    private int mHeaderResourceLayout06Color;
    private int mHeaderResourceLayout07Color;

    /**
     * Header slot texts, "" by default. fromJSON stores the cast value without a null check, so
     * these can become null if JSONUtils.get yields null for a present key.
     */
    private String mHeader00Text;
    private String mHeader01Text;
    private String mHeader02Text;
    private String mHeader03Text;
    private String mHeader04Text;
    private String mHeader05Text;
    private String mHeader06Text;
    private String mHeader07Text;

    /**
     * Header slot index values, null by default. They are kept as Object with no cast, so their
     * runtime type is whatever JSONUtils.get produced for the key.
     */
    private Object mHeader00Index;
    private Object mHeader01Index;
    private Object mHeader02Index;
    private Object mHeader03Index;
    private Object mHeader04Index;
    private Object mHeader05Index;
    private Object mHeader06Index;
    private Object mHeader07Index;

    /**
     * Header slot waypoints. They have the same null default and raw Object storage as the index
     * group, and readers must cast them themselves.
     */
    private Object mHeader00Waypoint;
    private Object mHeader01Waypoint;
    private Object mHeader02Waypoint;
    private Object mHeader03Waypoint;
    private Object mHeader04Waypoint;
    private Object mHeader05Waypoint;
    private Object mHeader06Waypoint;
    private Object mHeader07Waypoint;

    /**
     * Header slot requests, stored the same way. Slot NN here pairs with slot NN of the colors and
     * texts only by name; nothing in this class links them.
     */
    private Object mHeader00Request;
    private Object mHeader01Request;
    private Object mHeader02Request;
    private Object mHeader03Request;
    private Object mHeader04Request;
    private Object mHeader05Request;
    private Object mHeader06Request;
    private Object mHeader07Request;

    /**
     * Footer slot colors. They mirror the header colors, with the same 0 default and parse rules,
     * and are keyed "FooterResourceLayoutNNColor" in fromJSON.
     */
    private int mFooterResourceLayout00Color;
    private int mFooterResourceLayout01Color;
    private int mFooterResourceLayout02Color;
    private int mFooterResourceLayout03Color;
    private int mFooterResourceLayout04Color;
    private int mFooterResourceLayout05Color;
    private int mFooterResourceLayout06Color;
    private int mFooterResourceLayout07Color;

    /**
     * Footer slot texts. Like the header texts, they start as "" and can become null through
     * fromJSON.
     */
    private String mFooter00Text;
    private String mFooter01Text;
    private String mFooter02Text;
    private String mFooter03Text;
    private String mFooter04Text;
    private String mFooter05Text;
    private String mFooter06Text;
    private String mFooter07Text;

    /**
     * Footer slot index values, untyped and null until set.
     */
    private Object mFooter00Index;
    private Object mFooter01Index;
    private Object mFooter02Index;
    private Object mFooter03Index;
    private Object mFooter04Index;
    private Object mFooter05Index;
    private Object mFooter06Index;
    private Object mFooter07Index;

    /**
     * Footer slot waypoints, untyped and null until set.
     */
    private Object mFooter00Waypoint;
    private Object mFooter01Waypoint;
    private Object mFooter02Waypoint;
    private Object mFooter03Waypoint;
    private Object mFooter04Waypoint;
    private Object mFooter05Waypoint;
    private Object mFooter06Waypoint;
    private Object mFooter07Waypoint;

    /**
     * Footer slot requests, untyped and null until set.
     */
    private Object mFooter00Request;
    private Object mFooter01Request;
    private Object mFooter02Request;
    private Object mFooter03Request;
    private Object mFooter04Request;
    private Object mFooter05Request;
    private Object mFooter06Request;
    private Object mFooter07Request;

    /**
     * Context passed to the constructor. The constructor reads the default tag from its resources
     * through the parameter, and the reference is then kept for the object's lifetime.
     */
    private final Context mContext;


    /**
     * Gives every field its empty default so a new instance holds no leftover data: strings are
     * "", slot objects null, colors 0 and the header flag false. context must not be null, because
     * its resources are read on the first line and a null would throw NullPointerException before
     * any field is set.
     */
    public DispatcherDataModel(Context context) {
        // The empty-tag value comes from an integer resource rather than a literal. Changing that
        // resource therefore changes the starting tag of every new instance, and callers comparing
        // a tag against "empty" must use the same resource.
        this.mTag = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        this.mHeader = false;
        this.mElement = "";
        this.mIndex = null;
        this.mWaypoint = null;
        this.mRequest = null;
        this.mRemoteUrl = "";
        // Color 0 is the "not configured" state. fromJSON leaves it in place whenever the JSON
        // color string is missing, null or empty.
        this.mHeaderResourceLayout00Color = 0;
        this.mHeaderResourceLayout01Color = 0;
        this.mHeaderResourceLayout02Color = 0;
        this.mHeaderResourceLayout03Color = 0;
        this.mHeaderResourceLayout04Color = 0;
        this.mHeaderResourceLayout05Color = 0;
        this.mHeaderResourceLayout06Color = 0;
        this.mHeaderResourceLayout07Color = 0;
        // Texts start as "" rather than null, so a fresh instance can be displayed without null
        // checks. Only fromJSON or a setter can introduce null.
        this.mHeader00Text = "";
        this.mHeader01Text = "";
        this.mHeader02Text = "";
        this.mHeader03Text = "";
        this.mHeader04Text = "";
        this.mHeader05Text = "";
        this.mHeader06Text = "";
        this.mHeader07Text = "";
        // Every Index, Waypoint and Request slot starts null, for both header and footer. A null
        // read later means the key was absent, or JSONUtils.get returned null for it.
        this.mHeader00Index = null;
        this.mHeader01Index = null;
        this.mHeader02Index = null;
        this.mHeader03Index = null;
        this.mHeader04Index = null;
        this.mHeader05Index = null;
        this.mHeader06Index = null;
        this.mHeader07Index = null;
        this.mHeader00Waypoint = null;
        this.mHeader01Waypoint = null;
        this.mHeader02Waypoint = null;
        this.mHeader03Waypoint = null;
        this.mHeader04Waypoint = null;
        this.mHeader05Waypoint = null;
        this.mHeader06Waypoint = null;
        this.mHeader07Waypoint = null;
        this.mHeader00Request = null;
        this.mHeader01Request = null;
        this.mHeader02Request = null;
        this.mHeader03Request = null;
        this.mHeader04Request = null;
        this.mHeader05Request = null;
        this.mHeader06Request = null;
        this.mHeader07Request = null;
        this.mFooterResourceLayout00Color = 0;
        this.mFooterResourceLayout01Color = 0;
        this.mFooterResourceLayout02Color = 0;
        this.mFooterResourceLayout03Color = 0;
        this.mFooterResourceLayout04Color = 0;
        this.mFooterResourceLayout05Color = 0;
        this.mFooterResourceLayout06Color = 0;
        this.mFooterResourceLayout07Color = 0;
        this.mFooter00Text = "";
        this.mFooter01Text = "";
        this.mFooter02Text = "";
        this.mFooter03Text = "";
        this.mFooter04Text = "";
        this.mFooter05Text = "";
        this.mFooter06Text = "";
        this.mFooter07Text = "";
        this.mFooter00Index = null;
        this.mFooter01Index = null;
        this.mFooter02Index = null;
        this.mFooter03Index = null;
        this.mFooter04Index = null;
        this.mFooter05Index = null;
        this.mFooter06Index = null;
        this.mFooter07Index = null;
        this.mFooter00Waypoint = null;
        this.mFooter01Waypoint = null;
        this.mFooter02Waypoint = null;
        this.mFooter03Waypoint = null;
        this.mFooter04Waypoint = null;
        this.mFooter05Waypoint = null;
        this.mFooter06Waypoint = null;
        this.mFooter07Waypoint = null;
        this.mFooter00Request = null;
        this.mFooter01Request = null;
        this.mFooter02Request = null;
        this.mFooter03Request = null;
        this.mFooter04Request = null;
        this.mFooter05Request = null;
        this.mFooter06Request = null;
        this.mFooter07Request = null;
        // Only the parameter, not this field, was read above, so assigning it last does not affect
        // the tag lookup.
        this.mContext = context;
    }


    /**
     * Returns the resource default until setTag or a "Tag" key in fromJSON replaces it.
     */
    public int getTag() {
        return mTag;
    }

    /**
     * Accepts any int, with no check against the empty-tag resource.
     */
    public void setTag(int mTag) {
        this.mTag = mTag;
    }

    /**
     * The item-level index, waypoint and request accessors are pass-throughs. The getter returns
     * the very reference given to the setter, with no copy.
     */
    public Object getIndex() {
        return mIndex;
    }

    public void setIndex(Object mIndex) {
        this.mIndex = mIndex;
    }

    public Object getWaypoint() {
        return mWaypoint;
    }

    public void setWaypoint(Object mWaypoint) {
        this.mWaypoint = mWaypoint;
    }

    public Object getRequest() {
        return mRequest;
    }

    public void setRequest(Object mRequest) {
        this.mRequest = mRequest;
    }

    /**
     * Never null after construction or after fromJSON, since both assign only non-null strings.
     * Only setRemoteUrl(null) can make it null.
     */
    public String getRemoteUrl() {
        return mRemoteUrl;
    }

    public void setRemoteUrl(String mRemoteUrl) {
        this.mRemoteUrl = mRemoteUrl;
    }

    /**
     * Returns "" unless setElement was called, since fromJSON has no key for it.
     */
    public String getElement() {
        return mElement;
    }

    public void setElement(String mElement) {
        this.mElement = mElement;
    }

    /**
     * Returns the flag derived from the JSON integer: 1 gives true, and 0, 2 or -1 give false.
     */
    public boolean getHeader() {
        return mHeader;
    }

    public void setHeader(boolean mHeader) {
        this.mHeader = mHeader;
    }

    /**
     * Packed ARGB color for header slot 00. Comparing with 0 detects the default, but a JSON color
     * "#00000000" also parses to 0 and cannot be told apart from "not configured".
     */
    public int getHeaderResourceLayout00Color() {
        return mHeaderResourceLayout00Color;
    }

    /**
     * No range check is needed, because every 32-bit int is a valid packed ARGB color.
     */
    public void setHeaderResourceLayout00Color(int mHeaderResourceLayout00Color) {
        this.mHeaderResourceLayout00Color = mHeaderResourceLayout00Color;
    }

    public int getHeaderResourceLayout01Color() {
        return mHeaderResourceLayout01Color;
    }

    public void setHeaderResourceLayout01Color(int mHeaderResourceLayout01Color) {
        this.mHeaderResourceLayout01Color = mHeaderResourceLayout01Color;
    }

    public int getHeaderResourceLayout02Color() {
        return mHeaderResourceLayout02Color;
    }

    public void setHeaderResourceLayout02Color(int mHeaderResourceLayout02Color) {
        this.mHeaderResourceLayout02Color = mHeaderResourceLayout02Color;
    }

    public int getHeaderResourceLayout03Color() {
        return mHeaderResourceLayout03Color;
    }

    public void setHeaderResourceLayout03Color(int mHeaderResourceLayout03Color) {
        this.mHeaderResourceLayout03Color = mHeaderResourceLayout03Color;
    }

    public int getHeaderResourceLayout04Color() {
        return mHeaderResourceLayout04Color;
    }

    public void setHeaderResourceLayout04Color(int mHeaderResourceLayout04Color) {
        this.mHeaderResourceLayout04Color = mHeaderResourceLayout04Color;
    }

    public int getHeaderResourceLayout05Color() {
        return mHeaderResourceLayout05Color;
    }

    public void setHeaderResourceLayout05Color(int mHeaderResourceLayout05Color) {
        this.mHeaderResourceLayout05Color = mHeaderResourceLayout05Color;
    }

    public int getHeaderResourceLayout06Color() {
        return mHeaderResourceLayout06Color;
    }

    public void setHeaderResourceLayout06Color(int mHeaderResourceLayout06Color) {
        this.mHeaderResourceLayout06Color = mHeaderResourceLayout06Color;
    }

    public int getHeaderResourceLayout07Color() {
        return mHeaderResourceLayout07Color;
    }

    public void setHeaderResourceLayout07Color(int mHeaderResourceLayout07Color) {
        this.mHeaderResourceLayout07Color = mHeaderResourceLayout07Color;
    }

    /**
     * Header slot 00 text. It is "" by default but may be null after fromJSON when the key was
     * present and JSONUtils.get returned null.
     */
    public String getHeader00Text() {
        return mHeader00Text;
    }

    public void setHeader00Text(String mHeader00Text) {
        this.mHeader00Text = mHeader00Text;
    }

    public String getHeader01Text() {
        return mHeader01Text;
    }

    public void setHeader01Text(String mHeader01Text) {
        this.mHeader01Text = mHeader01Text;
    }

    public String getHeader02Text() {
        return mHeader02Text;
    }

    public void setHeader02Text(String mHeader02Text) {
        this.mHeader02Text = mHeader02Text;
    }

    public String getHeader03Text() {
        return mHeader03Text;
    }

    public void setHeader03Text(String mHeader03Text) {
        this.mHeader03Text = mHeader03Text;
    }

    public String getHeader04Text() {
        return mHeader04Text;
    }

    public void setHeader04Text(String mHeader04Text) {
        this.mHeader04Text = mHeader04Text;
    }

    public String getHeader05Text() {
        return mHeader05Text;
    }

    public void setHeader05Text(String mHeader05Text) {
        this.mHeader05Text = mHeader05Text;
    }

    public String getHeader06Text() {
        return mHeader06Text;
    }

    public void setHeader06Text(String mHeader06Text) {
        this.mHeader06Text = mHeader06Text;
    }

    public String getHeader07Text() {
        return mHeader07Text;
    }

    public void setHeader07Text(String mHeader07Text) {
        this.mHeader07Text = mHeader07Text;
    }

    /**
     * Raw value from JSON. Its type depends on the JSON value and on JSONUtils.get, so callers
     * should check it with instanceof before casting.
     */
    public Object getHeader00Index() {
        return mHeader00Index;
    }

    public void setHeader00Index(Object mHeader00Index) {
        this.mHeader00Index = mHeader00Index;
    }

    public Object getHeader01Index() {
        return mHeader01Index;
    }

    public void setHeader01Index(Object mHeader01Index) {
        this.mHeader01Index = mHeader01Index;
    }

    public Object getHeader02Index() {
        return mHeader02Index;
    }

    public void setHeader02Index(Object mHeader02Index) {
        this.mHeader02Index = mHeader02Index;
    }

    public Object getHeader03Index() {
        return mHeader03Index;
    }

    public void setHeader03Index(Object mHeader03Index) {
        this.mHeader03Index = mHeader03Index;
    }

    public Object getHeader04Index() {
        return mHeader04Index;
    }

    public void setHeader04Index(Object mHeader04Index) {
        this.mHeader04Index = mHeader04Index;
    }

    public Object getHeader05Index() {
        return mHeader05Index;
    }

    public void setHeader05Index(Object mHeader05Index) {
        this.mHeader05Index = mHeader05Index;
    }

    public Object getHeader06Index() {
        return mHeader06Index;
    }

    public void setHeader06Index(Object mHeader06Index) {
        this.mHeader06Index = mHeader06Index;
    }

    public Object getHeader07Index() {
        return mHeader07Index;
    }

    public void setHeader07Index(Object mHeader07Index) {
        this.mHeader07Index = mHeader07Index;
    }

    /**
     * Raw Object with the same typing caveat as the index getters. Slots 01 to 07 behave
     * identically.
     */
    public Object getHeader00Waypoint() {
        return mHeader00Waypoint;
    }

    public void setHeader00Waypoint(Object mHeader00Waypoint) {
        this.mHeader00Waypoint = mHeader00Waypoint;
    }

    public Object getHeader01Waypoint() {
        return mHeader01Waypoint;
    }

    public void setHeader01Waypoint(Object mHeader01Waypoint) {
        this.mHeader01Waypoint = mHeader01Waypoint;
    }

    public Object getHeader02Waypoint() {
        return mHeader02Waypoint;
    }

    public void setHeader02Waypoint(Object mHeader02Waypoint) {
        this.mHeader02Waypoint = mHeader02Waypoint;
    }

    public Object getHeader03Waypoint() {
        return mHeader03Waypoint;
    }

    public void setHeader03Waypoint(Object mHeader03Waypoint) {
        this.mHeader03Waypoint = mHeader03Waypoint;
    }

    public Object getHeader04Waypoint() {
        return mHeader04Waypoint;
    }

    public void setHeader04Waypoint(Object mHeader04Waypoint) {
        this.mHeader04Waypoint = mHeader04Waypoint;
    }

    public Object getHeader05Waypoint() {
        return mHeader05Waypoint;
    }

    public void setHeader05Waypoint(Object mHeader05Waypoint) {
        this.mHeader05Waypoint = mHeader05Waypoint;
    }

    public Object getHeader06Waypoint() {
        return mHeader06Waypoint;
    }

    public void setHeader06Waypoint(Object mHeader06Waypoint) {
        this.mHeader06Waypoint = mHeader06Waypoint;
    }

    public Object getHeader07Waypoint() {
        return mHeader07Waypoint;
    }

    public void setHeader07Waypoint(Object mHeader07Waypoint) {
        this.mHeader07Waypoint = mHeader07Waypoint;
    }

    /**
     * Header slot 00 request as stored by fromJSON or setHeader00Request, with no conversion.
     */
    public Object getHeader00Request() {
        return mHeader00Request;
    }

    public void setHeader00Request(Object mHeader00Request) {
        this.mHeader00Request = mHeader00Request;
    }

    public Object getHeader01Request() {
        return mHeader01Request;
    }

    public void setHeader01Request(Object mHeader01Request) {
        this.mHeader01Request = mHeader01Request;
    }

    public Object getHeader02Request() {
        return mHeader02Request;
    }

    public void setHeader02Request(Object mHeader02Request) {
        this.mHeader02Request = mHeader02Request;
    }

    public Object getHeader03Request() {
        return mHeader03Request;
    }

    public void setHeader03Request(Object mHeader03Request) {
        this.mHeader03Request = mHeader03Request;
    }

    public Object getHeader04Request() {
        return mHeader04Request;
    }

    public void setHeader04Request(Object mHeader04Request) {
        this.mHeader04Request = mHeader04Request;
    }

    public Object getHeader05Request() {
        return mHeader05Request;
    }

    public void setHeader05Request(Object mHeader05Request) {
        this.mHeader05Request = mHeader05Request;
    }

    public Object getHeader06Request() {
        return mHeader06Request;
    }

    public void setHeader06Request(Object mHeader06Request) {
        this.mHeader06Request = mHeader06Request;
    }

    public Object getHeader07Request() {
        return mHeader07Request;
    }

    public void setHeader07Request(Object mHeader07Request) {
        this.mHeader07Request = mHeader07Request;
    }

    /**
     * Footer slot 00 color, independent of header slot 00. Setting one never changes the other.
     */
    public int getFooterResourceLayout00Color() {
        return mFooterResourceLayout00Color;
    }

    public void setFooterResourceLayout00Color(int mFooterResourceLayout00Color) {
        this.mFooterResourceLayout00Color = mFooterResourceLayout00Color;
    }

    public int getFooterResourceLayout01Color() {
        return mFooterResourceLayout01Color;
    }

    public void setFooterResourceLayout01Color(int mFooterResourceLayout01Color) {
        this.mFooterResourceLayout01Color = mFooterResourceLayout01Color;
    }

    public int getFooterResourceLayout02Color() {
        return mFooterResourceLayout02Color;
    }

    public void setFooterResourceLayout02Color(int mFooterResourceLayout02Color) {
        this.mFooterResourceLayout02Color = mFooterResourceLayout02Color;
    }

    public int getFooterResourceLayout03Color() {
        return mFooterResourceLayout03Color;
    }

    public void setFooterResourceLayout03Color(int mFooterResourceLayout03Color) {
        this.mFooterResourceLayout03Color = mFooterResourceLayout03Color;
    }

    public int getFooterResourceLayout04Color() {
        return mFooterResourceLayout04Color;
    }

    public void setFooterResourceLayout04Color(int mFooterResourceLayout04Color) {
        this.mFooterResourceLayout04Color = mFooterResourceLayout04Color;
    }

    public int getFooterResourceLayout05Color() {
        return mFooterResourceLayout05Color;
    }

    public void setFooterResourceLayout05Color(int mFooterResourceLayout05Color) {
        this.mFooterResourceLayout05Color = mFooterResourceLayout05Color;
    }

    public int getFooterResourceLayout06Color() {
        return mFooterResourceLayout06Color;
    }

    public void setFooterResourceLayout06Color(int mFooterResourceLayout06Color) {
        this.mFooterResourceLayout06Color = mFooterResourceLayout06Color;
    }

    public int getFooterResourceLayout07Color() {
        return mFooterResourceLayout07Color;
    }

    public void setFooterResourceLayout07Color(int mFooterResourceLayout07Color) {
        this.mFooterResourceLayout07Color = mFooterResourceLayout07Color;
    }

    /**
     * Footer slot 00 text, with the same "" default and possible null after fromJSON as the header
     * texts.
     */
    public String getFooter00Text() {
        return mFooter00Text;
    }

    public void setFooter00Text(String mFooter00Text) {
        this.mFooter00Text = mFooter00Text;
    }

    public String getFooter01Text() {
        return mFooter01Text;
    }

    public void setFooter01Text(String mFooter01Text) {
        this.mFooter01Text = mFooter01Text;
    }

    public String getFooter02Text() {
        return mFooter02Text;
    }

    public void setFooter02Text(String mFooter02Text) {
        this.mFooter02Text = mFooter02Text;
    }

    public String getFooter03Text() {
        return mFooter03Text;
    }

    public void setFooter03Text(String mFooter03Text) {
        this.mFooter03Text = mFooter03Text;
    }

    public String getFooter04Text() {
        return mFooter04Text;
    }

    public void setFooter04Text(String mFooter04Text) {
        this.mFooter04Text = mFooter04Text;
    }

    public String getFooter05Text() {
        return mFooter05Text;
    }

    public void setFooter05Text(String mFooter05Text) {
        this.mFooter05Text = mFooter05Text;
    }

    public String getFooter06Text() {
        return mFooter06Text;
    }

    public void setFooter06Text(String mFooter06Text) {
        this.mFooter06Text = mFooter06Text;
    }

    public String getFooter07Text() {
        return mFooter07Text;
    }

    public void setFooter07Text(String mFooter07Text) {
        this.mFooter07Text = mFooter07Text;
    }

    /**
     * Footer slot 00 index, returned exactly as stored.
     */
    public Object getFooter00Index() {
        return mFooter00Index;
    }

    public void setFooter00Index(Object mFooter00Index) {
        this.mFooter00Index = mFooter00Index;
    }

    public Object getFooter01Index() {
        return mFooter01Index;
    }

    public void setFooter01Index(Object mFooter01Index) {
        this.mFooter01Index = mFooter01Index;
    }

    public Object getFooter02Index() {
        return mFooter02Index;
    }

    public void setFooter02Index(Object mFooter02Index) {
        this.mFooter02Index = mFooter02Index;
    }

    public Object getFooter03Index() {
        return mFooter03Index;
    }

    public void setFooter03Index(Object mFooter03Index) {
        this.mFooter03Index = mFooter03Index;
    }

    public Object getFooter04Index() {
        return mFooter04Index;
    }

    public void setFooter04Index(Object mFooter04Index) {
        this.mFooter04Index = mFooter04Index;
    }

    public Object getFooter05Index() {
        return mFooter05Index;
    }

    public void setFooter05Index(Object mFooter05Index) {
        this.mFooter05Index = mFooter05Index;
    }

    public Object getFooter06Index() {
        return mFooter06Index;
    }

    public void setFooter06Index(Object mFooter06Index) {
        this.mFooter06Index = mFooter06Index;
    }

    public Object getFooter07Index() {
        return mFooter07Index;
    }

    public void setFooter07Index(Object mFooter07Index) {
        this.mFooter07Index = mFooter07Index;
    }

    /**
     * Footer slot 00 waypoint, returned exactly as stored.
     */
    public Object getFooter00Waypoint() {
        return mFooter00Waypoint;
    }

    public void setFooter00Waypoint(Object mFooter00Waypoint) {
        this.mFooter00Waypoint = mFooter00Waypoint;
    }

    public Object getFooter01Waypoint() {
        return mFooter01Waypoint;
    }

    public void setFooter01Waypoint(Object mFooter01Waypoint) {
        this.mFooter01Waypoint = mFooter01Waypoint;
    }

    public Object getFooter02Waypoint() {
        return mFooter02Waypoint;
    }

    public void setFooter02Waypoint(Object mFooter02Waypoint) {
        this.mFooter02Waypoint = mFooter02Waypoint;
    }

    public Object getFooter03Waypoint() {
        return mFooter03Waypoint;
    }

    public void setFooter03Waypoint(Object mFooter03Waypoint) {
        this.mFooter03Waypoint = mFooter03Waypoint;
    }

    public Object getFooter04Waypoint() {
        return mFooter04Waypoint;
    }

    public void setFooter04Waypoint(Object mFooter04Waypoint) {
        this.mFooter04Waypoint = mFooter04Waypoint;
    }

    public Object getFooter05Waypoint() {
        return mFooter05Waypoint;
    }

    public void setFooter05Waypoint(Object mFooter05Waypoint) {
        this.mFooter05Waypoint = mFooter05Waypoint;
    }

    public Object getFooter06Waypoint() {
        return mFooter06Waypoint;
    }

    public void setFooter06Waypoint(Object mFooter06Waypoint) {
        this.mFooter06Waypoint = mFooter06Waypoint;
    }

    public Object getFooter07Waypoint() {
        return mFooter07Waypoint;
    }

    public void setFooter07Waypoint(Object mFooter07Waypoint) {
        this.mFooter07Waypoint = mFooter07Waypoint;
    }

    /**
     * Footer slot 00 request, returned exactly as stored.
     */
    public Object getFooter00Request() {
        return mFooter00Request;
    }

    public void setFooter00Request(Object mFooter00Request) {
        this.mFooter00Request = mFooter00Request;
    }

    public Object getFooter01Request() {
        return mFooter01Request;
    }

    public void setFooter01Request(Object mFooter01Request) {
        this.mFooter01Request = mFooter01Request;
    }

    public Object getFooter02Request() {
        return mFooter02Request;
    }

    public void setFooter02Request(Object mFooter02Request) {
        this.mFooter02Request = mFooter02Request;
    }

    public Object getFooter03Request() {
        return mFooter03Request;
    }

    public void setFooter03Request(Object mFooter03Request) {
        this.mFooter03Request = mFooter03Request;
    }

    public Object getFooter04Request() {
        return mFooter04Request;
    }

    public void setFooter04Request(Object mFooter04Request) {
        this.mFooter04Request = mFooter04Request;
    }

    public Object getFooter05Request() {
        return mFooter05Request;
    }

    public void setFooter05Request(Object mFooter05Request) {
        this.mFooter05Request = mFooter05Request;
    }

    public Object getFooter06Request() {
        return mFooter06Request;
    }

    public void setFooter06Request(Object mFooter06Request) {
        this.mFooter06Request = mFooter06Request;
    }

    public Object getFooter07Request() {
        return mFooter07Request;
    }

    /**
     * Last slot setter. Like every setter here it assigns directly, with no validation, and is
     * independent of fromJSON's guards.
     */
    public void setFooter07Request(Object mFooter07Request) {
        this.mFooter07Request = mFooter07Request;
    }


    /**
     * Merges jsonObject into this instance, touching only keys JSONUtils.has reports present. On a
     * fresh instance this fills the defaults, and called again it layers newer values over older
     * ones. Element and the item-level index, waypoint and request are never read. Each key writes
     * its own field, so block order only matters when something throws: fields handled before the
     * failing key are already updated and later ones keep their old values.
     */
    public void fromJSON(JSONObject jsonObject) {

        // A cast from Object to int unboxes through Integer. A Tag value arriving as Long, Double
        // or String throws ClassCastException, and a null throws NullPointerException.
        if (JSONUtils.has(jsonObject, "Tag")) {
            setTag((int) JSONUtils.get(jsonObject, "Tag"));
        }

        // The value is cast to String only after the null check, so a null leaves the URL as it
        // was, while a non-String value still throws ClassCastException.
        if (JSONUtils.has(jsonObject, "RemoteUrl")) {
            Object temp = JSONUtils.get(jsonObject, "RemoteUrl");
            if (temp != null) {
                setRemoteUrl((String) temp);
            }
        }

        // Same Integer-unboxing requirement as Tag. For example, "Header": 1 sets true, while
        // "Header": 0 sets false and overwrites an earlier true.
        if (JSONUtils.has(jsonObject, "Header")) {
            int temp = (int) JSONUtils.get(jsonObject, "Header");
            setHeader(temp == 1);
        }

        // Color strings go through Color.parseColor. For example, "#FF0000" becomes 0xFFFF0000
        // with alpha filled in as opaque, and "#80FF0000" keeps alpha 0x80. A null or empty string
        // skips the setter and keeps the current color, while a string parseColor cannot read
        // throws IllegalArgumentException and stops the rest of fromJSON.
        if (JSONUtils.has(jsonObject, "HeaderResourceLayout00Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "HeaderResourceLayout00Color");
            // equalsIgnoreCase against "" acts as an emptiness test. A string of spaces is not
            // empty and reaches parseColor unchanged.
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setHeaderResourceLayout00Color(Color.parseColor(temp));
            }
        }

        // Slots 01 to 07 repeat the same null/empty guard and parse with their own key. A bad
        // value in one slot does not reset slots already parsed.
        if (JSONUtils.has(jsonObject, "HeaderResourceLayout01Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "HeaderResourceLayout01Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setHeaderResourceLayout01Color(Color.parseColor(temp));
            }
        }

        if (JSONUtils.has(jsonObject, "HeaderResourceLayout02Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "HeaderResourceLayout02Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setHeaderResourceLayout02Color(Color.parseColor(temp));
            }
        }

        if (JSONUtils.has(jsonObject, "HeaderResourceLayout03Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "HeaderResourceLayout03Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setHeaderResourceLayout03Color(Color.parseColor(temp));
            }
        }

        if (JSONUtils.has(jsonObject, "HeaderResourceLayout04Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "HeaderResourceLayout04Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setHeaderResourceLayout04Color(Color.parseColor(temp));
            }
        }

        if (JSONUtils.has(jsonObject, "HeaderResourceLayout05Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "HeaderResourceLayout05Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setHeaderResourceLayout05Color(Color.parseColor(temp));
            }
        }

        if (JSONUtils.has(jsonObject, "HeaderResourceLayout06Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "HeaderResourceLayout06Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setHeaderResourceLayout06Color(Color.parseColor(temp));
            }
        }

        // Header slot 07 is the last header color. After this block, every header color holds
        // either a parsed value or its previous value.
        if (JSONUtils.has(jsonObject, "HeaderResourceLayout07Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "HeaderResourceLayout07Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setHeaderResourceLayout07Color(Color.parseColor(temp));
            }
        }

        // Footer colors use the identical guard and parse, keyed "FooterResourceLayoutNNColor". A
        // header color of the same number is not consulted.
        if (JSONUtils.has(jsonObject, "FooterResourceLayout00Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "FooterResourceLayout00Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setFooterResourceLayout00Color(Color.parseColor(temp));
            }
        }

        if (JSONUtils.has(jsonObject, "FooterResourceLayout01Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "FooterResourceLayout01Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setFooterResourceLayout01Color(Color.parseColor(temp));
            }
        }

        if (JSONUtils.has(jsonObject, "FooterResourceLayout02Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "FooterResourceLayout02Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setFooterResourceLayout02Color(Color.parseColor(temp));
            }
        }

        if (JSONUtils.has(jsonObject, "FooterResourceLayout03Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "FooterResourceLayout03Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setFooterResourceLayout03Color(Color.parseColor(temp));
            }
        }

        if (JSONUtils.has(jsonObject, "FooterResourceLayout04Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "FooterResourceLayout04Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setFooterResourceLayout04Color(Color.parseColor(temp));
            }
        }

        if (JSONUtils.has(jsonObject, "FooterResourceLayout05Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "FooterResourceLayout05Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setFooterResourceLayout05Color(Color.parseColor(temp));
            }
        }

        if (JSONUtils.has(jsonObject, "FooterResourceLayout06Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "FooterResourceLayout06Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setFooterResourceLayout06Color(Color.parseColor(temp));
            }
        }

        // Footer slot 07 is the last color key. A parse failure here still leaves every header and
        // earlier footer color updated.
        if (JSONUtils.has(jsonObject, "FooterResourceLayout07Color")) {
            String temp = (String) JSONUtils.get(jsonObject, "FooterResourceLayout07Color");
            if ((temp != null) && (!"".equalsIgnoreCase(temp))) {
                setFooterResourceLayout07Color(Color.parseColor(temp));
            }
        }

        // Texts have no null or empty filter, so a present key always overwrites. "" in JSON
        // clears a slot text, and a non-String value such as a number throws ClassCastException.
        if (JSONUtils.has(jsonObject, "Header00Text")) {
            setHeader00Text((String) JSONUtils.get(jsonObject, "Header00Text"));
        }

        if (JSONUtils.has(jsonObject, "Header01Text")) {
            setHeader01Text((String) JSONUtils.get(jsonObject, "Header01Text"));
        }

        if (JSONUtils.has(jsonObject, "Header02Text")) {
            setHeader02Text((String) JSONUtils.get(jsonObject, "Header02Text"));
        }

        if (JSONUtils.has(jsonObject, "Header03Text")) {
            setHeader03Text((String) JSONUtils.get(jsonObject, "Header03Text"));
        }

        if (JSONUtils.has(jsonObject, "Header04Text")) {
            setHeader04Text((String) JSONUtils.get(jsonObject, "Header04Text"));
        }

        if (JSONUtils.has(jsonObject, "Header05Text")) {
            setHeader05Text((String) JSONUtils.get(jsonObject, "Header05Text"));
        }

        if (JSONUtils.has(jsonObject, "Header06Text")) {
            setHeader06Text((String) JSONUtils.get(jsonObject, "Header06Text"));
        }

        // Header slot 07 text. After it, all eight header texts reflect the JSON where present.
        if (JSONUtils.has(jsonObject, "Header07Text")) {
            setHeader07Text((String) JSONUtils.get(jsonObject, "Header07Text"));
        }

        // Footer texts follow the same unfiltered overwrite as header texts.
        if (JSONUtils.has(jsonObject, "Footer00Text")) {
            setFooter00Text((String) JSONUtils.get(jsonObject, "Footer00Text"));
        }

        if (JSONUtils.has(jsonObject, "Footer01Text")) {
            setFooter01Text((String) JSONUtils.get(jsonObject, "Footer01Text"));
        }

        if (JSONUtils.has(jsonObject, "Footer02Text")) {
            setFooter02Text((String) JSONUtils.get(jsonObject, "Footer02Text"));
        }

        if (JSONUtils.has(jsonObject, "Footer03Text")) {
            setFooter03Text((String) JSONUtils.get(jsonObject, "Footer03Text"));
        }

        if (JSONUtils.has(jsonObject, "Footer04Text")) {
            setFooter04Text((String) JSONUtils.get(jsonObject, "Footer04Text"));
        }

        if (JSONUtils.has(jsonObject, "Footer05Text")) {
            setFooter05Text((String) JSONUtils.get(jsonObject, "Footer05Text"));
        }

        if (JSONUtils.has(jsonObject, "Footer06Text")) {
            setFooter06Text((String) JSONUtils.get(jsonObject, "Footer06Text"));
        }

        if (JSONUtils.has(jsonObject, "Footer07Text")) {
            setFooter07Text((String) JSONUtils.get(jsonObject, "Footer07Text"));
        }

        // Index values are stored uncast, so a number, string, nested object or array is accepted
        // as JSONUtils.get returns it. None of these blocks can fail a cast, and a present key
        // whose value comes back null replaces an earlier value with null.
        if (JSONUtils.has(jsonObject, "Header00Index")) {
            setHeader00Index(JSONUtils.get(jsonObject, "Header00Index"));
        }
        if (JSONUtils.has(jsonObject, "Header01Index")) {
            setHeader01Index(JSONUtils.get(jsonObject, "Header01Index"));
        }
        if (JSONUtils.has(jsonObject, "Header02Index")) {
            setHeader02Index(JSONUtils.get(jsonObject, "Header02Index"));
        }
        if (JSONUtils.has(jsonObject, "Header03Index")) {
            setHeader03Index(JSONUtils.get(jsonObject, "Header03Index"));
        }
        if (JSONUtils.has(jsonObject, "Header04Index")) {
            setHeader04Index(JSONUtils.get(jsonObject, "Header04Index"));
        }
        if (JSONUtils.has(jsonObject, "Header05Index")) {
            setHeader05Index(JSONUtils.get(jsonObject, "Header05Index"));
        }
        if (JSONUtils.has(jsonObject, "Header06Index")) {
            setHeader06Index(JSONUtils.get(jsonObject, "Header06Index"));
        }
        if (JSONUtils.has(jsonObject, "Header07Index")) {
            setHeader07Index(JSONUtils.get(jsonObject, "Header07Index"));
        }

        // Header waypoints use the same uncast pass-through as the index values.
        if (JSONUtils.has(jsonObject, "Header00Waypoint")) {
            setHeader00Waypoint(JSONUtils.get(jsonObject, "Header00Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Header01Waypoint")) {
            setHeader01Waypoint(JSONUtils.get(jsonObject, "Header01Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Header02Waypoint")) {
            setHeader02Waypoint(JSONUtils.get(jsonObject, "Header02Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Header03Waypoint")) {
            setHeader03Waypoint(JSONUtils.get(jsonObject, "Header03Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Header04Waypoint")) {
            setHeader04Waypoint(JSONUtils.get(jsonObject, "Header04Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Header05Waypoint")) {
            setHeader05Waypoint(JSONUtils.get(jsonObject, "Header05Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Header06Waypoint")) {
            setHeader06Waypoint(JSONUtils.get(jsonObject, "Header06Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Header07Waypoint")) {
            setHeader07Waypoint(JSONUtils.get(jsonObject, "Header07Waypoint"));
        }

        // Footer index values are stored uncast into their own fields, so header and footer slots
        // of the same number never share a value.
        if (JSONUtils.has(jsonObject, "Footer00Index")) {
            setFooter00Index(JSONUtils.get(jsonObject, "Footer00Index"));
        }
        if (JSONUtils.has(jsonObject, "Footer01Index")) {
            setFooter01Index(JSONUtils.get(jsonObject, "Footer01Index"));
        }
        if (JSONUtils.has(jsonObject, "Footer02Index")) {
            setFooter02Index(JSONUtils.get(jsonObject, "Footer02Index"));
        }
        if (JSONUtils.has(jsonObject, "Footer03Index")) {
            setFooter03Index(JSONUtils.get(jsonObject, "Footer03Index"));
        }
        if (JSONUtils.has(jsonObject, "Footer04Index")) {
            setFooter04Index(JSONUtils.get(jsonObject, "Footer04Index"));
        }
        if (JSONUtils.has(jsonObject, "Footer05Index")) {
            setFooter05Index(JSONUtils.get(jsonObject, "Footer05Index"));
        }
        if (JSONUtils.has(jsonObject, "Footer06Index")) {
            setFooter06Index(JSONUtils.get(jsonObject, "Footer06Index"));
        }
        if (JSONUtils.has(jsonObject, "Footer07Index")) {
            setFooter07Index(JSONUtils.get(jsonObject, "Footer07Index"));
        }

        // Footer waypoints use the same pass-through. A present key always replaces the slot, even
        // with null.
        if (JSONUtils.has(jsonObject, "Footer00Waypoint")) {
            setFooter00Waypoint(JSONUtils.get(jsonObject, "Footer00Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Footer01Waypoint")) {
            setFooter01Waypoint(JSONUtils.get(jsonObject, "Footer01Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Footer02Waypoint")) {
            setFooter02Waypoint(JSONUtils.get(jsonObject, "Footer02Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Footer03Waypoint")) {
            setFooter03Waypoint(JSONUtils.get(jsonObject, "Footer03Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Footer04Waypoint")) {
            setFooter04Waypoint(JSONUtils.get(jsonObject, "Footer04Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Footer05Waypoint")) {
            setFooter05Waypoint(JSONUtils.get(jsonObject, "Footer05Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Footer06Waypoint")) {
            setFooter06Waypoint(JSONUtils.get(jsonObject, "Footer06Waypoint"));
        }
        if (JSONUtils.has(jsonObject, "Footer07Waypoint")) {
            setFooter07Waypoint(JSONUtils.get(jsonObject, "Footer07Waypoint"));
        }

        // Header requests use the same uncast pass-through. They are processed after all index and
        // waypoint keys, which matters only for which fields are already written if an earlier
        // block throws.
        if (JSONUtils.has(jsonObject, "Header00Request")) {
            setHeader00Request(JSONUtils.get(jsonObject, "Header00Request"));
        }
        if (JSONUtils.has(jsonObject, "Header01Request")) {
            setHeader01Request(JSONUtils.get(jsonObject, "Header01Request"));
        }
        if (JSONUtils.has(jsonObject, "Header02Request")) {
            setHeader02Request(JSONUtils.get(jsonObject, "Header02Request"));
        }
        if (JSONUtils.has(jsonObject, "Header03Request")) {
            setHeader03Request(JSONUtils.get(jsonObject, "Header03Request"));
        }
        if (JSONUtils.has(jsonObject, "Header04Request")) {
            setHeader04Request(JSONUtils.get(jsonObject, "Header04Request"));
        }
        if (JSONUtils.has(jsonObject, "Header05Request")) {
            setHeader05Request(JSONUtils.get(jsonObject, "Header05Request"));
        }
        if (JSONUtils.has(jsonObject, "Header06Request")) {
            setHeader06Request(JSONUtils.get(jsonObject, "Header06Request"));
        }
        if (JSONUtils.has(jsonObject, "Header07Request")) {
            setHeader07Request(JSONUtils.get(jsonObject, "Header07Request"));
        }

        // Footer requests are the final group. Once this block finishes without an exception,
        // every recognised key present in jsonObject has been applied.
        if (JSONUtils.has(jsonObject, "Footer00Request")) {
            setFooter00Request(JSONUtils.get(jsonObject, "Footer00Request"));
        }
        if (JSONUtils.has(jsonObject, "Footer01Request")) {
            setFooter01Request(JSONUtils.get(jsonObject, "Footer01Request"));
        }
        if (JSONUtils.has(jsonObject, "Footer02Request")) {
            setFooter02Request(JSONUtils.get(jsonObject, "Footer02Request"));
        }
        if (JSONUtils.has(jsonObject, "Footer03Request")) {
            setFooter03Request(JSONUtils.get(jsonObject, "Footer03Request"));
        }
        if (JSONUtils.has(jsonObject, "Footer04Request")) {
            setFooter04Request(JSONUtils.get(jsonObject, "Footer04Request"));
        }
        if (JSONUtils.has(jsonObject, "Footer05Request")) {
            setFooter05Request(JSONUtils.get(jsonObject, "Footer05Request"));
        }
        if (JSONUtils.has(jsonObject, "Footer06Request")) {
            setFooter06Request(JSONUtils.get(jsonObject, "Footer06Request"));
        }
        // Footer slot 07 request is the last key read. Any other keys in jsonObject are ignored.
        if (JSONUtils.has(jsonObject, "Footer07Request")) {
            setFooter07Request(JSONUtils.get(jsonObject, "Footer07Request"));
        }

    }


}
