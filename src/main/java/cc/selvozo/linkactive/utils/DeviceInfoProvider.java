/*
 * Declares, without implementation, the values a provider reports about the host app, the device
 * and OS, the network, the screen, locale, time zone, SDK, battery and user agent.
 * getDisplayMetrics returns Android's DisplayMetrics, and getConnectionType takes a connected flag
 * and returns an int. The other methods return plain strings, ints or booleans.
 */
package cc.selvozo.linkactive.utils;

import android.util.DisplayMetrics;

public interface DeviceInfoProvider {

    // 应用信息
    String getAppName();
    String getPackageName();
    String getAppVersionName();
    int getAppVersionCode();
    boolean isDebuggable();

    // 设备基础信息
    boolean isEmulator();
    boolean isRooted();
    String getDeviceModel();
    String getDeviceMake();
    String getSerialNumber();
    String getDeviceName();
    String getOsVersion();
    int getOsVersionInt();
    String getCarrier();

    // 网络信息
    boolean isNetworkConnected();
    int getConnectionType(boolean connected);
    DisplayMetrics getDisplayMetrics();
    boolean isTablet();
    String getIpAddress();
    boolean isWifiEnabled();
    String getMacAddress();//每个网络设备匹配码，唯一区分码
    String getAndroidId();

    String getImei();
    String getLocale();

    // 时间、语言
    String getTimeZone();

    // 屏幕
    String getScreenOrientation();

    // sdk信息
    String getSdkVersion();

    // 三方
    String getAppId();

     // 电池
    int getBatteryLevel();
    String getUserAgent();
}
