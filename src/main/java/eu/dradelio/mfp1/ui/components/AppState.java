/*
 * Holds app-wide state in static fields of one class: the main activity, device and server
 * details, the current print job, preview and crop geometry, connection and print-option flags,
 * and lists passed between screens. Fields are public and can be read or written directly or
 * through static getters and setters. Most of these accessors are one line and add no checks. The
 * few methods with logic manage pending lists. Pending names and rects are copied into lists owned
 * here and reported as null when empty, while the pending strings list is created on first use.
 */
package eu.dradelio.mfp1.ui.components;

import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import eu.dradelio.mfp1.core.PrintSetting;
import eu.dradelio.mfp1.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so one copy of each value is shared by all callers in the process and
 * lasts until a setter, a direct write or the end of the process replaces it.
 */
public class AppState {
    public static PrintSetting profile;

    /**
     * A reference to the activity, set by setMainActivity and kept until it is replaced.
     */
    public static MainActivity mainActivity;

    /**
     * Default text that setNotFoundText can replace.
     */
    public static String notFoundText = "not found";
    public static String lastError;
    /**
     * -1 until setLastError runs; that method always stores the message and the code together.
     */
    public static int lastErrorCode = -1;
    public static int maxCopies;
    public static boolean autoStart = true;
    /**
     * Both start as empty strings, not null, so their getters return "" until a setter runs.
     */
    public static String searchText = "";
    public static String replaceText = "";

    public static String deviceName;
    public static String deviceAddress;
    public static String deviceModel;
    public static String deviceId;
    public static String serverUrl;
    public static String serverToken;
    public static String userName;
    public static String userPassword;

    public static String printJobName;
    /**
     * Filled together with printJobName and printDestination by setPrintJob.
     */
    public static int printCopies;
    public static String printDestination;

    public static Uri cameraUri;
    public static Uri lastUri;
    public static Rect cropRect;
    public static Rect previewRect;
    /**
     * touchPoint and touchActive are private, so they are reached only through setTouchPoint,
     * setTouchActive and their getters.
     */
    private static Point touchPoint;
    private static boolean touchActive;
    private static float pinchX;
    private static float pinchY;
    /**
     * Starts at 1.0f; setZoom stores any value without a range check.
     */
    private static float zoom = 1.0f;
    private static float panX;
    private static float panY;
    public static int selectedIndex;
    public static boolean autoRotate = true;
    /**
     * Holds the caller's own list, not a copy, so later changes to that list show here.
     */
    public static ArrayList<Uri> uriList;
    public static boolean connected;
    public static boolean loggedIn;
    public static boolean offline;
    public static boolean duplex;
    public static boolean color;
    public static int paperWidth;
    public static int paperHeight;
    public static boolean landscape;
    public static boolean grayscale;
    public static boolean collate;
    private static boolean rotating;
    public static int currentPage;

    public static int scanMode;
    public static boolean debugMode;
    public static boolean saved;
    public static boolean autoFeed;
    /**
     * Null until addPendingString, getPendingStrings or clearPendingStrings first creates it.
     */
    public static ArrayList<String> pendingStrings;
    /**
     * retryCount and timeout both start at -1 and keep that value until their setters run.
     */
    public static int retryCount = -1;
    public static int timeout = -1;
    public static boolean enabled = true;

