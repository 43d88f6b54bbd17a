package com.torsarix.connectivity.android.util.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtils {

  private DeviceUtils() {
    // Utility class
  }

  /**
   * Checks if android version is nougat (MR1) or higher.
   *
   * @return True if nougat (MR1) or higher, false otherwise.
   */
  public static boolean isNougatMR1OrUp() {
    return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1;
  }

  /**
   * Checks if android version is nougat or higher.
   *
   * @return True if nougat or higher, false otherwise.
   */
  public static boolean isNougatOrUp() {
    return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
  }

  /**
   * Checks if android version is marshmallow or higher.
   *
   * @return True if marshmallow or higher, false otherwise.
   * @deprecated Use {@link #isMarshmallowOrUp()} instead.
   */
  @Deprecated
  public static boolean isPostMarshmallow() {
    return isMarshmallowOrUp();
  }

  /**
   * Checks if android version is marshmallow or higher.
   *
   * @return True if marshmallow or higher, false otherwise.
   */
  public static boolean isMarshmallowOrUp() {
    return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
  }

  /**
   * Checks if android version is Oreo or higher.
   *
   * @return True if Oreo or higher, false otherwise.
   */
  public static boolean isOreoOrUp() {
    return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
  }

  /**
   * Checks if android version is lollipop or higher.
   *
   * @return True if lollipop or higher, false otherwise.
   * @deprecated Use {@link #isLollipopOrUp()} instead.
   */
  @Deprecated
  public static boolean isPostLollipop() {
    return isLollipopOrUp();
  }

  /**
   * Checks if android version is lollipop or higher.
   *
   * @return True if lollipop or higher, false otherwise.
   */
  public static boolean isLollipopOrUp() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * Checks if android version is kitkat or higher.
   *
   * @return True if kitkat or higher, false otherwise.
   * @deprecated Use {@link #isKitKatOrUp()} instead.
   */
  @Deprecated
  public static boolean isPostKitKat() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  /**
   * Checks if android version is kitkat or higher.
   *
   * @return True if kitkat or higher, false otherwise.
   */
  public static boolean isKitKatOrUp() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  /**
   * Checks if android version is above Jelly Bean at least greater than API 17.
   *
   * @return True if version is above Jelly Bean, false otherwise.
   */
  public static boolean isPostJellyBeanMR2() {
    return isJellyBeanMR2OrUp();
  }

  /**
   * Checks if android version is above Jelly Bean at least greater than API 17.
   *
   * @return True if version is above Jelly Bean, false otherwise.
   */
  public static boolean isJellyBeanMR2OrUp() {
    // JELLY_BEAN_MR2 is API 18, so this is true from API 18 on.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
  }

  /**
   * Checks if the device is tablet.
   *
   * @param context The context.
   * @return True if it is a tablet, false otherwise.
   */
  public static boolean isTablet(Context context) {
    // Compares the masked size bucket, so both LARGE and XLARGE screens count as tablets. SMALL
    // and NORMAL count as phones.
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * Sets the activity mode as portrait only in the case the device is phone and not tablet.
   *
   * @param activity The activity for which the mode is set as portrait.
   */
  public static void setOrientationPortraitInPhone(Activity activity) {
    // Tablets keep their current orientation. Only phones are locked to portrait.
    if (!isTablet(activity)) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  /**
   * HardwareIds is suppressed because ANDROID_ID is read on purpose. From Oreo its value is scoped
   * per app signing key and user, so other apps on the same device see a different id.
   */
  @SuppressLint("HardwareIds")
  public static String getDeviceId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }
}
