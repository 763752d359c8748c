/*
 * Shared constant values for the ad code: install-check modes, download ways, ad position and
 * style codes, keys for the floating ad, and pairs of string flags that each switch between two
 * behaviours. Every FLAG_ constant is the string "1" or "0", so flags are told apart by value, not
 * by letter. Which letter of a pair maps to "1" differs from pair to pair, so check the value
 * before reusing a flag.
 */
package cc.selvozo.linkactive.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AdConstants {
    /**
     * 检测安装状态
     * 0不检测
     * 2:永远检测
     */
    public final static int CHECK_INSTALL_NONE = 0;


    public final static int CHECK_INSTALL_ALWAYS = 2;
    /**
     *App打开方式
     */
    public final static int DOWNLOAD_WAY_DIRECT = 0;
    /**
     * AdContent.parse uses String.valueOf(DOWNLOAD_WAY_BROWSER), that is "1", as the default
     * download way, so these ints appear there in string form.
     */
    public final static int DOWNLOAD_WAY_BROWSER = 1;
    public final static int DOWNLOAD_WAY_MARKET = 2;

    /**
     * 微信包名
     */
    public final static String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * 广告类型
     */
    public final static String BANNER_POSITION = "banner";
    public final static String FLOATING_POSITION = "floating";
    public final static String SPLASH_POSITION = "splash";
    /**
     * 不同样式的广告
     */
    public final static String AD_CODE_11 = "11";
    public final static String AD_CODE_12 = "12";
    public final static String AD_CODE_13 = "13";
    public final static String AD_CODE_14 = "14";
    public final static String AD_CODE_15 = "15";
    public final static String AD_CODE_16 = "16";
    public final static String AD_CODE_17 = "17";
    public final static String AD_CODE_18 = "18";
    public final static String AD_CODE_ZERO = "0";

    /**
     * 常驻浮窗
     */
    public final static String FLOATING_AD_INFO_KEY = "floating_ad_info";
    public final static int FLOATING_REQUEST_CODE = 50055;
    public final static String FLOATING_STATUS_KEY = "ad_floating_status";
    public final static String FLOATING_STATUS_CLOSE = "ad_floating_status_close";
    public final static String FLOATING_STATUS_CLICK = "ad_floating_status_click";
    public final static String FLOATING_STATUS_OPEN = "ad_floating_status_open";
    /**
     * Y:开屏广告，有2个地方可弹出安装框，1:预加载的时，2:开屏静止图片显示时 Z:开屏广告，国内安装包加载完，直接启动，国外则只会在点击率点击时触发
     */
    public final static String FLAG_Y = "1";
    public final static String FLAG_Z = "0";

    /**
     * 广告召回，对上次请求成功后判断更新的使用
     * A:开启拉活功能
     * B:关闭拉活功能,只显示应用
     */
    public final static String FLAG_A = "1";
    public final static String FLAG_B = "0";

    /**
     * C:打开应用内的H5页面
     * D:直接跳转到应用市场
     */
    public final static String FLAG_C = "1";
    public final static String FLAG_D = "0";

    /**
     * E:请求成功直接启动第三方应用
     * F:国内请求成功后预下载，但不启动，等到点击时再启动;国外则始终走F流程
     */
    public final static String FLAG_E = "0";
    /**
     * This pair is reversed compared with most pairs here: E is "0" and F is "1".
     */
    public final static String FLAG_F = "1";

    /**
     * G:第三方应用被销毁时立即重新启动
     * H:第三方应用被销毁时不立即重新启动
     */
    public final static String FLAG_G = "1";
    public final static String FLAG_H = "0";

    /**
     * I:点击立即进入
     * J:加载完成后自动跳转
     */
    public final static String FLAG_I = "1";
    public final static String FLAG_J = "0";
    /**
     * K:点击右上角倒计时会跳转到第三方应用
     * L:点击右上角倒计时只会关闭开屏广告
     */
    public final static String FLAG_K = "0";
    /**
     * Also reversed: K is "0" and L is "1".
     */
    public final static String FLAG_L = "1";

    /**
     * Also the default for AdContent's alert text, both in a new AdContent and when parse finds no
     * value for the key.
     */
    public final static String DOWNLOAD_CONFIRM_MESSAGE = "您确定下载该应用吗？";

    /**
     * Source retention means these annotations are not kept in class files and carry no runtime
     * data.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdPositionDef {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AdActionDef {

    }


    public static final int ACTION_NONE = 0;
    public static final int ACTION_ONE = 1;


}