    /**
     * These three lists are replaced together by setAlertData.
     */
    public static ArrayList<String> alertTitles;
    public static ArrayList<Integer> alertCodes;
    public static ArrayList<String> alertMessages;
    public static ArrayList<String> paperNames;
    public static ArrayList<Integer> paperSizes;
    public static boolean cancelled;
    public static boolean busy;
    public static String locale;
    public static boolean printerReady;
    public static boolean dirty;
    public static int pageLimit;
    public static int columnLimit;
    public static ArrayList<String> pendingNames;
    public static ArrayList<Rect> pendingRects;
    /**
     * An independent flag: it changes only through setHasPending or a direct write and is not
     * derived from pendingNames or pendingRects.
     */
    public static boolean hasPending;
    public static Uri pickedUri;
    public static String pickedName;
    public static List<SsidItem> entries;
    /**
     * Starts true, like showPreview and showThumbnails.
     */
    public static boolean verbose = true;
    public static String pendingLabel;
    public static String subtitle;
    public static String title;
    public static ArrayList<String> recentFiles;
    public static ArrayList<String> favoriteFiles;
    public static ArrayList<Integer> pageNumbers;
    public static ArrayList<Integer> pageOffsets;
    public static boolean showPreview = true;
    public static boolean showThumbnails = true;
    public static ArrayList<Byte> byteList;
    public static boolean finished;
    public static boolean stopped;
    public static String pdfUrl;
    public static boolean fastShutdown;
    public static float dpiX;
    public static float dpiY;
    public static float displayWidthInches;
    public static float displayHeightInches;
    public static boolean largeDevice;
    public static String firmwareVersionText;
    public static String printerAttr2401;
    public static boolean permissionRequesting;
    public static boolean alignmentRequested;
    public static boolean uiReady;
    public static String easySetupSsid = "";

    public static String getSearchText()
    {
        return searchText;
    }

    public static void setSearchText(String value)
    {
        searchText = value;
    }

    public static String getReplaceText()
    {
        return replaceText;
    }

    public static void setReplaceText(String value)
    {
        replaceText = value;
    }

    public static String getDeviceName()
    {
        return deviceName;
    }

    public static void setDeviceAddress(String value)
    {
        deviceAddress = value;
    }

    public static String getDeviceAddress()
    {
        return deviceAddress;
    }

    public static void setDeviceName(String value)
    {
        deviceName = value;
    }

    public static String getDeviceId()
    {
        return deviceId;
    }

    public static void setDeviceId(String value)
    {
        deviceId = value;
    }

    public static String getDeviceModel()
    {
        return deviceModel;
    }

    public static void setDeviceModel(String value)
    {
        deviceModel = value;
    }

    public static String getServerUrl()
    {
        return serverUrl;
    }

    public static void setServerUrl(String value)
    {
        serverUrl = value;
    }

    public static String getServerToken()
    {
        return serverToken;
    }

    public static void setServerToken(String value)
    {
        serverToken = value;
    }

    public static float getZoom()
    {
        return zoom;
    }

    public static void setZoom(float value)
    {
        zoom = value;
    }

    public static Rect getPreviewRect() {
        return previewRect;
    }

    /**
     * Stores the Rect object itself, so later changes by the caller also change previewRect;
     * setCropRect and setTouchPoint keep their arguments the same way.
     */
    public static void setPreviewRect(Rect rect) {
        previewRect = rect;
    }

    public static void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public static void setTouchPoint(Point point) {
        touchPoint = point;
    }

    public static void setCropRect(Rect rect) {
        cropRect = rect;
    }

    public static void setCameraUri(Uri uri) { cameraUri = uri; }

    public static Uri getCameraUri() { return cameraUri; }

    public static void setMainActivity(MainActivity activity) { mainActivity = activity; }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Creates the list on first use; null and duplicate strings are kept as given, in call order.
     */
    public static void addPendingString(String string) {
        if (pendingStrings == null) pendingStrings = new ArrayList<>();
        pendingStrings.add(string);
    }

    public static void setLastError(String error, int code) {
        lastError = error;
        lastErrorCode = code;
    }

    public static String getLastError() {
        return lastError;
    }

    public static int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * Replaces all three job fields at once; copies is stored without any range check.
     */
    public static void setPrintJob(String jobName, int copies, String destination) {
        printJobName = jobName;
        printCopies = copies;
        printDestination = destination;
    }

    public static String getPrintJobName() { return printJobName; }

    public static String getPrintDestination() { return printDestination; }

