/*
 * Probes the handset once and stores the results in a shared singleton. The probe reads the
 * platform string, vendor classes and system properties, and records a brand and model index, a
 * 64-bit capability mask, a file-access level, the heap size and identifier strings. getInstance
 * does all of this on its first call and finishes with initialize, which sets the buffer size,
 * cache limits and identifiers; init only triggers that first call. Most static query methods read
 * the shared instance directly, so getInstance must have run before them. The class also holds
 * screen-size tests through App, heap estimates, and a parser for "key: value" text used by
 * findAppProperty.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DeviceProfile {
    /**
     * Brand chosen in getInstance: -1 unknown, 0 Nokia-like, 1 Motorola, 2 Siemens, 3 Sony
     * Ericsson, 4 Samsung, 8 Palm, 9 LG, 10 K-Touch, 11 Lenovo; isPlatform and getBrandName index
     * by it.
     */
    private int brandIndex;
    /**
     * Model within the brand, -1 when none was matched; Nokia uses 2, 3, 9, 10 and 11, Sony
     * Ericsson uses 1, 6, 7 and 8, and isSeries40 groups 2, 9, 10 and 11.
     */
    private int modelIndex;
    /**
     * One bit per capability index, set by addCapability and read by hasCapability; a long holds
     * indexes 0 to 63.
     */
    private long capabilityBits;
    /**
     * Upper limit applied by clampBufferSize; initialize sets it to 512, 2048 or 20480, all within
     * short range.
     */
    private short bufferSize;
    private static DeviceProfile instance;
    public String smscNumber;
    public String imsi;
    public String imei;
    public String encoding;
    /**
     * Heap size measured after the growth probe; estimateFreeMemory later raises it to the largest
     * total it sees.
     */
    public long totalMemory;
    public String platform;
    /**
     * Starts as "?" and is replaced together with channel by setChannel.
     */
    public String displayName;
    /**
     * Filled by initialize with "brand#rest" built from App.platformName, or "?" when that name is
     * empty.
     */
    public String carrier;
    public String channel;
    public String extra;
    public boolean deviceFlag;
    /**
     * -1 no file API or permission refused, 0 JSR-75 FileConnection, 1 Motorola's, 2 Siemens';
     * hasFileConnection treats any value of 0 or more as available.
     */
    public static byte fileAccessLevel;

    private DeviceProfile() {
        // Both indexes start at -1, which the brand and model tests treat as unknown.
        this.brandIndex = -1;
        this.modelIndex = -1;
        this.capabilityBits = 0L;
        this.bufferSize = 0;
        this.smscNumber = null;
        this.imsi = null;
        this.encoding = "";
        this.totalMemory = 0L;
        this.platform = null;
        this.displayName = "?";
        this.carrier = "";
        this.channel = "";
        this.extra = "";
        this.deviceFlag = false;
    }

    /** Runs the device probe once at start-up. */
    public static void init() {
        // Called for its side effect; the returned profile is not needed here.
        getInstance();
    }

    public static final DeviceProfile getInstance() {
        // The first call does all probing; later calls return the same object without probing
        // again.
        if (DeviceProfile.instance == null) {
            final DeviceProfile deviceProfile = new DeviceProfile();
            // The instance is published before probing so the static helpers used below, such as
            // isSeries40 and isBlackBerry, read this object instead of null.
            DeviceProfile.instance = deviceProfile;
            deviceProfile.platform = getSystemProperty("microedition.platform");
            App.platformName = deviceProfile.platform;
            int n;
            // App.platformName keeps the original case but is cut at the first '/'; for example
            // "Nokia6300/07.21" becomes "Nokia6300".
            if (App.platformName != null && (n = App.platformName.indexOf(47)) != -1) {
                App.platformName = App.platformName.substring(0, n);
            }
            // From here on platform is lower case and never null, so the substring tests below
            // cannot throw.
            deviceProfile.platform = ((deviceProfile.platform != null) ? deviceProfile.platform.toLowerCase() : "");
            if (deviceProfile.platform.indexOf("nokia") != -1 || deviceProfile.platform.equals("siemens_sx1") || deviceProfile.platform.equals("sendo x") || deviceProfile.platform.equals("panasonic x700")) {
                deviceProfile.brandIndex = 0;
                // S60 is taken from the platform string or from a positive Nokia free-RAM
                // property; otherwise the checks fall through from the newest Series 40 property
                // to the oldest, and the first hit wins.
                if (deviceProfile.platform.indexOf("sw_platform=s60") != -1 || getRamFree() > 0) {
                    deviceProfile.modelIndex = 3;
                } else if (getSystemProperty("com.nokia.mid.ui.frameanimator.fps") != null) {
                    deviceProfile.modelIndex = 11;
                } else if (getSystemProperty("com.nokia.midp.impl.isa.network.databearer") != null) {
                    deviceProfile.modelIndex = 10;
                } else if (getSystemProperty("com.nokia.network.access") != null) {
                    deviceProfile.modelIndex = 9;
                } else {
                    deviceProfile.modelIndex = 2;
                }
            }
            else {
                if (deviceProfile.platform.indexOf("palm") != -1) {
                    deviceProfile.brandIndex = 8;
                }
                else if (isClassAvailable("com.siemens.mp.lcdui.Image")) {
                    deviceProfile.brandIndex = 2;
                }
                else if (isClassAvailable("com.motorola.phonebook.PhoneBookRecord") || isClassAvailable("com.motorola.Dialer") || isClassAvailable("com.motorola.phone.Dialer") || isClassAvailable("com.motorola.graphics.j3d.Light") || isClassAvailable("com.motorola.lwt.ComponentScreen") || isClassAvailable("com.motorola.game.GameScreen") || isClassAvailable("com.motorola.funlight.FunLight") || isClassAvailable("com.motorola.multimedia.Lighting") || isClassAvailable("com.motorola.io.ConnectorEvent") || isClassAvailable("com.motorola.extensions.ScalableJPGImage") || getSystemProperty("batterylevel") != null || getSystemProperty("BatteryLevel") != null) {
                    deviceProfile.brandIndex = 1;
                }
                else if (deviceProfile.platform.indexOf("sonyericsson") != -1 || deviceProfile.platform.equals("symbian os") || getSystemProperty("com.sonyericsson.IMEI") != null || getSystemProperty("com.sonyericsson.imei") != null) {
                    deviceProfile.brandIndex = 3;
                    final String property = StringUtil.getProperty("com.sonyericsson.java.platform");
                    // "sonyericsson" has twelve letters, so charAt(12) is the first character of
                    // the model; for "sonyericssonp990" it is 'p', giving model 1, which isUiq
                    // reports.
                    if ((deviceProfile.platform.length() > 12 && (deviceProfile.platform.charAt(12) == 'p' || deviceProfile.platform.indexOf("w950") != -1 || deviceProfile.platform.indexOf("w960") != -1 || deviceProfile.platform.indexOf("w958") != -1 || deviceProfile.platform.indexOf("g70") != -1 || deviceProfile.platform.indexOf("g90") != -1 || deviceProfile.platform.indexOf("m60") != -1)) || deviceProfile.platform.indexOf("p1") != -1) {
                        deviceProfile.modelIndex = 1;
                    }
                    else if (property == null) {
                        deviceProfile.modelIndex = 6;
                    }
                    else {
                        final String lowerCase = property.toLowerCase();
                        if (lowerCase.startsWith("jp-7")) {
                            deviceProfile.modelIndex = 7;
                        }
                        else if (lowerCase.startsWith("jp-8")) {
                            deviceProfile.modelIndex = 8;
                        }
                    }
                }
                else if (isClassAvailable("com.samsung.util.AudioClip") || isClassAvailable("com.samsung.util.LCDLight") || isClassAvailable("com.samsung.util.SM") || isClassAvailable("com.samsung.util.SMS") || isClassAvailable("com.samsung.util.Vibration")) {
                    deviceProfile.brandIndex = 4;
                }
                else if (deviceProfile.platform.startsWith("lg-")) {
                    deviceProfile.brandIndex = 9;
                }
                else if (deviceProfile.platform.indexOf("lenovo") != -1) {
                    deviceProfile.brandIndex = 11;
                }
                else if (deviceProfile.platform.indexOf("k-touch") != -1) {
                    deviceProfile.brandIndex = 10;
                }
            }
            // Allocate blocks until memory runs out so the heap grows, then record its total size
            if (!isSeries40() && !isBlackBerry()) {
                collectGarbage();
                // JP-7 and JP-8 phones try more blocks; the loop runs while size is at most n2, so
                // it adds n2 + 1 blocks, for example 201 × 10240 = 2,058,240 bytes, or 301 × 10240
                // = 3,082,240 bytes.
                final int n2 = (instance.isModel(7) || isJp8()) ? 300 : 200;
                final Vector<byte[]> list = new Vector<byte[]>(n2);
                try {
                    while (list.size() <= n2) {
                        list.addElement(new byte[10240]);
                    }
                }
                catch (Throwable t) {
                    collectGarbage();
                }
                // Read while the blocks are still held, so the value reflects the grown heap; the
                // blocks are released and collected afterwards.
                deviceProfile.totalMemory = Runtime.getRuntime().totalMemory();
                list.removeAllElements();
                collectGarbage();
            }
            else {
                deviceProfile.totalMemory = Runtime.getRuntime().totalMemory();
            }
            if (isClassAvailable("javax.microedition.io.file.FileConnection")) {
                DeviceProfile.fileAccessLevel = 0;
                try {
                    // On Motorola phones a denial (0) of either file permission sets the level to
                    // -1, so hasFileConnection reports no file access.
                    if (deviceProfile.isPlatform(1)) {
                        final int readPermission = WebClient.instance.checkPermission("javax.microedition.io.Connector.file.read");
                        final int writePermission = WebClient.instance.checkPermission("javax.microedition.io.Connector.file.write");
                        if (readPermission == 0 || writePermission == 0) {
                            DeviceProfile.fileAccessLevel = -1;
                        }
                    }
                }
                catch (Exception ex) {}
            }
            else if (isClassAvailable("com.motorola.io.FileConnection")) {
                DeviceProfile.fileAccessLevel = 1;
            }
            else if (isClassAvailable("com.siemens.mp.io.file.FileConnection")) {
                DeviceProfile.fileAccessLevel = 2;
            }
            final String systemProperty = getSystemProperty("supports.video.capture");
            // Needs both the property set to exactly "true" and the VideoControl class; hasCamera
            // combines this bit with the brand or model.
            if (systemProperty != null && systemProperty.equals("true") && isClassAvailable("javax.microedition.media.control.VideoControl")) {
                deviceProfile.addCapability(10);
            }
            if (isClassAvailable("com.nokia.mid.ui.DeviceControl")) {
                deviceProfile.addCapability(4);
            }
            if (isClassAvailable("javax.microedition.pim.PIM")) {
                deviceProfile.addCapability(11);
            }
            if (StringUtil.isNotEmpty(StringUtil.getProperty("microedition.chapi.version"))) {
                deviceProfile.addCapability(12);
            }
            if (StringUtil.hasClass("java.lang.Float")) {
                deviceProfile.addCapability(13);
            }
            // Any exception in the platform, image or encoding checks is ignored, and the
            // brand-based capabilities below are still set.
            try {
                if (deviceProfile.platform != null) {
                    if (deviceProfile.platform.indexOf("sonyericssonp910") != -1) {
                        deviceProfile.addCapability(3);
                        deviceProfile.addCapability(5);
                        deviceProfile.addCapability(6);
                        deviceProfile.addCapability(7);
                    }
                    else if (deviceProfile.platform.indexOf("symbian os") != -1) {
                        deviceProfile.addCapability(3);
                        deviceProfile.addCapability(7);
                    }
                    else if (deviceProfile.platform.indexOf("e61") == -1 && deviceProfile.platform.indexOf("e71") == -1) {
                        if (deviceProfile.platform.startsWith("sonyericsson")) {
                            // The twelfth character is again the first model letter, so P-series
                            // and M-series models get capability 6, which usesLetterHotkeys reads.
                            if (deviceProfile.platform.length() > 12 && (deviceProfile.platform.charAt(12) == 'p' || deviceProfile.platform.charAt(12) == 'm')) {
                                deviceProfile.addCapability(6);
                            }
                            if (deviceProfile.platform.indexOf("w550") != -1 || deviceProfile.platform.indexOf("k510") != -1) {
                                deviceProfile.addCapability(17);
                            }
                        }
                        else if (deviceProfile.platform.indexOf("s8003") != -1 || deviceProfile.platform.indexOf("s8000") != -1) {
                            deviceProfile.addCapability(5);
                            deviceProfile.addCapability(14);
                        }
                    }
                    else {
                        deviceProfile.addCapability(6);
                    }
                }
                // Capability 2 depends only on StringUtil.loadImage returning an image for "t".
                if (StringUtil.loadImage("t") != null) {
                    deviceProfile.addCapability(2);
                }
                final Image loadImage = StringUtil.loadImage("g");
                if (loadImage != null) {
                    final int height = loadImage.getHeight();
                    final int width = loadImage.getWidth();
                    final int[] array = new int[height * width];
                    loadImage.getRGB(array, 0, width, 0, 0, width, height);
                    // Only the top-left pixel is tested; a value of 0 sets capability 53, and
                    // supportsAlpha then returns false.
                    if (array[0] == 0) {
                        deviceProfile.addCapability(53);
                    }
                }
                // Checks that two GB2312-encoded characters decode to the expected code points
                ByteArrayInputStream in = null;
                InputStreamReader inputStreamReader = null;
                try {
                    in = new ByteArrayInputStream(new byte[] { -42, -48, -71, -6 });
                    inputStreamReader = new InputStreamReader(in, "gb2312");
                    // Both characters must decode to the expected values for capability 9; the &&
                    // stops after a first mismatch.
                    if (inputStreamReader.read() == 20013 && inputStreamReader.read() == 22269) {
                        deviceProfile.addCapability(9);
                    }
                }
                catch (UnsupportedEncodingException ex) {
                    // gb2312 is not available on this device
                }
                finally {
                    // Both streams are closed in finally, whether decoding succeeded or threw.
                    StringUtil.closeQuietly(in);
                    if (inputStreamReader != null) {
                        try {
                            inputStreamReader.close();
                        }
                        catch (Exception ex) {}
                    }
                }
            }
            catch (Exception ex) {}
            // Unlike the tests above, the following ones depend only on the brand, model and
            // platform string, and they sit outside the try block.
            if (instance.isPlatform(0) || instance.isPlatform(3)) {
                deviceProfile.addCapability(19);
            }
            if (instance.isPlatform(3)) {
                deviceProfile.addCapability(20);
            }
            if (instance.isPlatform(4) && deviceProfile.platform.indexOf("s5230c") != -1) {
                deviceProfile.addCapability(21);
            }
            if (isSamsung() && (deviceProfile.platform.indexOf("s8003") != -1 || deviceProfile.platform.indexOf("s8000") != -1)) {
                deviceProfile.addCapability(22);
            }
            if (isSamsung()) {
                deviceProfile.addCapability(31);
            }
            if (isNokia() || isSamsung() || isBlackBerry() || isMotorola() || isSonyEricsson() || isSiemens()) {
                deviceProfile.addCapability(23);
            }
            if (isSamsung() && deviceProfile.platform.indexOf("m8800") != -1) {
                deviceProfile.addCapability(30);
            }
            if (isNokia() || deviceProfile.platform.indexOf("p50") != -1) {
                deviceProfile.addCapability(29);
            }
            if (!isNokia()) {
                deviceProfile.addCapability(24);
            }
            if (isSamsung()) {
                deviceProfile.addCapability(50);
            }
            if (isSeries40()) {
                deviceProfile.addCapability(25);
            }
            // Grouped as equals("i60") || (isLenovo() && "p50" found), because && binds tighter
            // than ||.
            if (deviceProfile.platform.equals("i60") || isLenovo() && deviceProfile.platform.indexOf("p50") != -1) {
                deviceProfile.addCapability(32);
            }
            // A phone of unknown brand gets capabilities 33 to 40; Samsung gets 34, 36, 37 and 39,
            // and Lenovo gets 37.
            if (isUnknownBrand()) {
                deviceProfile.addCapability(33);
            }
            if (isUnknownBrand() || isSamsung()) {
                deviceProfile.addCapability(34);
            }
            if (isUnknownBrand()) {
                deviceProfile.addCapability(35);
            }
            if (isUnknownBrand() || isSamsung()) {
                deviceProfile.addCapability(36);
            }
            if (isUnknownBrand() || isSamsung() || isLenovo()) {
                deviceProfile.addCapability(37);
            }
            if (isUnknownBrand()) {
                deviceProfile.addCapability(38);
            }
            if (isUnknownBrand() || isSamsung()) {
                deviceProfile.addCapability(39);
            }
            if (isSonyEricsson() || isUnknownBrand()) {
                deviceProfile.addCapability(40);
            }
            if (isNokia() || isSonyEricsson()) {
                deviceProfile.addCapability(41);
            }
            if (isNokia() || isSonyEricsson() || isMotorola()) {
                deviceProfile.addCapability(42);
            }
            if (!isNokia() && !isSonyEricsson()) {
                deviceProfile.addCapability(43);
            }
            if (isNokia() || isMotorola() || isSonyEricsson()) {
                deviceProfile.addCapability(44);
            }
            if (isSonyEricsson() && !isUiq()) {
                deviceProfile.addCapability(45);
            }
            if (isSamsung()) {
                deviceProfile.addCapability(46);
            }
            if (isNokia()) {
                deviceProfile.addCapability(47);
            }
            if (isNokia()) {
                deviceProfile.addCapability(48);
            }
            if (isS60()) {
                deviceProfile.addCapability(49);
            }
            if (isSamsung() && StringUtil.containsIgnoreCase(deviceProfile.platform, "gt-e3210")) {
                deviceProfile.addCapability(52);
            }
            // Runs last because initialize reads capability 52 and the brand, both settled above.
            deviceProfile.initialize();
        }
        return DeviceProfile.instance;
    }

    /**
     * Sets one bit; Java uses only the low six bits of a long shift count, so indexes must stay
     * within 0 to 63 or they would alias lower bits.
     */
    public final void addCapability(final int n) {
        this.capabilityBits |= 1L << n;
    }

    public final boolean hasCapability(final int n) {
        // For example, with bits 4 and 9 set (mask 528), hasCapability(9) returns true and
        // hasCapability(10) returns false.
        return (1L << n & this.capabilityBits) != 0x0L;
    }

    /**
     * Returns the WebClient application property when there is one; otherwise it scans the bytes
     * as "key: value" lines and returns null when the key is absent or the array is null.
     */
    public static String findAppProperty(final String s, final byte[] array) {
        String appProperty;
        if ((appProperty = WebClient.instance.getAppProperty(s)) == null && array != null) {
            // n is the read position, n2 the start of the current line (or, after a match, the
            // colon's end), and b records that the key has matched.
            int n = 0;
            int n2 = 0;
            boolean b = false;
            scan:
            while (n < array.length) {
                switch (array[n++]) {
                    case 10: {
                        // A line feed starts a new line at the next byte, so both CRLF and bare LF
                        // line ends work.
                        n2 = n;
                        continue;
                    }
                    case 13: {
                        if (b) {
                            // n2 is just past the colon and the byte after it is skipped as the
                            // separator space; for "A: b\r\n" the colon gives n2 = 2, the CR gives
                            // n = 5, and the value is one byte from index 3, "b".
                            appProperty = StringUtil.bytesToString(array, n2 + 1, n - n2 - 2);
                            b = false;
                            break scan;
                        }
                        n2 = n;
                        continue;
                    }
                    case 58: {
                        // The key runs from the line start up to the colon; later colons on a
                        // matched line are ignored because b is already true.
                        if (!b && s.equals(StringUtil.bytesToString(array, n2, n - n2 - 1))) {
                            n2 = n;
                            b = true;

                            continue;
                        }

                        continue;
                    }

                }
            }
            // A matched value that reaches the end of the data without a CR is taken up to the
            // last byte; for "A: b" this gives n2 = 2, n = 4 and one byte from index 3.
            if (b && appProperty == null) {
                appProperty = StringUtil.bytesToString(array, n2 + 1, n - n2 - 1);
            }
            return appProperty;
        }
        return appProperty;
    }

    private boolean isPlatform(final int n) {
        return this.brandIndex == n;
    }

    private boolean isModel(final int n) {
        return this.modelIndex == n;
    }

    private void initialize() {
        // Capability 52 wins over the Samsung size, so a GT-E3210 gets 512 bytes even though it is
        // a Samsung.
        this.bufferSize = (short)(instance.hasCapability(52) ? 512 : (this.isPlatform(4) ? 2048 : 20480));
        // BlackBerry gets the largest cache, heaps over 2 MiB a smaller one, and other phones keep
        // ResourceCache's own limits.
        if (isBlackBerry()) {
            ResourceCache.maxCacheBytes = 1048576;
            ResourceCache.maxEntries = 120;
        }
        else if (this.totalMemory > 2097152L) {
            ResourceCache.maxCacheBytes = 81920;
            ResourceCache.maxEntries = 80;
        }
        int n;
        // Cuts the lower-case platform at the first '/', matching the cut already made to
        // App.platformName.
        if ((n = this.platform.indexOf(47)) != -1) {
            this.platform = new StringBuffer().append(this.platform).toString().substring(0, n);
        }
        this.encoding = getSystemProperty("microedition.encoding");
        Runtime.getRuntime().totalMemory();
        // Several vendor-specific property names are passed to StringUtil.firstNonNull; the IMSI
        // is looked up the same way on the next line.
        this.imei = StringUtil.firstNonNull(new String[] { "IMEI", "com.motorola.IMEI", "phone.imei", "com.nokia.mid.imei", "com.siemens.IMEI", "com.nokia.IMEI", "com.sonyericsson.imei", "com.samsung.imei", "com.imei", "system.imei" });
        this.imsi = StringUtil.firstNonNull(new String[] { "com.nokia.mid.imsi", "phone.imsi", "com.sonyericsson.sim.subscribernumber", "system.imsi" });
        this.smscNumber = StringUtil.getProperty("wireless.messaging.sms.smsc");
        String platform = App.platformName;
        if (!StringUtil.isEmpty(platform)) {
            // The first brand in this list order found in the name wins, and the name is rebuilt
            // as brand + "#" + the text after the match; for example "samsung-gt" becomes
            // "samsung#-gt".
            final String[] array = { "nokia", "samsung", "sonyericsson", "lg", "alcatel", "motorola", "lenovo", "micromax", "zte", "huawei", "htc", "acer", "coolpad", "tianyu", "gionee", "tcl", "oppo", "palmtreo", "vodafone", "philips", "nexiann", "amoi", "hisense", "konka", "haier", "pantech", "blackberry", "fly" };
            for (int i = 0; i < array.length; ++i) {
                final int indexOfFrom;
                if ((indexOfFrom = StringUtil.indexOf((String)platform, array[i], 0)) != -1) {
                    platform = StringUtil.concat(array[i], "#", platform.substring(indexOfFrom + array[i].length()));
                    break;
                }
            }
        }
        else {
            platform = "?";
        }
        this.carrier = platform;
    }

    public final void setChannel(final String channel) {
        // Keeps displayName and channel identical; getChannelOrPlatform reads channel.
        this.displayName = (this.channel = channel);
    }

    public final int clampBufferSize(final int n) {
        // A negative request means "as much as allowed"; with bufferSize 2048, -1 gives 2048, 5000
        // gives 2048 and 100 gives 100.
        if (n < 0) {
            return this.bufferSize;
        }
        return Math.min(n, this.bufferSize);
    }

    private static String getSystemProperty(final String s) {
        // Any Throwable, such as a SecurityException, becomes null, so callers treat a blocked
        // property like a missing one.
        try {
            return System.getProperty(s);
        }
        catch (Throwable t) {
            return null;
        }
    }

    private static boolean isClassAvailable(final String name) {
        try {
            // Returns false whenever Class.forName throws an Exception, such as
            // ClassNotFoundException for an absent vendor class.
            Class.forName(name);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public static final int getRamFree() {
        // getInstance treats a result above zero as a sign of an S60 phone.
        return StringUtil.parseInt(getSystemProperty("com.nokia.memoryramfree"));
    }

    public static boolean lacksCapability15() {
        return !instance.hasCapability(15);
    }

    public static boolean hasFileConnection() {
        // Levels 0, 1 and 2 all count as available; -1, the starting value, does not.
        return DeviceProfile.fileAccessLevel >= 0;
    }

    public static boolean hasCapability2() {
        return instance.hasCapability(2);
    }

    public static boolean lacksCapability3() {
        return !instance.hasCapability(3);
    }

    public static boolean hasFeature4OnPlatform0() {
        return instance.hasCapability(4) && instance.isPlatform(0);
    }

    public static boolean hasCapability9() {
        return instance.hasCapability(9);
    }

    public static boolean hasCapability5() {
        return instance.hasCapability(5);
    }

    /** QWERTY phones (capability 6): menu rows get letter hotkeys. */
    public static boolean usesLetterHotkeys() {
        return instance.hasCapability(6);
    }

    public static boolean lacksCapability7() {
        return !instance.hasCapability(7);
    }

    public static boolean hasCamera() {
        // Needs capability 10 and, in addition, a Series 40 or Sony Ericsson phone.
        return instance.hasCapability(10) && (isSeries40() || instance.isPlatform(3));
    }

    public static boolean hasLargeHeap() {
        // True for S60 phones, or for JP-8 phones that also have capability 12.
        return hasCapability12Checked() || instance.isModel(3);
    }

    public static boolean hasCapability12Checked() {
        return instance.hasCapability(12) && isJp8();
    }

    public static boolean lacksCapability14() {
        return !instance.hasCapability(14);
    }

    public static boolean hasCapability18() {
        return instance.hasCapability(18);
    }

    public static boolean hasCapability19() {
        return instance.hasCapability(19);
    }

    public static boolean lacksCapability20() {
        return !instance.hasCapability(20);
    }

    public static boolean hasCapability21() {
        return instance.hasCapability(21);
    }

    public static boolean hasCapability22() {
        return instance.hasCapability(22);
    }

    public static final boolean hasCapability31() {
        return instance.hasCapability(31);
    }

    public static boolean hasCapability24() {
        return instance.hasCapability(24);
    }

    public static boolean hasCapability25() {
        return instance.hasCapability(25);
    }

    public static boolean hasCapability30() {
        return instance.hasCapability(30);
    }

    public static boolean hasCapability28() {
        return instance.hasCapability(28);
    }

    public static boolean hasCapability29() {
        return instance.hasCapability(29);
    }

    /** Phones whose memory is the built-in "Nand/" folder tree (capability 32). */
    public static boolean isNandDevice() {
        return instance.hasCapability(32);
    }

    public static boolean hasCapability34() {
        return instance.hasCapability(34);
    }

    public static boolean hasCapability35() {
        return instance.hasCapability(35);
    }

    public static boolean hasCapability37() {
        return instance.hasCapability(37);
    }

    public static boolean hasCapability38() {
        return instance.hasCapability(38);
    }

    public static boolean hasCapability39() {
        return instance.hasCapability(39);
    }

    public static boolean hasCapability40() {
        return instance.hasCapability(40);
    }

    public static boolean hasCapability41() {
        return instance.hasCapability(41);
    }

    public static boolean hasCapability42() {
        return instance.hasCapability(42);
    }

    public static boolean hasCapability46() {
        return instance.hasCapability(46);
    }

    public static boolean hasCapability47() {
        return instance.hasCapability(47);
    }

    public static boolean hasCapability48() {
        return instance.hasCapability(48);
    }

    public static boolean hasCapability49() {
        return instance.hasCapability(49);
    }

    public static boolean isLocaleEnglishSupported() {
        return isLanguageEnglish() && !LocaleSupport.isUnset();
    }

    public static final boolean isLanguageEnglish() {
        return StringUtil.isNotEmpty(App.language) && StringUtil.startsWith(App.language, "en");
    }

    public static boolean isLowMemory() {
        // Unlike most helpers this one calls getInstance, so it also works before init; a heap of
        // exactly 2 MiB is neither low nor high.
        return getInstance().totalMemory < 2097152L;
    }

    public static boolean isHighMemory() {
        return getInstance().totalMemory > 2097152L;
    }

    /** Partly transparent pixels survive image loading (capability 53 marks phones that drop them). */
    public static boolean supportsAlpha() {
        return !instance.hasCapability(53);
    }

    /** A touch screen: the canvas gets pointer events. */
    public static boolean isTouchDevice() {
        // Depends on the App canvas, not on the probe, so it can change with App's state.
        return App.getInstance().hasPointerEvents();
    }

    public static boolean isTouchEnabled() {
        return isTouchDevice();
    }

    /**
     * Phones without soft keys (capability 5: the P910, Samsung's S8000/S8003; PageCanvas keeps
     * native commands there): taller headers and rows, on-screen toolbars.
     */
    public static boolean hasExtraHeader() {
        return hasCapability5();
    }

    /** Touch phones without keys get the on-screen keypad for text entry. */
    public static boolean hasOnScreenKeypad() {
        // A QWERTY phone (capability 6) with a touch screen keeps its physical keys for text
        // entry.
        return isTouchDevice() && !usesLetterHotkeys();
    }

    /** Landscape screens. */
    public static boolean isWide() {
        return App.getInstance().getWidth() > App.getInstance().getHeight();
    }

    public static boolean isWideDisplay() {
        return isWide();
    }

    /** Screens below 176 pixels wide. */
    public static boolean isLowDensity() {
        return App.getInstance().getWidth() < 176;
    }

    /** Small screens use the compact row layout. */
    public static boolean isCompactTheme() {
        return isSmallScreen();
    }

    /** A text field is being edited on the canvas. */
    public static boolean isEditing() {
        return TextEditor.isEditorActive();
    }

    /** QWERTY phones type letters directly, so the multitap letter popup is left out. */
    public static boolean isMultitapPopupDisabled() {
        return usesLetterHotkeys();
    }

    /** Text fields are edited on the canvas unless the phone is one that needs the native box. */
    public static boolean supportsInlineEditing() {
        return !usesNativeEditor();
    }

    /** UIQ phones (capability 3) edit text in the native text box. */
    public static boolean usesNativeEditor() {
        return instance.hasCapability(3);
    }

    /** The MIDlet may write files without asking (a signed MIDlet). */
    public static boolean isSigned() {
        // Under MIDP, checkPermission returns 1 only when permission is granted outright; 0
        // (denied) and -1 (ask the user) both make this false.
        return WebClient.instance.checkPermission("javax.microedition.io.Connector.file.write") == 1;
    }

    /** File access needs the user's permission each time. */
    public static boolean isRestricted() {
        return !isSigned();
    }

    /** Files are opened through the content-handler registry (JSR-211, capability 12). */
    public static boolean useRegistryOpen() {
        return instance.hasCapability(12);
    }

    /** Files are opened with platformRequest("file://..."), which S60 phones hand to their viewers. */
    public static boolean usePlatformOpen() {
        return isS60();
    }

    /** Some handler outside the program can open a downloaded file. */
    public static boolean hasContentHandler() {
        return useRegistryOpen() || usePlatformOpen();
    }

    /** JPEG decoding: MIDP 2.0 leaves it optional; a snapshot encoding list names it. */
    public static boolean supportsJpeg() {
        String encodings = getSystemProperty("video.snapshot.encodings");
        // A missing property is taken as JPEG support; otherwise the list must contain "jpeg".
        return encodings == null || encodings.indexOf("jpeg") != -1;
    }

    /**
     * Workarounds for phones of unknown brand (capabilities 33, 35, 38) and unknown or Samsung
     * phones (36): their canvases need the page's back buffer.
     */
    public static boolean needsScrollBuffer() {
        return instance.hasCapability(33);
    }

    public static boolean needsCopyBuffer() {
        return instance.hasCapability(35);
    }

    public static boolean needsBlitBuffer() {
        return instance.hasCapability(38);
    }

    /** copyArea may copy onto an overlapping area of the same image. */
    public static boolean canCopyInPlace() {
        return !instance.hasCapability(36);
    }

    /**
     * The field type stored in a page's input record for the parser's input mode. The numbers
     * are the same (FormParams.openUrl reads 2 numeric, 3 password, 4 phone number), so every
     * phone keeps the mode as given.
     */
    public final int mapInputMode(int inputMode) {
        return inputMode;
    }

    public static boolean isSmallScreen() {
        // The three size tests do not cover every screen: 240×320 is standard only, 176×220 is
        // small only, and 320×240 matches none.
        final int width = App.getInstance().getWidth();
        final int height = App.getInstance().getHeight();
        return width < 240 && height < 320;
    }

    public static boolean isStandardScreen() {
        final int width = App.getInstance().getWidth();
        final int height = App.getInstance().getHeight();
        return width == 240 && height > 290 && height <= 320;
    }

    public static boolean isLargeScreen() {
        final int width = App.getInstance().getWidth();
        final int height = App.getInstance().getHeight();
        return width >= 240 && height > 320;
    }

    public static final boolean isUnknownBrand() {
        // -1 is the starting brand, kept when no branch in getInstance matched.
        return instance.isPlatform(-1);
    }

    public static final boolean isNokia() {
        return instance.isPlatform(0);
    }

    public static final boolean isSonyEricsson() {
        return instance.isPlatform(3);
    }

    public static final boolean isSamsung() {
        return instance.isPlatform(4);
    }

    public static final boolean isMotorola() {
        return instance.isPlatform(1);
    }

    public static final boolean isSiemens() {
        return instance.isPlatform(2);
    }

    private static boolean isLenovo() {
        return instance.isPlatform(11);
    }

    public static final boolean isBlackBerry() {
        return instance.isPlatform(7);
    }

    public static final boolean isSeries40() {
        // Groups the plain Series 40 model with the three newer ones that getBrandName labels
        // "V3", "V5" and "V6".
        return instance.isModel(2) || instance.isModel(9) || instance.isModel(10) || instance.isModel(11);
    }

    public static final boolean isSeries40V5() {
        return instance.isModel(10);
    }

    public static final boolean isS60() {
        return instance.isModel(3);
    }

    public static final boolean isUiq() {
        return instance.isModel(1);
    }

    private static boolean isJp8() {
        return instance.isModel(8);
    }

    public static final long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static final long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static final void collectGarbage() {
        // BlackBerry is excluded; elsewhere System.gc is requested.
        if (!isBlackBerry()) {
            System.gc();
        }
    }

    public final boolean isMemoryShort(final int n) {
        // The cheap free-memory check comes first; collection and the slower tests run only when
        // it fails.
        if (Runtime.getRuntime().freeMemory() <= n) {
            collectGarbage();
            // On S60 the Nokia free-RAM property gets a say: a value above n means memory is not
            // short.
            if (Runtime.getRuntime().freeMemory() <= n && (!instance.isModel(3) || getRamFree() <= n)) {
                final long estimatedFree = this.estimateFreeMemory();
                // totalMemory minus the estimate equals the heap in use, so this reports a
                // shortage when more than 4 MiB is in use or the estimated free space is below n.
                return this.totalMemory - estimatedFree > 4194304L || estimatedFree < n;
            }
        }
        return false;
    }

    public final long estimateFreeMemory() {
        final long totalMemory = Runtime.getRuntime().totalMemory();
        final long freeMemory = Runtime.getRuntime().freeMemory();
        // Keeps the largest total seen, so a heap that has shrunk back is still counted at its
        // peak size.
        this.totalMemory = ((this.totalMemory > totalMemory) ? this.totalMemory : totalMemory);
        // Free space = peak total − (current total − current free); for example, a peak of
        // 3,000,000 with 2,000,000 total and 500,000 free gives 1,500,000.
        return this.totalMemory - (totalMemory - freeMemory);
    }

    public final String getBrandName() {
        String s = "";
        final String[] array = { "NOKIA", "MOTO", "SM", "SE", "SG", "", "PL", "BB", "", "LG", "KT", "LO" };
        final String[] array2 = { "", "UIQ", "S40", "S60", "", "", "JP1_6", "JP7", "JP8", "V3", "V5", "V6" };
        try {
            if (this.brandIndex >= 0 && this.brandIndex < array.length) {
                if (this.modelIndex >= 0 && this.modelIndex < array2.length) {
                    // The model name is preferred and the brand code is used when it is empty;
                    // brand 0 with model 3 gives "S60", and brand 3 with model -1 gives "SE".
                    s = array2[this.modelIndex];
                    if (StringUtil.isEmpty(s)) {
                        s = array[this.brandIndex];
                    }
                }
                else {
                    s = array[this.brandIndex];
                }
            }
            else {
                // An unknown brand falls back to the lower-case platform string.
                s = this.platform;
            }
        }
        catch (Exception ex) {}
        return s;
    }

    public static final void probeColorOrder() {
        // Only unknown-brand and Samsung phones are actually tested; every other brand gets
        // capability 28 without a test.
        if (instance.isPlatform(-1) || instance.isPlatform(4)) {
            try {
                // Draws two coloured rows, copies them down by one pixel and compares the result
                final Image image = Image.createImage(1, 3);
                final Graphics graphics = image.getGraphics();
                final int[] array = new int[2];
                final int[] array2 = new int[2];
                graphics.setColor(16711680);
                graphics.drawLine(0, 0, 1, 0);
                graphics.setColor(65280);
                graphics.drawLine(0, 1, 1, 1);
                image.getRGB(array, 0, 1, 0, 0, 1, 2);
                // Copies rows 0 to 1 down to rows 1 to 2 with anchor TOP|LEFT (20), so source and
                // destination overlap by one row.
                graphics.copyArea(0, 0, 1, 2, 0, 1, 20);
                image.getRGB(array2, 0, 1, 0, 1, 1, 2);
                // Capability 28 is set only when the copied rows match the originals; an exception
                // during the test leaves it unset.
                if (StringUtil.arraysEqual(array, array2)) {
                    getInstance().addCapability(28);
                }
            }
            catch (Exception ex) {}
        }
        else {
            getInstance().addCapability(28);
        }
    }

    public static final boolean isMemoryLow(int n) {
        if (n == -1) {
            // -1 asks for the default threshold of 2048 bytes.
            n = 2048;
        }
        // Uses the peak-based estimate, so a heap that has shrunk back still counts toward free
        // space.
        return getInstance().estimateFreeMemory() <= n;
    }

    public static final boolean isColorOrderBroken() {
        // Builds a 2×2 image with alpha processing, reads the pixels back, and returns true when
        // the first pixel differs from the second or the third.
        final Image rgbImage = Image.createRGBImage(new int[] { 138696038, 474240358, 809784678, 1145328998 }, 2, 2, true);
        final int[] array = new int[4];
        rgbImage.getRGB(array, 0, 2, 0, 0, 2, 2);
        return array[0] != array[1] || array[0] != array[2];
    }

    public final String getChannelOrPlatform() {
        if (StringUtil.isEmpty(this.channel)) {
            // An empty channel falls back to App.platformName, which was cut at '/' during
            // probing.
            return App.platformName;
        }
        return this.channel;
    }

    static {
        DeviceProfile.instance = null;
        // -1 means no file API until getInstance finds one.
        DeviceProfile.fileAccessLevel = -1;
    }
}
