/*
 * Flat form of one ad: it carries the bid values of AdBid and the creative values of AdContent
 * side by side in snake_case fields, plus img_url holding the first image. convertBid fills it
 * from an AdBid and that bid's content. The Parcelable methods then let the result travel between
 * Android components. No field is checked or defaulted in this class, so each value is whatever
 * AdBid.parse or AdContent.parse stored, or null if convertBid did not set it.
 */
package cc.selvozo.linkactive.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 广告信息
 */
public class AdInfo implements Parcelable {
    /**
     * 检测安装状态
     */
    private int check_install_status;
    /**
     * 出价
     */
    private float price;
    /**
     * 扣费类型
     */
    private String chargetype;
    /**
     * 广告id
     */
    private String adid;
    /**
     * 出价者ID
     */
    private String cid;
    /**
     * 广告事件检测
     */
    private TrackUrls track;
    /**
     * deeplink(String)
     */
    private String deeplink;
    /**
     * h5链接(String)
     */
    private String h5_url;
    /**
     * 下载地址(String)
     */
    private String download_url;
    /**
     * 包名(String)
     */
    private String pkg_name;
    /**
     * 广告标题(String)
     */
    private String title;
    /**
     * 广告副标题(String)
     */
    private String sub_title;
    /**
     * 广告正文(String)
     */
    private String content;

    /**
     * 图片宽(int)
     */
    private int width;
    /**
     * 图片高(int)
     */
    private int height;
    /**
     * 广告位类型0：原图1：大图2：小图
     */
    private int ad_type;

    /**
     * 第三方应用appid
     */
    private String app_appid;
    /**
     * 被第三方应用跳转路径的原始ID
     */
    private String user_name;
    /**
     * 定义各个页面的path跳转
     */
    private String path;
    /**
     * 0为正式版，1为开发版，2为体验版(默认为0)
     */
    private int miniprogramType;

    /**
     * 广告图片地址(第一张图片)
     */
    private String img_url;