    public static int getPrintCopies() { return printCopies; }

    public static void setUriList(ArrayList<Uri> uriList2) { uriList = uriList2; }

    public static void setConnected(boolean value) { connected = value; }

    public static void setLoggedIn(boolean value) { loggedIn = value; }

    public static void setOffline(boolean value) { offline = value; }

    public static void setDuplex(boolean value) { duplex = value; }

    public static void setColor(boolean value) { color = value; }

    public static void setPaperWidth(int value) { paperWidth = value; }

    public static void setPaperHeight(int value) { paperHeight = value; }

    public static void setLandscape(boolean value) { landscape = value; }

    public static void setTouchActive(boolean value) { touchActive = value; }

    public static void setPinch(float x, float y) { pinchX = x; pinchY = y; }

    public static void setPan(float x, float y) { panX = x; panY = y; }

    /**
     * Copies the given names into a list owned here, replacing earlier ones, so later changes to
     * the caller's list do not show. A null argument makes addAll throw NullPointerException and
     * leaves the list empty.
     */
    public static void setPendingNames(ArrayList<String> names) {
        if (pendingNames == null) pendingNames = new ArrayList<>();
        else pendingNames.clear();
        pendingNames.addAll(names);
    }

    /**
     * Same copy-and-replace rule as setPendingNames, for rectangles.
     */
    public static void setPendingRects(ArrayList<Rect> rects) {
        if (pendingRects == null) pendingRects = new ArrayList<>();
        else pendingRects.clear();
        pendingRects.addAll(rects);
    }

    /**
     * Returns null both when names were never set and when the list is empty, so callers need one
     * null check. Otherwise it returns the internal list itself, and edits to it change what is
     * stored.
     */
    public static ArrayList<String> getPendingNames() {
        if (pendingNames == null) return null;
        if (pendingNames.size() == 0) return null;
        return pendingNames;
    }

    /**
     * Same null-when-empty rule as getPendingNames.
     */
    public static ArrayList<Rect> getPendingRects() {
        if (pendingRects == null) return null;
        if (pendingRects.size() == 0) return null;
        return pendingRects;
    }

    /**
     * Leaves an empty, non-null list, yet getPendingNames still reports null until names are set
     * again.
     */
    public static void clearPendingNames() {
        if (pendingNames == null) pendingNames = new ArrayList<>();
        pendingNames.clear();
    }

    public static void clearPendingRects() {
        if (pendingRects == null) pendingRects = new ArrayList<>();
        pendingRects.clear();
    }

    /**
     * The argument order is name first, then uri.
     */
    public static void setPickedUri(String name, Uri uri) {
        pickedUri = uri;
        pickedName = name;
    }

    public static void setAutoFeed(boolean value) {
        autoFeed = value;
    }

    /**
     * The first call on a null field creates an empty list but still returns null; every later
     * call returns that list, even while it is empty. For example, the calls return null, then an
     * empty list, then a list holding "a" after addPendingString("a").
     */
    public static ArrayList<String> getPendingStrings() {
        if (pendingStrings == null) {
            pendingStrings = new ArrayList<>();
            return null;
        }
        return pendingStrings;
    }

    /**
     * Afterwards the list is non-null and empty, so getPendingStrings returns an empty list rather
     * than null.
     */
    public static void clearPendingStrings() {
        if (pendingStrings == null) pendingStrings = new ArrayList<>();
        else pendingStrings.clear();
    }

    public static void setPendingLabel(String label) {
        pendingLabel = label;
    }

    public static String getPendingLabel() {
        return pendingLabel;
    }

    /**
     * Stores both caller lists by reference; nothing here checks that names and sizes have the
     * same length.
     */
    public static void setPaperInfo(ArrayList<String> names, ArrayList<Integer> sizes) {
        paperNames = names;
        paperSizes = sizes;
    }

    public static ArrayList<String> getPaperNames() { return paperNames; }

