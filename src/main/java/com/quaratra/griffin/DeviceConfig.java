/*
 * Gathers device facts for the rest of the library: identifiers (IMEI, ANDROID_ID, Build.SERIAL, a
 * random id kept in a .tinyid file, the Wi-Fi MAC address), network type, Wi-Fi link speed, store
 * type, locale, version and run counters. Identifier choices are computed once and then cached in
 * preferences through PlatformUtils. Later calls therefore return the saved value even if the
 * device state changes. selectIdentifier both returns the id and sets idType, which getIdTypeName
 * reads, so it must run first. The random id goes through the file at getIdFilePath, which both
 * identifier methods share.
 */
package com.quaratra.griffin;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfig {

  /**
   * Where the app is assumed to come from, chosen by getStoreType; GOOGLE_WITH_AMAZON counts as
   * both a Google Play device and an Amazon device.
   */
  public enum StoreType {
    GOOGLE,
    GOOGLE_WITH_AMAZON,
    AMAZON_KINDLE
  }

  /**
   * Kinds of primary identifier that selectIdentifier can choose. The chosen name is stored in the
   * identifier_type preference and read back with valueOf, so renaming a constant makes previously
   * stored names fail to parse.
   */
  public enum IdentifierType {
    IMEI_ID,
    ANDROID_ID,
    SERIAL_ID,
    TINY_RANDOM_ID,
    WIFI_ID
  }
  
  // network connection type codes and names
  static final String[] connectionTypeNames = {
    "mobile",           // 0
    "Wi-Fi",            // 1
    "MMS",              // 2
    "SUPL",             // 3
    "DUN",              // 4
    "high-priority",    // 5
    "WiMAX",            // 6
    "Bluetooth",        // 7
    "dummy",            // 8
    "Ethernet"          // 9
  };
  
  // mobile connection type codes and names
  static final String[] subtypeNames = {
    "?",                // 0
    "GPRS",             // 1
    "EDGE",             // 2
    "UMTS",             // 3
    "CDMA",             // 4
    "1xEV-DO(0)",       // 5
    "1xEV-DO(A)",       // 6
    "1xRTT",            // 7
    "HSDPA",            // 8
    "HSUPA",            // 9
    "HSPA",             // 10
    "iDen",             // 11
    "1xEV-DO(B)",       // 12
    "LTE",              // 13
    "eHRPD",            // 14
    "HSPA+"             // 15
  };
  
  /**
   * Provides access to Build.SERIAL. Only used on API level 9 and later
   * (see readSerialNumber).
   */

  private class SerialProvider {
    public String getSerial() {
      return android.os.Build.SERIAL;
    }
  }

  /**
   * Used for system services, the content resolver and package info, and kept for the object's
   * lifetime.
   */
  private Context context;
  /**
   * Null until selectIdentifier runs; getIdTypeName reads it without a check.
   */
  private IdentifierType idType;
  /**
   * Default shared preferences of the context, only read here for the run counters; identifier
   * caching goes through PlatformUtils instead.
   */
  private SharedPreferences prefs;
  private String appId;

  /**
   * Creates a configuration wrapper instance around the given context.
   * @param context The Android SDK context.
   * @param appId The application id; must not be null.
   */
  public DeviceConfig(Context context, String appId) {
    // The context and preferences are stored before the null check, but a null appId still aborts
    // construction with a RuntimeException, so no instance exists without one.
    this.context = context;
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    this.appId = appId;
    if (appId == null) {
      throw new RuntimeException("DeviceConfig requires an appId to be set.");
    }
  }

  /**
   * Reads the randomly-generated identifier stored for this device in our
   * private directory, or returns null if there is none.
   */
  private String readStoredId() {
    try {
      // Only the first line of the file is returned. An absent file or a read failure yields null,
      // which makes getOrCreateRandomId generate a new id.
      final File f = new File(getIdFilePath());
      if (f.exists()) {
        final BufferedReader br = new BufferedReader(new FileReader(
            getIdFilePath()));
        try {
          return br.readLine();
        } finally {
          br.close();
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      PlatformUtils.logException(e);
    }
    return null;
  }

  /**
   * Writes the randomly-generated identifier for this device into our
   * private directory.
   */
  private void writeStoredId(String id) {
    try {
      // FileWriter truncates any existing file, so the id is replaced rather than appended. A
      // write failure is only logged, and the caller still returns the id it generated.
      FileWriter writer = new FileWriter(getIdFilePath());
      BufferedWriter output = new BufferedWriter(writer);
      output.write(id);
      output.close();
    } catch (IOException e) {
      PlatformUtils.logException(e);
    }
  }

  /**
   * Retrieves the device IMEI through TelephonyManager.getDeviceId(),
   * discarding known bogus values.
   * @return The IMEI identifier, or null if it is unavailable.
   */
  private String readImei() {
    // Without a telephony service there is no IMEI to read.
    final TelephonyManager tm = (TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null) {
      return null;
    }
    String imei = null;
    try {
      // Without permission, getDeviceId throws SecurityException. It is swallowed, so imei stays
      // null and the check below returns null.
      imei = tm.getDeviceId();
    } catch (SecurityException e) {
      // no permission to read the device id
    }

    // Empty strings and a fixed list of placeholder values are rejected, so callers fall through
    // to the next identifier source.
    if (imei == null || imei.length() == 0 || imei.equals("000000000000000")
        || imei.equals("0") || imei.equals("unknown")
        || imei.equals("358673013795895")) {
      // sometimes, devices cant give us their IMEI/DeviceId!
      return null;
    }
    // discard values that are not plain ASCII
    if (!Charset.forName("US-ASCII").newEncoder().canEncode(imei)) {
      return null;
    }

    return imei;
  }

  /**
   * Returns the id stored in the .tinyid file if there is one. Otherwise it generates a
   * 32-character id, stores it and returns it, so repeated calls agree as long as the write
   * succeeded.
   */
  private String getOrCreateRandomId() {
    String id;
    id = readStoredId();
    if (id != null) {
      return id;
    }

    final StringBuffer newRandomId = new StringBuffer();
    final String chars = "1234567890abcdefghijklmnopqrstuvw";
    for (int i = 0; i < 32; i++) {
      // The index is (random*100) mod 30, so only the first 30 characters of chars (digits and a
      // to t) can appear; for example, random 0.734 gives 73 % 30 = 13, the letter d.
      char ch = chars.charAt((int) (Math.random() * 100) % 30);
      newRandomId.append(ch);
    }
    id = newRandomId.toString().toLowerCase();
    writeStoredId(id);
    return id;
  }

  /**
   * Returns the Build.SERIAL value for the device on API level 9 and later.
   * 
   * @return The device serial number, or null if the platform doesnt support
   *         this value.
   */
  private String readSerialNumber() {
    // Stays null below API level 9, where Build.SERIAL is never read; getSdkVersion gives the
    // level as a string, which is parsed here.
    String snum = null;
    if (Integer.parseInt(getSdkVersion()) >= Build.VERSION_CODES.GINGERBREAD) {

      SerialProvider sp = new SerialProvider();
      String serial = sp.getSerial();

      // Serial number may be set to the string "unknown".
      if (!serial.equals("unknown")) {
        snum = serial;
      }
    }

    return snum;
  }

  /**
   * True for GOOGLE and GOOGLE_WITH_AMAZON. Since getStoreType checks the manufacturer first, an
   * Amazon-made device never counts here.
   */
  public boolean isGooglePlayDevice() {
    StoreType storeType = getStoreType();
    return (storeType == StoreType.GOOGLE_WITH_AMAZON || storeType == StoreType.GOOGLE);
  }

  /**
   * Retrieves an interesting subset of the available Android device identifiers
   * available to this device. Any combination may be returned here depending on
   * available device capabilities and the the declared permissions in our
   * application manifest. This might contain IMEI_ID, ANDROID_ID, SERIAL_ID,
   * RANDOM_ID and WIFI_ID values in the map. The selection is saved in the
   * preferences and reused on later calls.
   */
  public JSONObject getAndroidIdentifiers() {
    // Starts empty and also serves as the fallback: if the cached string does not parse, the code
    // below rebuilds the set from scratch.
    JSONObject idSet = new JSONObject();
    String objectString = PlatformUtils.getStringPreference("android_identifiers");
    if (objectString != "") {
      try {
        // A saved set, even an empty {}, is returned as it was stored, so device changes after the
        // first build are not picked up.
        idSet = new JSONObject(objectString);
        Log.i("DeviceConfig", "using prior android_identifiers selection: "
            + idSet.toString());
        return idSet;
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }
    try {
      // Each source is added only when it yields a value, so any subset of keys may appear. Keys
      // are plain strings here, and the random id is stored as RANDOM_ID rather than as an
      // IdentifierType name.
      String value = readImei();
      if (value != null) {
        idSet.put("IMEI_ID", value);
      }
      value = readSerialNumber();
      if (value != null) {
        idSet.put("SERIAL_ID", value);
      }
      value = getAndroidId();
      if (value != null) {
        idSet.put("ANDROID_ID", value);
      }
      // getOrCreateRandomId never returns null, so RANDOM_ID is always added. The first call
      // stores the id, so the second normally reads back the same value.
      if (getOrCreateRandomId() != null) {
        idSet.put("RANDOM_ID", getOrCreateRandomId());
      }
      if (getWifiMacAddress() != null) {
        idSet.put("WIFI_ID", getWifiMacAddress());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Saved even when some sources gave nothing, so this partial set is what later calls return.
    PlatformUtils.setStringPreference("android_identifiers", idSet.toString());
    PlatformUtils.commitPreferences();
    return idSet;
  }

  /**
   * Returns Settings.Secure.ANDROID_ID, or null when it is missing, empty or the listed shared
   * value, which lets selectIdentifier move on to the serial number.
   */
  public String getAndroidId() {
    String id = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    if (id == null || id.length() == 0
        || id.equals("9774d56d682e549c" /* known non-unique value */)) {
      return null;
    }
    return id;
  }

  /**
   * Selects and returns the primary identifier to use to identify this device,
   * reusing a prior selection saved in the preferences if there is one. Tries
   * the IMEI first, then Settings.Secure.ANDROID_ID, then the serial number,
   * and finally a randomly-generated ID saved into our app's private
   * directory. The selection is saved in the preferences.
   * 
   * @return The selected identifier.
   */
  public String selectIdentifier() {
    String key;
    // The shortcut needs both the id and its type saved. The type is restored with valueOf, which
    // throws IllegalArgumentException if the stored name is not an IdentifierType constant.
    String id = PlatformUtils.getStringPreference("identifier");
    key = PlatformUtils.getStringPreference("identifier_type");
    if (id != "" && key != "") {
      idType = IdentifierType.valueOf(key);
      Log.i("DeviceConfig", "using prior id selection: " + id + "/" + idType);
      return id;
    }

    IdentifierType type = null;
    // Each step overwrites type along with id, so type always names the source of the final id.
    // getOrCreateRandomId never returns null, so the chain always ends with an id.
    id = readImei();
    type = IdentifierType.IMEI_ID;
    if (id == null) {
      id = getAndroidId();
      type = IdentifierType.ANDROID_ID;
    }
    if (id == null) {
      id = readSerialNumber();
      type = IdentifierType.SERIAL_ID;
    }
    if (id == null) {
      // last resort: generate a random id and save it in our
      // private directory for future use.
      id = getOrCreateRandomId();
      type = IdentifierType.TINY_RANDOM_ID;
    }
    Log.i("DeviceConfig", "saving id selection: " + id + "/" + type);
    // Id and type are saved together and committed, so the shortcut above finds both next time.
    PlatformUtils.setStringPreference("identifier", id);
    PlatformUtils.setStringPreference("identifier_type", type.name());
    PlatformUtils.commitPreferences();
    // idType is set on both paths, which getIdTypeName depends on.
    idType = type;
    return id;
  }

  /**
   * Gets the WiFi MAC Address for this host device.
   * @return The WiFi MAC address or null.
   */
  public String getWifiMacAddress() {
    String macAddress = null;
    // Any failure, including a missing Wi-Fi service or missing connection info, is caught and
    // turned into null.
    try {
      WifiManager wifi = (WifiManager) context
          .getSystemService(Context.WIFI_SERVICE);
      WifiInfo info = wifi.getConnectionInfo();
      macAddress = info.getMacAddress();
    } catch (Throwable e) {
      return null;
    }
    return macAddress;
  }

  /**
   * Gets the network type, including the subtype for mobile systems, for 
   * the current active network connection.
   * @return The network type name (which should be human-readable), or
   *    an empty string if none could be determined.
   */
  public String getNetworkTypeName() {
    String type = "";
    String subtype = "";
    
    final ConnectivityManager cm = (ConnectivityManager) context 
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo ni = cm.getActiveNetworkInfo();
    // With no active network the result is the empty string.
    if (ni == null) {
      return type;
    }

    final int dataType = ni.getType();
    final int dataSubtype = ni.getSubtype();

    String networkSubtype = "?";
    // Bounds are checked in both directions, so codes the tables do not cover show as ?.
    if (subtypeNames.length > dataSubtype && dataSubtype >= 0) {
      networkSubtype = subtypeNames[dataSubtype];
    }
    
    String networkType = "?";
    if (connectionTypeNames.length > dataType && dataType >= 0) {
      networkType = connectionTypeNames[dataType];
    }

    type = networkType;
    subtype = networkSubtype;
    
    // A ? subtype is left out. For example, type 0 with subtype 13 gives "mobile, LTE", while type
    // 1 with subtype 0 gives just "Wi-Fi".
    if (!subtype.equals("?")) {
      type = type+", "+subtype;
    }
    return type;
  }

  /**
   * Gets the link speed for WiFi connections only. This also logs the wifi
   * link details to the system log.
   * 
   * @return The Link Speed for WiFi only in megabits (Mbps), or -1 otherwise.
   */
  public int getWifiLinkSpeed() {

    final ConnectivityManager cm = 
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo ni = cm.getActiveNetworkInfo();
    // Only an active Wi-Fi connection gives a speed; any other network type, or none, returns -1.
    if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
      
      // get our WifiManager instance and fetch connection info
      WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wi = wm.getConnectionInfo();
      
      // get signal strength data on all access points in range
      List<ScanResult> wifiScans = wm.getScanResults();
      if (wi != null) {
        int linkSpeed = wi.getLinkSpeed();  // Mbps
        String bssid = wi.getBSSID();
  
        // find the access point that we're connected to and print signal strength (RSSI)
        if (wifiScans != null) {
          // The scan list is searched only to log the signal level of the connected access point;
          // the same linkSpeed is returned whether or not a match is found.
          ListIterator<ScanResult> iter = wifiScans.listIterator();
          while (iter.hasNext()) {
            ScanResult scan = iter.next();
            if (scan.BSSID.equals(bssid)) {
              Log.i("DeviceConfig", "Wi-Fi link  "+bssid+"  "+scan.SSID+
                  "  "+linkSpeed+" Mbps  "+scan.level+" dBm");
              return linkSpeed;
            }
          }
        }
        return linkSpeed;
      }
    }
    return -1;  // no wifi data available
  }
  
  /**
   * Gets the type of store hosting this application's apk based on the device
   * manufacturer and the install packages currently available on the device.
   * @return Whether this should be the Google, Amazon Market, or Amazon Kindle 
   * credentials, which we represent with a StoreType value.
   */
  public StoreType getStoreType() {

    // Kindle Fire case
    if (getManufacturer().equals("Amazon")) {
      // The manufacturer test is exact, case-sensitive and comes first, so an Amazon-made device
      // is AMAZON_KINDLE even when the Amazon store app is installed.
      Log.i("DeviceConfig", "Kindle Fire detected.");
      return StoreType.AMAZON_KINDLE;
    }

    // test for the presence of the Amazon Market Install application
    if (PlatformUtils.isInstalled("com.amazon.venezia")) {
      // Any other device with the com.amazon.venezia package installed counts as Google with
      // Amazon.
      Log.i("DeviceConfig", "Google Device with Amazon Market install detected.");
      return StoreType.GOOGLE_WITH_AMAZON;
    }

    // must be the Google Market then
    return StoreType.GOOGLE;
  }
  
  /** Returns the application's version name from the application manifest. */
  public String getAppVersionName() {
    String appVersion = null;
    try {
      // If the app's own package is not found, the error becomes an unchecked
      // AndroidRuntimeException, so callers handle no checked exception.
      appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      throw new AndroidRuntimeException(e);
    }
    return appVersion;
  }
  
  public int getTimezoneOffsetSeconds() {
    // getRawOffset leaves out daylight saving; for example, a zone five and a half hours ahead
    // gives 19800000 ms, or 19800 seconds.
    return TimeZone.getDefault().getRawOffset() / 1000;
  }
  
  public boolean isAmazonDevice() {
    // True for AMAZON_KINDLE and GOOGLE_WITH_AMAZON, so the latter also satisfies
    // isGooglePlayDevice.
    StoreType storeType = getStoreType();
    return (storeType == StoreType.AMAZON_KINDLE || storeType == StoreType.GOOGLE_WITH_AMAZON);
  }

  public static String getIdFilePath() {
    // Static so it works without an instance. readStoredId and writeStoredId both go through it,
    // which ties them to the same .tinyid file.
    return new File(PlatformUtils.getPermanentDirFile(), ".tinyid")
        .getAbsolutePath();
  }

  public String getAppId() {
    return appId;
  }

  public ContentResolver getContentResolver() {
    return context.getContentResolver();
  }

  public String getDevice() {
    return Build.DEVICE;
  }

  public String getIdTypeName() {
    // Throws NullPointerException until selectIdentifier has set idType.
    return idType.name();
  }

  public String getProtocolVersion() {
    return "01";
  }

  public String getLocale() {
    Locale locale = Locale.getDefault();
    return locale.toString();
  }

  public String getManufacturer() {
    return Build.MANUFACTURER;
  }

  public String getModel() {
    return Build.MODEL;
  }

  public String getPlatformName() {
    return "android";
  }

  public String getSdkVersion() {
    // The API level as a string; readSerialNumber parses it with Integer.parseInt.
    return Build.VERSION.SDK;
  }

  /**
   * Gets the total number of runs across all application sessions
   * on this device.
   */
  public int getRunNumberAll() {
    // Only read here; this class never writes the counter, so it is 0 until other code stores it.
    return prefs.getInt("runnumber-all", 0);
  }

  /**
   * Gets the total number of runs across all application sessions
   * on this device for this version of the application.
   */
  public int getRunNumberForVersion() {
    // The key includes the version name, so for version 1.2 it reads runnumber-1.2 and each
    // version counts from 0.
    return prefs.getInt("runnumber-" + getAppVersionName(), 0);
  }
  
}