    /**
     * 广告图片地址(多张图片)
     */
    private ArrayList<String> imgs;
    /**
     * 提示框信息
     */
    private String alert_download_info;
    /**
     * h5页面是否支持js
     */
    private String enable_webview_js;
    /**
     * 打开app的方式
     */
    private String download_way;
    /**
     * 当目标应用存在时，是否直接打开应用(0直接打开 1弹框提示)
     */
    private String apk_exist_open;
    /**
     * 当通过开屏下载新包时 是否需要弹出安装提示框
     */
    private String alert_download_apk;
    /**
     * 是否召回应用(1召回)
     */
    private String recall_app;
    /**
     * 是否用webview打开应用内页面(1使用)
     */
    private String has_web_view;
    /**
     * 应用内webview是否自进入远程页面自动跳转应用(1自动)
     */
    private String is_auto_open;


    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }


    /**
     * Same string as imgs.get(0) after convertBid, or null when the bid had no images.
     */
    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    /**
     * After convertBid this is the same list object as the bid's AdContent imgs, not a copy, or
     * null if that list was empty. After unparcelling it is a fresh list.
     */
    public ArrayList<String> getImgs() {
        return imgs;
    }

    public void setImgs(ArrayList<String> imgs) {
        this.imgs = imgs;
    }


    /**
     * Copied unchanged from AdBid; AdBid.parse stores 0 when the response lacks the key.
     */
    public int getAd_type() {
        return ad_type;
    }

    public void setAd_type(int ad_type) {
        this.ad_type = ad_type;
    }

    /**
     * Raw value from AdBid, which is 1 when the response omitted the key.
     */
    public int getCheck_install_status() {
        return check_install_status;
    }

    public void setCheck_install_status(int check_install_status) {
        this.check_install_status = check_install_status;
    }

    /**
     * Float copied from AdBid, 0 when the response had no price.
     */
    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getChargetype() {
        return chargetype;
    }

    public void setChargetype(String chargetype) {
        this.chargetype = chargetype;
    }

    public String getAdid() {
        return adid;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    /**
     * Same TrackUrls object as the source bid. AdBid.parse never fills it, so it is null unless
     * setTrack was called on the bid.
     */
    public TrackUrls getTrack() {
        return track;
    }

    public void setTrack(TrackUrls track) {
        this.track = track;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public String getH5_url() {
        return h5_url;
    }

    public void setH5_url(String h5_url) {
        this.h5_url = h5_url;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getPkg_name() {
        return pkg_name;
    }

    public void setPkg_name(String pkg_name) {
        this.pkg_name = pkg_name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSub_title() {
        return sub_title;
    }

    public void setSub_title(String sub_title) {
        this.sub_title = sub_title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAlert_download_info() {
        return alert_download_info;
    }

    public void setAlert_download_info(String alert_download_info) {
        this.alert_download_info = alert_download_info;
    }

    public String getEnable_webview_js() {
        return enable_webview_js;
    }

    public void setEnable_webview_js(String enable_webview_js) {
        this.enable_webview_js = enable_webview_js;
    }

    public String getDownload_way() {
        return download_way;
    }

    public void setDownload_way(String download_way) {
        this.download_way = download_way;
    }

    public String getApk_exist_open() {
        return apk_exist_open;
    }

    public void setApk_exist_open(String apk_exist_open) {
        this.apk_exist_open = apk_exist_open;
    }

    public String getAlert_download_apk() {
        return alert_download_apk;
    }

    public void setAlert_download_apk(String alert_download_apk) {
        this.alert_download_apk = alert_download_apk;
    }

    public String getRecall_app() {
        return recall_app;
    }

    public void setRecall_app(String recall_app) {
        this.recall_app = recall_app;
    }

    public String getHas_web_view() {
        return has_web_view;
    }

    public void setHas_web_view(String has_web_view) {
        this.has_web_view = has_web_view;
    }

    public String getIs_auto_open() {
        return is_auto_open;
    }

    public void setIs_auto_open(String is_auto_open) {
        this.is_auto_open = is_auto_open;
    }

    public String getApp_appid() {
        return app_appid;
    }

    public void setApp_appid(String app_appid) {
        this.app_appid = app_appid;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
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

    public AdInfo() {

    }

    /**
     * 转换
     */
    public static AdInfo convertBid(AdBid bid) {
        if (bid == null) {
            return null;
        }
        AdInfo adInfo = new AdInfo();
        // The switch values are taken as stored by AdContent.parse, e.g. alert_download_apk is "0"
        // and download_way is "1" when the response left them out.
        adInfo.setAlert_download_apk(bid.getAdContent().getAlertDownloadApk());
        adInfo.setCheck_install_status(bid.getCheckInstallStatus());
        adInfo.setTrack(bid.getTrack());

        adInfo.setAdid(bid.getAdid());
        adInfo.setAlert_download_info(bid.getAdContent().getAlertDownloadInfo());
        adInfo.setApk_exist_open(bid.getAdContent().getApkExistOpen());
        adInfo.setChargetype(bid.getChargetype());
        adInfo.setCid(bid.getCid());
        adInfo.setContent(bid.getAdContent().getContent());
        adInfo.setDeeplink(bid.getAdContent().getDeeplink());
        adInfo.setDownload_url(bid.getAdContent().getDownloadUrl());
        adInfo.setDownload_way(bid.getAdContent().getDownloadWay());
        adInfo.setTitle(bid.getAdContent().getTitle());
        adInfo.setSub_title(bid.getAdContent().getSubTitle());
        adInfo.setRecall_app(bid.getAdContent().getRecallApp());
        // Price comes from the bid itself rather than its content, like check status, ids, charge
        // type and type.
        adInfo.setPrice(bid.getPrice());
        adInfo.setPkg_name(bid.getAdContent().getPkgName());
        adInfo.setHas_web_view(bid.getAdContent().getHasWebView());
        adInfo.setIs_auto_open(bid.getAdContent().getIsAutoOpen());
        adInfo.setEnable_webview_js(bid.getAdContent().getEnableWebviewJs());
        adInfo.setH5_url(bid.getAdContent().getH5Url());

        // Width and height are the bid's values. They may come from the image URL fallback in
        // AdBid.parse, e.g. 640 and 320 for an image named ad_640x320.png, or from the JSON (0 if
        // absent) when the URL held no size.
        adInfo.setWidth(bid.getWidth());
        adInfo.setHeight(bid.getHeight());
        // Both image fields are set only when the list has at least one item; for an empty list
        // both stay null. For example, ["a.jpg","b.jpg"] gives img_url "a.jpg" and imgs holding
        // both entries.
        if (bid.getAdContent().getImgs() != null && bid.getAdContent().getImgs().size() > 0) {
            adInfo.setImg_url(bid.getAdContent().getImgs().get(0));
            adInfo.setImgs(bid.getAdContent().getImgs());
        }
        adInfo.setAd_type(bid.getAdType());

        // The mini-program values come last. miniprogramType is 0 when the response lacked it,
        // following AdContent.parse.
        adInfo.setApp_appid(bid.getAdContent().getAppAppid());
        adInfo.setUser_name(bid.getAdContent().getUserName());
        adInfo.setPath(bid.getAdContent().getPath());
        adInfo.setMiniprogramType(bid.getAdContent().getMiniprogramType());
        return adInfo;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.check_install_status);
        dest.writeFloat(this.price);
        dest.writeString(this.chargetype);
        dest.writeString(this.adid);
        dest.writeString(this.cid);
        // writeParcelable records the track's class, so a null track reads back as null.
        dest.writeParcelable(this.track, flags);
        dest.writeString(this.deeplink);
        dest.writeString(this.h5_url);
        dest.writeString(this.download_url);
        dest.writeString(this.pkg_name);
        dest.writeString(this.title);
        dest.writeString(this.sub_title);
        dest.writeString(this.content);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.ad_type);
        dest.writeString(this.app_appid);
        dest.writeString(this.user_name);
        dest.writeString(this.path);
        dest.writeInt(this.miniprogramType);
        dest.writeString(this.img_url);
        // imgs is null here when convertBid saw an empty list. writeStringList handles null, and
        // createStringArrayList then returns null.
        dest.writeStringList(this.imgs);
        dest.writeString(this.alert_download_info);
        dest.writeString(this.enable_webview_js);
        dest.writeString(this.download_way);
        dest.writeString(this.apk_exist_open);
        dest.writeString(this.alert_download_apk);
        dest.writeString(this.recall_app);
        dest.writeString(this.has_web_view);
        dest.writeString(this.is_auto_open);
    }

    /**
     * Mirror of writeToParcel. TrackUrls' class loader lets readParcelable find its creator, and
     * the list and track come back as new objects.
     */
    protected AdInfo(Parcel in) {
        this.check_install_status = in.readInt();
        this.price = in.readFloat();
        this.chargetype = in.readString();
        this.adid = in.readString();
        this.cid = in.readString();
        this.track = in.readParcelable(TrackUrls.class.getClassLoader());
        this.deeplink = in.readString();
        this.h5_url = in.readString();
        this.download_url = in.readString();
        this.pkg_name = in.readString();
        this.title = in.readString();
        this.sub_title = in.readString();
        this.content = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.ad_type = in.readInt();
        this.app_appid = in.readString();
        this.user_name = in.readString();
        this.path = in.readString();
        this.miniprogramType = in.readInt();
        this.img_url = in.readString();
        this.imgs = in.createStringArrayList();
        this.alert_download_info = in.readString();
        this.enable_webview_js = in.readString();
        this.download_way = in.readString();
        this.apk_exist_open = in.readString();
        this.alert_download_apk = in.readString();
        this.recall_app = in.readString();
        this.has_web_view = in.readString();
        this.is_auto_open = in.readString();
    }

    /**
     * Lets the framework rebuild AdInfo instances from a Parcel.
     */
    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel source) {
            return new AdInfo(source);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