    public static ArrayList<Integer> getPaperSizes() { return paperSizes; }

    public static boolean isTouchActive() {
        return touchActive;
    }

    public static Point getTouchPoint() {
        return touchPoint;
    }

    public static Rect getCropRect() {
        return cropRect;
    }

    /**
     * The three fields end up holding the caller's own lists; a null argument leaves that field
     * null.
     */
    public static void setAlertData(ArrayList<String> titles, ArrayList<Integer> codes, ArrayList<String> messages) {
        alertTitles = null;
        alertCodes = null;
        alertMessages = null;
        alertTitles = titles;
        alertCodes = codes;
        alertMessages = messages;
    }

    /**
     * Return the stored lists directly, or null before setAlertData has run.
     */
    public static ArrayList<String> getAlertTitles() { return alertTitles; }

    public static ArrayList<String> getAlertMessages() { return alertMessages; }

    public static boolean isAutoFeed() {
        return autoFeed;
    }

    public static void setRetryCount(int value) { retryCount = value; }

    public static void setTimeout(int value) { timeout = value; }

    public static void setEnabled(boolean value) { enabled = value; }

    public static void setDebugMode(boolean value) { debugMode = value; }

    public static void setFinished(boolean value) { finished = value; }

    public static void setPrinterReady(boolean value) { printerReady = value; }

    public static void setDirty(boolean value) { dirty = value; }

    /**
     * Stores the locale text as given; nothing here parses or checks it.
     */
    public static void setLocale(String value) {
        locale = value;
    }

    public static void setBusy(boolean value) { busy = value; }

    public static void setCancelled(boolean value) { cancelled = value; }

    public static void setNotFoundText(String value) { notFoundText = value; }

    /**
     * pageNumbers and pageOffsets are stored and returned by reference, and nothing here relates
     * one to the other.
     */
    public static void setPageNumbers(ArrayList<Integer> value) { pageNumbers = value; }

    public static ArrayList<Integer> getPageNumbers() { return pageNumbers; }

    public static void setPageOffsets(ArrayList<Integer> value) { pageOffsets = value; }

    public static ArrayList<Integer> getPageOffsets() { return pageOffsets; }

    /**
     * maxCopies starts at 0 and, like pageLimit and columnLimit, accepts any int.
     */
    public static void setMaxCopies(int value) { maxCopies = value; }

    public static void setPageLimit(int value) { pageLimit = value; }

    public static void setColumnLimit(int value)
    {
        columnLimit = value;
    }

    /**
     * recentFiles and favoriteFiles are separate lists held by reference; this class never adds to
     * them or removes from them.
     */
    public static void setRecentFiles(ArrayList<String> value) { recentFiles = value; }

    public static ArrayList<String> getRecentFiles() { return recentFiles; }

    public static void setFavoriteFiles(ArrayList<String> value) { favoriteFiles = value; }

    public static ArrayList<String> getFavoriteFiles() { return favoriteFiles; }

    /**
     * The name and password are held as plain strings in static fields until replaced.
     */
    public static void setUserName(String value) { userName = value; }

    public static String getUserName() { return userName; }

    public static void setUserPassword(String value) { userPassword = value; }

    public static String getUserPassword() { return userPassword; }

    /**
     * Stores the caller's list by reference; getEntries returns that same list.
     */
    public static void setEntries(List<SsidItem> value)
    {
        entries = value;
    }

    /**
     * title and subtitle have no default and are null until set.
     */
    public static void setTitle(String value) { title = value; }

    public static String getTitle() {
        return title;
    }

    public static void setSubtitle(String value) { subtitle = value; }

    public static String getSubtitle() {
        return subtitle;
    }

    public static void setShowPreview(boolean value) { showPreview = value; }

    public static void setShowThumbnails(boolean value) { showThumbnails = value; }

    public static void setSaved(boolean value) { saved = value; }

    /**
     * scanMode is 0 until this is called.
     */
    public static void setScanMode(int value) { scanMode = value; }

