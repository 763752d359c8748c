/*
 * Holds one bid from an ad response, builds it from JSON, and passes it between Android components
 * as a Parcelable. parse reads the bid's values through ApiPaths.AdField keys. When the response
 * gives no positive size, it takes width and height from the first image URL. It then attaches an
 * AdContent parsed from the nested content object. writeToParcel and the Parcel constructor must
 * keep the same field order, because a Parcel stores values by position only. AdInfo.convertBid
 * flattens a bid and its content into one object.
 */
package cc.selvozo.linkactive.data;

import android.os.Parcel;
import android.os.Parcelable;

import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ApiPaths;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AdBid implements Parcelable, Cloneable {

    /** 0 -不检测 1-检测*/
    private int checkInstallStatus;
    /** 出价*/
    private float price;
    /** 扣费类型*/
    private String chargetype;
    /** 广告id*/
    private String adid;
    /** 出价者ID*/
    private String cid;
    /** 广告事件检测*/
    private TrackUrls track;
    /** 图片宽*/
    private int width;
    /** 图片高*/
    private int height;
    /** 广告内容*/
    private AdContent adContent;
    /** 广告位类型 0：原图1：大图2：小图*/
    private int adType;


    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public TrackUrls getTrack() {
        return track;
    }

    public void setTrack(TrackUrls track) {
        this.track = track;
    }

    /**
     * True only for the value 1. parse stores 1 when the key is absent, so a bid without that
     * field counts as enabled.
     */
    public boolean isCheckInstallEnabled() {
        return checkInstallStatus == 1;
    }
    public int getCheckInstallStatus() {
        return checkInstallStatus;
    }

    public void setCheckInstallStatus(int checkInstallStatus) {
        this.checkInstallStatus = checkInstallStatus;
    }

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

    public AdContent getAdContent() {
        return adContent;
    }

    public void setAdContent(AdContent adContent) {
        this.adContent = adContent;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public AdBid() {}

    /**
     * bidObj must be non-null. The optX calls fall back to defaults, so absent keys give 1 for the
     * install check, 0 for price, width, height and type, and an empty string for the text fields.
     * track is never read here and stays null until setTrack is called.
     */
    public static AdBid parse(JSONObject bidObj){
        AdBid adBid = new AdBid();
        adBid.setCheckInstallStatus(bidObj.optInt(ApiPaths.AdField.CHECK_INSTALL_STATUS.getValue(), 1));
        adBid.setPrice((float) bidObj.optDouble(ApiPaths.AdField.PRICE.getValue(), 0));
        adBid.setChargetype(bidObj.optString(ApiPaths.AdField.CHARGETYPE.getValue()));
        int width = bidObj.optInt(ApiPaths.AdField.WIDTH.getValue(), 0);
        int height = bidObj.optInt(ApiPaths.AdField.HEIGHT.getValue(), 0);
        AdContent adContent;
        // A value of zero or less in either dimension sends both through this fallback. The
        // content object is parsed here only to look for a size in the image URL; the same object
        // is parsed again below for the stored AdContent.
        if (width <= 0 || height <= 0) {
            JSONObject adObj = bidObj.optJSONObject(ApiPaths.AdField.AD_CONTENT.getValue());
            adContent = AdContent.parse(adObj);
            ArrayList<String> imgs = adContent.getImgs();
            if (imgs != null && imgs.size() > 0) {
                // take the size written in the first image url, e.g. "360X257"
                String imgUrl = imgs.get(0);
                // Matches two digit runs joined by X, x, _, + or *, and find takes the first such
                // pair, e.g. ".../ad_640x320.png" gives width 640 and height 320. With no match,
                // both keep the values read from JSON. A digit run too long for an int makes
                // parseInt throw NumberFormatException.
                Pattern p = Pattern.compile("(\\d+)[Xx_+*](\\d+)");
                Matcher m = p.matcher(imgUrl);
                if (m.find() && m.groupCount() == 2) {
                    width = Integer.parseInt(m.group(1));
                    height = Integer.parseInt(m.group(2));
                }
            }

        }
        adBid.setWidth(width);
        adBid.setHeight(height);
        adBid.setAdid(bidObj.optString(ApiPaths.AdField.ADID.getValue()));
        adBid.setCid(bidObj.optString(ApiPaths.AdField.CID.getValue()));
        JSONObject adObj = bidObj.optJSONObject(ApiPaths.AdField.AD_CONTENT.getValue());
        adContent = AdContent.parse(adObj);
        adBid.setAdContent(adContent);
        adBid.setAdType(bidObj.optInt(ApiPaths.AdField.AD_TYPE.getValue(), 0));
        return adBid;
    }

    /**
     * Shallow copy through Object.clone, so track and adContent are shared with the original. The
     * catch is reached only if Object.clone throws, which it does for classes that are not
     * Cloneable; then the error goes to PrefHelper.DebugInner and null is returned.
     */
    @Override
    public Object clone() {
        Object object = null;
        try {
            object = super.clone();

        } catch (CloneNotSupportedException e) {
            PrefHelper.DebugInner(e.toString());
        }
        return object;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.checkInstallStatus);
        dest.writeFloat(this.price);
        dest.writeString(this.chargetype);
        dest.writeString(this.adid);
        dest.writeString(this.cid);
        dest.writeParcelable(this.adContent, flags);
        dest.writeParcelable(this.track, flags);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.adType);
    }

    /**
     * Reads in writeToParcel's order. The class loaders let readParcelable find the AdContent and
     * TrackUrls creators.
     */
    protected AdBid(Parcel in) {
        this.checkInstallStatus = in.readInt();
        this.price = in.readFloat();
        this.chargetype = in.readString();
        this.adid = in.readString();
        this.cid = in.readString();
        this.adContent = in.readParcelable(AdContent.class.getClassLoader());
        this.track = in.readParcelable(TrackUrls.class.getClassLoader());
        this.width = in.readInt();
        this.height = in.readInt();
        this.adType = in.readInt();
    }

    /**
     * Used to rebuild AdBid instances from a Parcel, including when a bid is nested inside another
     * Parcelable.
     */
    public static final Parcelable.Creator<AdBid> CREATOR = new Parcelable.Creator<AdBid>() {
        @Override
        public AdBid createFromParcel(Parcel source) {
            return new AdBid(source);
        }

        @Override
        public AdBid[] newArray(int size) {
            return new AdBid[size];
        }
    };
}
