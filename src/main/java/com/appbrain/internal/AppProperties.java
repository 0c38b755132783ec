/*
 * Collects facts about the host app and device once, in a private constructor run by init(), and
 * serves them from a single shared instance returned by get(). The constructor reads the manifest
 * meta-data, package and installer info, language, SIM and network details, memory and GL ES
 * version into final fields. Two values are built through suppliers instead: client ids derived
 * from the android id, and the first-run timestamp, both persisted through AppPrefs so they stay
 * the same across launches. The meta-data getters turn loosely typed manifest values into
 * booleans, integers and colors.
 */
package com.appbrain.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.util.Random;

/**
 * Contains information about the host app.
 */
public final class AppProperties {

  /**
   * Each call builds a fresh instance and replaces any earlier one; the constructor takes its
   * context from AppContext.get().
   */
  static void init() {
    sInstance = new AppProperties();
  }

  /**
   * Throws IllegalStateException until init() has run; after that, every call returns the instance
   * from the latest init().
   */
  public static AppProperties get() {
    if (sInstance == null) {
      throw new IllegalStateException("AppProperties.get() called before init()");
    }
    return sInstance;
  }

  public final String getMetaString(String key) {
    return metaData != null ? metaData.getString(key) : null;
  }

  /**
   * Boolean values are returned as is, Integer only 1 counts as true, and a String is true for "1"
   * or any case of "true", so "TRUE" gives true and "yes" gives false; a missing key or any other
   * type gives false.
   */
  public final boolean getMetaBoolean(String key) {
    if (metaData == null) {
      return false;
    }
    Object value = metaData.get(key);
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof Integer) {
      return ((Integer) value) == 1;
    }
    if (value instanceof String) {
      return "1".equals(value) || Boolean.parseBoolean((String) value);
    }
    return false;
  }

  /**
   * A String value goes through Integer.parseInt, so "42" gives 42 while a non-numeric string
   * throws NumberFormatException; a missing key or other type gives null.
   */
  public final Integer getMetaInteger(String key) {
    if (metaData == null) {
      return null;
    }
    Object value = metaData.get(key);
    if (value instanceof Integer) {
      return (Integer) value;
    } else if (value instanceof String) {
      return Integer.parseInt((String) value);
    }
    return null;
  }

  public final String getPackageName() {
    return packageName;
  }

  /**
   * The supplier yields seconds since the epoch as stored under "installed-since", boxed as an
   * Integer.
   */
  public final int getInstalledSince() {
    return (Integer) installedSince.get();
  }

  /**
   * A String value goes through Color.parseColor, which throws IllegalArgumentException for text
   * it cannot parse; a missing key or other type gives 0.
   */
  public final int getMetaColor(String key) {
    if (metaData == null) {
      return 0;
    }
    Object value = metaData.get(key);
    if (value instanceof Integer) {
      return (Integer) value;
    } else if (value instanceof String) {
      return Color.parseColor((String) value);
    }
    return 0;
  }

  /** @return the installer package name, or "" if none can be found. */
  public final String getInstaller() {
    return installer;
  }

  public final int getVersionCode() {
    return versionCode;
  }

  public final int getTargetSdk() {
    return targetSdk;
  }

  /** Returns the android id or "" if it couldn't be found. */
  public final String getAndroidId() {
    return androidId;
  }

  public final String getLanguage() {
    return language;
  }

  public final String getNetworkCountry() {
    return simInfo.countryIso;
  }

  public final String getSimCountry() {
    return simInfo.simIso;
  }

  public final String getSimOperator() {
    return simInfo.operator;
  }

  public final int getTotalMemoryMb() {
    return totalMemoryMb;
  }

  public final int getGlEsVersion() {
    return glEsVersion;
  }

  /**
   * When the installer lookup failed, installer is "" and this returns false.
   */
  public final boolean isFromPlayStore() {
    return "com.android.vending".equals(installer);
  }

  /**
   * Reads the metaData bundle from the AndroidManifest. Can return null in case of exceptions.
   */
  private Bundle readManifestData() {
    // Besides returning the meta-data, this sets targetSdk as a side effect; on any exception it
    // is left at -1 and null is returned, so the meta getters fall back to their defaults.
    try {
      ApplicationInfo appInfo = PackageManagers.getPackageManager().
          getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      targetSdk = appInfo.targetSdkVersion;
      return appInfo.metaData;
    } catch (Exception e) {
      Logger.log("initManifestData", e);
    }
    return null;
  }

  /**
   * Returns "" when the package manager reports no installer or the lookup throws.
   */
  private String queryInstaller() {
    try {
      String installPackage = PackageManagers.getPackageManager().getInstallerPackageName(packageName);
      if (installPackage != null) {
        return installPackage;
      }
    } catch (Exception e) {
      // Ignored
    }
    return "";
  }

  /**
   * Each of the three values is "" when the manager returns null; if an exception is thrown
   * partway, values already read are kept and the rest stay "".
   */
  private static SimInfo readSimInfo() {
    String countryIso = "";
    String simIso = "";
    String operator = "";
    try {
      TelephonyManager telephonyManager =
          (TelephonyManager) AppContext.get().getSystemService(Context.TELEPHONY_SERVICE);
      countryIso = telephonyManager.getNetworkCountryIso();
      if (countryIso == null) {
        countryIso = "";
      }
      simIso = telephonyManager.getSimCountryIso();
      if (simIso == null) {
        simIso = "";
      }
      operator = telephonyManager.getSimOperator();
      if (operator == null) {
        operator = "";
      }
    } catch (Exception e) {
      // Ignore.
    }
    return new SimInfo(countryIso, simIso, operator);
  }

  private final Bundle metaData;
  private final String androidId;
  private final boolean instant;
  private final String appId;
  private final String language;
  private final int totalMemoryMb;
  private final int glEsVersion;
  private final Supplier scmIds;
  private final Supplier installedSince;
  private final String installer;
  private final int versionCode;
  private final String flavor;
  private final SimInfo simInfo;
  private final int protocolVersion = 190;
  private volatile String packageName;
  /**
   * The field initializer runs before the constructor body, so -1 remains only when
   * readManifestData fails.
   */
  private int targetSdk = -1;
  private static volatile AppProperties sInstance;

  /**
   * The order of steps matters: packageName must be set first because readManifestData,
   * queryInstaller and the PackageUtil calls use it, and metaData must be set before
   * getMetaString("flavor"), which would otherwise see null and return null.
   */
  private AppProperties() {
    Context context = AppContext.get();
    packageName = context.getPackageName();
    metaData = readManifestData();
    instant = DeviceInfo.getInstance().isInstantApp(context);
    String baseAppId = PackageUtil.getAppIdOverride(packageName);
    if (baseAppId == null) {
      baseAppId = packageName;
    }
    // For example, package "a.b" with no override gives "a.b" normally and "a.b_instant" when run
    // as an instant app.
    appId = instant ? (baseAppId + "_instant") : baseAppId;
    language = context.getResources().getConfiguration().locale.getLanguage();
    String id = Settings.Secure.getString(AppContext.get().getContentResolver(),
        Settings.Secure.ANDROID_ID);
    androidId = id == null ? "" : id;
    installer = queryInstaller();
    flavor = getMetaString("flavor");
    simInfo = readSimInfo();
    versionCode = PackageUtil.getVersionCode(packageName);
    ActivityManager activityManager = (ActivityManager) context.getSystemService(
        Context.ACTIVITY_SERVICE);
    totalMemoryMb = totalMemory(activityManager);
    // When the activity service is unavailable, both memory and GL ES version are 0.
    glEsVersion = activityManager == null ? 0
        : activityManager.getDeviceConfigurationInfo().reqGlEsVersion;
    // Ids are generated only when both stored values read 0, which is also what a failed read
    // returns; otherwise the stored values are only re-encoded.
    scmIds = new LazyValue(new Supplier() {
      @Override
      public final Object get() {
        int scmid = readIntPref("scmid");
        long newscmid = readLongPref("newscmid");

        // Generate the scm id if necessary.
        if (scmid == 0 && newscmid == 0) {
          String androidId =
              Settings.Secure.getString(AppContext.get().getContentResolver(),
                  Settings.Secure.ANDROID_ID);
          // Clear the android id if it's one of these dummy ids which are known not to be unique.
          if (androidId == null
              || androidId.equals("9774d56d682e549c")
              || androidId.equals("67ef2b122f51423f")) {
            androidId = "";
          }
          if (androidId.length() == 0) {
            // We couldn't read the android id, generate a random string so that this is at least
            // consistent for this install.
            StringBuilder sb = new StringBuilder();
            Random random = new Random();
            // Each of the 16 rounds appends a number from 97 to 112 as decimal digits; for
            // example, nextInt returning 3 appends "100".
            for (int i = 0; i < 16; i++) {
              sb.append(random.nextInt(16) + 97);
            }
            androidId = sb.toString();
          }
          // Both ids come from the same source string and are saved, so later runs load them
          // instead of producing a new random string.
          scmid = androidId.hashCode();
          newscmid = Hashing.longHash(androidId);
          SharedPreferences.Editor editor = AppPrefs.getInstance().getStore().edit();
          editor.putInt("scmid", scmid);
          editor.putLong("newscmid", newscmid);
          AppPrefs.save(editor);
        }

        // The scm id is rendered as base64 of its big-endian bytes.
        String scmidBase64 = Base64.encodeToString(
            new byte[]{
                (byte) (scmid >> 24 & 0xff),
                (byte) (scmid >> 16 & 0xff),
                (byte) (scmid >> 8 & 0xff),
                (byte) (scmid & 0xff)},
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        // The long is split least significant byte first; for example, 0x0102 gives bytes 02 01 00
        // 00 00 00 00 00. Without padding, these 8 bytes encode to 11 characters, and the 4 bytes
        // of scmid encode to 6.
        byte[] newScmidBytes = new byte[8];
        for (int i = 0; i < 8; i++) {
          newScmidBytes[i] = (byte) ((newscmid >> (8 * i)) & 0xff);
        }
        String newScmidBase64 = Base64.encodeToString(newScmidBytes,
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        return new ClientIds(scmid, scmidBase64, newScmidBase64);
      }
    });
    installedSince = new LazyValue(new Supplier() {
      @Override
      public final Object get() {
        int since = readIntPref("installed-since");
        // A stored 0 or a failed read both mean no timestamp yet; for example, currentTimeMillis
        // 1500000000123 stores 1500000000.
        if (since == 0) {
          since = (int) (System.currentTimeMillis() / 1000);
          AppPrefs.save(AppPrefs.getInstance().getStore().edit()
              .putInt("installed-since", since));
        }
        return since;
      }
    });
    // Asks for installedSince once through the AppPrefs executor, so the first-run time is
    // recorded even if getInstalledSince is never called.
    AppPrefs.getInstance().execute(new Runnable() {
      @Override
      public final void run() {
        installedSince.get();
      }
    });
  }

  /**
   * Values saved with putInt are still read with getLong, because PrefsStore keeps every integer
   * as a long; the result is truncated to int, and any exception gives 0.
   */
  private static int readIntPref(String key) {
    PrefsStore p = AppPrefs.getInstance().getStore();
    int result = 0;
    try {
      result = (int) p.getLong(key, 0);
    } catch (Exception e) {
      // Ignore
    }
    return result;
  }

  private static long readLongPref(String key) {
    PrefsStore p = AppPrefs.getInstance().getStore();
    long result = 0;
    try {
      result = p.getLong(key, 0);
    } catch (Exception e) {
      // Ignore
    }
    return result;
  }

  /**
   * Returns 0 below Jelly Bean, when no manager is given, or when the query throws; otherwise
   * bytes become whole megabytes, e.g. 3221225472 bytes gives 3072.
   */
  private static int totalMemory(ActivityManager manager) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      return 0;
    }

    if (manager == null) {
      return 0;
    }

    try {
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      manager.getMemoryInfo(memoryInfo);
      return (int) (memoryInfo.totalMem / 1024L / 1024L);
    } catch (Throwable e) {
      // Ignored
    }
    return 0;
  }

  private static final class ClientIds {
    ClientIds(int scmid, String scmidBase64, String newScmidBase64) {
      this.scmid = scmid;
      this.scmidBase64 = scmidBase64;
      this.newScmidBase64 = newScmidBase64;
    }
    final int scmid;
    final String scmidBase64;
    final String newScmidBase64;
  }

  private static final class SimInfo {
    SimInfo(String countryIso, String simIso, String operator) {
      this.countryIso = countryIso;
      this.simIso = simIso;
      this.operator = operator;
    }

    final String countryIso;
    final String simIso;
    final String operator;
  }
}
