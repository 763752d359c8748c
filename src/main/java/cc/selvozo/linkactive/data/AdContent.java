/*
 * Holds the creative part of an ad bid: link targets, image URLs, text, app and mini-program
 * identifiers, and string switches that decide how a click opens or downloads an app. parse builds
 * it from the bid's nested content object using ApiPaths.AdField keys, and the Parcelable methods
 * move it between components. AdBid.parse creates it, and AdInfo.convertBid copies its fields into
 * the flat AdInfo. The switch fields hold strings such as "0" and "1" rather than ints, and are
 * stored and copied exactly as received.
 */
package cc.selvozo.linkactive.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import cc.selvozo.linkactive.utils.ApiPaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdContent implements Parcelable {

    /** deeplink链接*/
    private String deeplink;
    /** 广告图片*/
    private ArrayList<String> imgs;
    /** 广告h5链接*/
    private String h5Url;
    /** apk下载链接*/
    private String downloadUrl;
    /** 绑定的包名*/
    private String pkgName;
    /** 标题*/
    private String title;
    /** 副标题*/
    private String subTitle;
    /** 内容*/
    private String content;

    /**
     * 第三方应用appid
     */
    private String appAppid;
    /**
     * 被第三方应用跳转路径的原始ID
     */
    private String userName;
    /**
     * 定义各个页面的path跳转
     */
    private String path;
    /**
     * 0为正式版，1为开发版，2为体验版(默认为0)
     */
    private int miniprogramType;
    /**
     * 提示框信息
     */
    private String alertDownloadInfo = AdConstants.DOWNLOAD_CONFIRM_MESSAGE;
    /**
     * h5页面是否支持js
     */
    private String enableWebviewJs = "1";
    /**
     * 打开app的方式
     */
    private String downloadWay;
    /**
     * 当目标应用存在时，是否直接打开应用(0直接打开 1弹框提示)
     */
    private String apkExistOpen = "0";
    /**
     * 当通过开屏下载新包时 是否需要弹出安装提示框
     */
    private String alertDownloadApk = "1";
    /**
     * 是否召回应用(1召回)
     */
    private String recallApp;
    /**
     * 是否用webview打开应用内页面(1使用)
     */
    private String hasWebView;
    /**
     * 应用内webview是否自进入远程页面自动跳转应用(1自动)
     */
    private String isAutoOpen;

    public String getAlertDownloadInfo() {
        return alertDownloadInfo;
    }

    public void setAlertDownloadInfo(String alertDownloadInfo) {
        this.alertDownloadInfo = alertDownloadInfo;
    }

    /**
     * Starts as "1", and parse also uses "1" when the key is absent, so the value is "1" unless
     * the response supplies one.
     */
    public String getEnableWebviewJs() {
        return enableWebviewJs;
    }

    public void setEnableWebviewJs(String enableWebviewJs) {
        this.enableWebviewJs = enableWebviewJs;
    }

    public String getDownloadWay() {
        return downloadWay;
    }

    public void setDownloadWay(String downloadWay) {
        this.downloadWay = downloadWay;
    }

    public String getApkExistOpen() {
        return apkExistOpen;
    }

    public void setApkExistOpen(String apkExistOpen) {
        this.apkExistOpen = apkExistOpen;
    }

    /**
     * A new AdContent() starts with "1", but parse uses "0" when the key is missing. A parsed
     * object and a default-built one therefore differ here.
     */
    public String getAlertDownloadApk() {
        return alertDownloadApk;
    }

    public void setAlertDownloadApk(String alertDownloadApk) {
        this.alertDownloadApk = alertDownloadApk;
    }

    public String getRecallApp() {
        return recallApp;
    }

    public void setRecallApp(String recallApp) {
        this.recallApp = recallApp;
    }

    public String getHasWebView() {
        return hasWebView;
    }

    public void setHasWebView(String hasWebView) {
        this.hasWebView = hasWebView;
    }

    public String getIsAutoOpen() {
        return isAutoOpen;
    }

    public void setIsAutoOpen(String isAutoOpen) {
        this.isAutoOpen = isAutoOpen;
    }

    /**
     * Returns the same CREATOR object that the framework looks up by field name.
     */
    public static Parcelable.Creator<AdContent> getCreator() {
        return CREATOR;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    /**
     * Returns the stored list itself. AdInfo.convertBid keeps this same reference, so changes made
     * through either object show in both. After parse it is never null, only possibly empty; after
     * unparcelling it is null if null was written.
     */
    public ArrayList<String> getImgs() {
        return imgs;
    }

    public void setImgs(ArrayList<String> imgs) {
        this.imgs = imgs;
    }

    public String getH5Url() {
        return h5Url;
    }

    public void setH5Url(String h5Url) {
        this.h5Url = h5Url;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAppAppid() {
        return appAppid;
    }

    public void setAppAppid(String appAppid) {
        this.appAppid = appAppid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getMiniprogramType() {
        return miniprogramType;
    }

    public void setMiniprogramType(int miniprogramType) {
        this.miniprogramType = miniprogramType;
    }

    public AdContent() {

    }

    /**
     * adObj must be non-null, because every value is read from it directly. Text fields absent
     * from the JSON become the empty string from optString. The switch fields get explicit
     * defaults: "0" for recall, apk-exist-open, alert-download-apk, web view and auto open; "1"
     * for JS; DOWNLOAD_WAY_BROWSER as text for the download way; DOWNLOAD_CONFIRM_MESSAGE for the
     * alert text.
     */
    public static AdContent parse(JSONObject adObj) {
        AdContent content = new AdContent();
        content.setDeeplink(adObj.optString(ApiPaths.AdField.DEEPLINK.getValue()));
        // optJSONArray gives null when the key is absent or not an array; the list is still
        // created, so imgs ends up empty rather than null. Elements keep their order, e.g.
        // ["a.jpg","b.jpg"] gives a two-item list with a.jpg first, which AdBid.parse and
        // convertBid use as the main image.
        JSONArray imgArray = adObj.optJSONArray(ApiPaths.AdField.IMG.getValue());
        ArrayList<String> imgList = new ArrayList<>();
        if (imgArray != null) {
            for (int i = 0; i < imgArray.length(); i++) {
                try {
                    imgList.add(imgArray.getString(i));
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
        content.setImgs(imgList);
        content.setH5Url(adObj.optString(ApiPaths.AdField.H5_URL.getValue()));
        content.setDownloadUrl(adObj.optString(ApiPaths.AdField.DOWNLOAD_URL.getValue()));
        content.setPkgName(adObj.optString(ApiPaths.AdField.PKG_NAME.getValue()));
        content.setTitle(adObj.optString(ApiPaths.AdField.TITLE.getValue()));
        content.setSubTitle(adObj.optString(ApiPaths.AdField.SUB_TITLE.getValue()));
        content.setContent(adObj.optString(ApiPaths.AdField.CONTENT.getValue()));
        content.setAppAppid(adObj.optString(ApiPaths.AdField.APP_APPID.getValue()));
        content.setUserName(adObj.optString(ApiPaths.AdField.USER_NAME.getValue()));
        content.setPath(adObj.optString(ApiPaths.AdField.PATH.getValue()));
        content.setMiniprogramType(adObj.optInt(ApiPaths.AdField.MINIPROGRAMTYPE.getValue(), 0));
        content.setRecallApp(adObj.optString(ApiPaths.AdField.RECALL_APP.getValue(), "0"));
        content.setApkExistOpen(adObj.optString(ApiPaths.AdField.APK_EXIST_OPEN.getValue(), "0"));
        content.setAlertDownloadApk(adObj.optString(ApiPaths.AdField.ALERT_DOWNLOAD_APK.getValue(), "0"));
        content.setHasWebView(adObj.optString(ApiPaths.AdField.HAS_WEB_VIEW.getValue(), "0"));
        content.setDownloadWay(adObj.optString(ApiPaths.AdField.DOWNLOAD_WAY.getValue(),
                String.valueOf(AdConstants.DOWNLOAD_WAY_BROWSER)));
        content.setEnableWebviewJs(adObj.optString(ApiPaths.AdField.ENABLE_WEBVIEW_JS.getValue(), "1"));
        content.setAlertDownloadInfo(adObj.optString(ApiPaths.AdField.ALERT_DOWNLOAD_INFO.getValue(), AdConstants.DOWNLOAD_CONFIRM_MESSAGE));
        content.setIsAutoOpen(adObj.optString(ApiPaths.AdField.IS_AUTO_OPEN.getValue(), "0"));
        return content;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deeplink);
        dest.writeStringList(this.imgs);
        dest.writeString(this.h5Url);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.pkgName);
        dest.writeString(this.title);
        dest.writeString(this.subTitle);
        dest.writeString(this.content);
        dest.writeString(this.appAppid);
        dest.writeString(this.userName);
        dest.writeString(this.path);
        dest.writeInt(this.miniprogramType);
        dest.writeString(this.alertDownloadInfo);
        dest.writeString(this.enableWebviewJs);
        dest.writeString(this.downloadWay);
        dest.writeString(this.apkExistOpen);
        dest.writeString(this.alertDownloadApk);
        dest.writeString(this.recallApp);
        dest.writeString(this.hasWebView);
        dest.writeString(this.isAutoOpen);
    }

    /**
     * Reads in writeToParcel's order. createStringArrayList builds a new ArrayList, so imgs is not
     * shared with the object that was written.
     */
    protected AdContent(Parcel in) {
        this.deeplink = in.readString();
        this.imgs = in.createStringArrayList();
        this.h5Url = in.readString();
        this.downloadUrl = in.readString();
        this.pkgName = in.readString();
        this.title = in.readString();
        this.subTitle = in.readString();
        this.content = in.readString();
        this.appAppid = in.readString();
        this.userName = in.readString();
        this.path = in.readString();
        this.miniprogramType = in.readInt();
        this.alertDownloadInfo = in.readString();
        this.enableWebviewJs = in.readString();
        this.downloadWay = in.readString();
        this.apkExistOpen = in.readString();
        this.alertDownloadApk = in.readString();
        this.recallApp = in.readString();
        this.hasWebView = in.readString();
        this.isAutoOpen = in.readString();

    }

    /**
     * AdBid(Parcel) reaches this through readParcelable with AdContent's class loader.
     */
    public static final Parcelable.Creator<AdContent> CREATOR = new Parcelable.Creator<AdContent>() {
        @Override
        public AdContent createFromParcel(Parcel source) {
            return new AdContent(source);
        }

        @Override
        public AdContent[] newArray(int size) {
            return new AdContent[size];
        }
    };
}