    public static int getScanMode() { return scanMode; }

    public static ArrayList<Byte> getByteList() { return byteList; }

    public static boolean isBusy() { return busy; }

    public static boolean isCancelled() { return cancelled; }

    public static boolean isDirty() { return dirty; }

    public static boolean isPrinterReady() { return printerReady; }

    public static boolean isConnected() { return connected; }

    public static boolean isLoggedIn() { return loggedIn; }

    public static boolean isOffline() { return offline; }

    public static boolean isDuplex() { return duplex; }

    public static boolean isColor() { return color; }

    public static boolean isLandscape() { return landscape; }

    public static boolean isGrayscale() { return grayscale; }

    /**
     * paperWidth and paperHeight are 0 until their setters run.
     */
    public static int getPaperWidth() { return paperWidth; }

    public static int getPaperHeight() { return paperHeight; }

    public static String getLocale() { return locale; }

    public static boolean isFinished() { return finished; }

    public static int getPageLimit() { return pageLimit; }

    public static int getColumnLimit() { return columnLimit; }

    public static boolean isShowPreview() { return showPreview; }

    public static boolean isShowThumbnails() { return showThumbnails; }

    public static int getTimeout() { return timeout; }

    public static int getRetryCount() { return retryCount; }

    public static void setHasPending(boolean value) { hasPending = value; }

    public static boolean hasPending() { return hasPending; }

    public static void setVerbose(boolean value) { verbose = value; }

    public static boolean isVerbose() { return verbose; }

    public static List<SsidItem> getEntries() { return entries; }

    public static void setAutoStart(boolean value) { autoStart = value; }

    /**
     * True until MainActivity selects a printer; HomeFragment opens the no-printer guide on a
     * failed search only while it holds.
     */
    public static boolean isAutoStart() { return autoStart; }

    public static void setGrayscale(boolean value) { grayscale = value; }

    public static boolean isEnabled() { return enabled; }

    public static boolean isSaved() { return saved; }

    /**
     * The PDF that MainActivity copied from a VIEW or SEND intent; HomeFragment opens it and clears
     * it with null.
     */
    public static void setPdfUrl(String value) { pdfUrl = value; }

    /**
     * Returns null until setPdfUrl stores a value.
     */
    public static String getPdfUrl() { return pdfUrl; }

    public static boolean isFastShutdown() { return fastShutdown; }

    /**
     * Stores both DPI values together; this class has no getter for them, so they are read only
     * through the public fields.
     */
    public static void setDpi(float x, float y) { dpiX = x; dpiY = y; }

    /**
     * Width and height are set together and, like the DPI values, are read only through the public
     * fields.
     */
    public static void setDisplayInches(float width, float height) { displayWidthInches = width; displayHeightInches = height; }

    /**
     * largeDevice, firmwareVersionText, printerAttr2401, permissionRequesting and uiReady likewise
     * have setters but no getters in this class.
     */
    public static void setLargeDevice(boolean value) { largeDevice = value; }

    public static void setFirmwareVersionText(String value) { firmwareVersionText = value; }

    public static void setPrinterAttr2401(String value) { printerAttr2401 = value; }

    public static void setPermissionRequesting(boolean value) { permissionRequesting = value; }

    /**
     * Starts false until this is called; isAlignmentRequested reads it back.
     */
    public static void setAlignmentRequested(boolean value) { alignmentRequested = value; }

    public static boolean isAlignmentRequested() { return alignmentRequested; }

    public static void setUiReady(boolean value) { uiReady = value; }

    /**
     * The SSID the phone was on when easy setup finished, without quotes; "" when none.
     */
    public static void setEasySetupSsid(String value) { easySetupSsid = value; }

    /**
     * Because the field starts as "", this returns a non-null value unless null was passed to
     * setEasySetupSsid.
     */
    public static String getEasySetupSsid() { return easySetupSsid; }
}
