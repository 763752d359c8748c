/*
 * Groups eight lists of tracking URLs, one per ad event kind, for example impression, download,
 * install and store-open. fromJson fills each list from its own JSON array through parseUrlList,
 * which returns null rather than an empty list when the array is absent or holds no readable
 * entry, so callers must null-check every list. writeToParcel and the Parcel constructor carry the
 * eight lists in one fixed order.
 */
package cc.selvozo.linkactive.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cc.selvozo.linkactive.utils.ApiPaths;

/**
 * 多个Tracking Url
 */
public class TrackUrls implements Parcelable {
    /**
     * Each list here is either null or non-empty when built by fromJson; the Parcel round trip
     * keeps that, since a null list comes back as null.
     */
    private ArrayList<String> impUrls;
    private ArrayList<String> deeplinkUrls; // deeplink
    private ArrayList<String> activeUrls; // active
    private ArrayList<String> h5Urls; // h5
    private ArrayList<String> downloadUrls; // 点击下载
    private ArrayList<String> downloadedUrls; // 下载完成
    private ArrayList<String> installedUrls; // 安装完成
    private ArrayList<String> openstoreUrls;

    public ArrayList<String> getOpenstoreUrls() {
        return openstoreUrls;
    }

    public void setOpenstoreUrls(ArrayList<String> openstoreUrls) {
        this.openstoreUrls = openstoreUrls;
    }

    public ArrayList<String> getImpUrls() {
        return impUrls;
    }

    public void setImpUrls(ArrayList<String> impUrls) {
        this.impUrls = impUrls;
    }

    public ArrayList<String> getDeeplinkUrls() {
        return deeplinkUrls;
    }

    public void setDeeplinkUrls(ArrayList<String> deeplinkUrls) {
        this.deeplinkUrls = deeplinkUrls;
    }

    public ArrayList<String> getActiveUrls() {
        return activeUrls;
    }

    public void setActiveUrls(ArrayList<String> activeUrls) {
        this.activeUrls = activeUrls;
    }

    public ArrayList<String> getH5Urls() {
        return h5Urls;
    }

    public void setH5Urls(ArrayList<String> h5Urls) {
        this.h5Urls = h5Urls;
    }

    public ArrayList<String> getDownloadUrls() {
        return downloadUrls;
    }

    public void setDownloadUrls(ArrayList<String> downloadUrls) {
        this.downloadUrls = downloadUrls;
    }

    public ArrayList<String> getDownloadedUrls() {
        return downloadedUrls;
    }

    public void setDownloadedUrls(ArrayList<String> downloadedUrls) {
        this.downloadedUrls = downloadedUrls;
    }

    public ArrayList<String> getInstalledUrls() {
        return installedUrls;
    }

    public void setInstalledUrls(ArrayList<String> installedUrls) {
        this.installedUrls = installedUrls;
    }

    public TrackUrls() {
    }

    /**
     * Every key is looked up on its own, so a missing key leaves only that one list null while the
     * other lists are still filled.
     */
    public static TrackUrls fromJson(JSONObject jsonTrack) {
        TrackUrls trackUrls = new TrackUrls();
        trackUrls.setImpUrls(parseUrlList(jsonTrack.optJSONArray(ApiPaths.AdField.IMP_URLS.getValue())));
        trackUrls.setDeeplinkUrls(parseUrlList(jsonTrack.optJSONArray(ApiPaths.AdField.DEEPLINK_URLS.getValue())));
        trackUrls.setActiveUrls(parseUrlList(jsonTrack.optJSONArray(ApiPaths.AdField.ACTIVE_URLS.getValue())));
        trackUrls.setH5Urls(parseUrlList(jsonTrack.optJSONArray(ApiPaths.AdField.H5_URLS.getValue())));
        trackUrls.setDownloadUrls(parseUrlList(jsonTrack.optJSONArray(ApiPaths.AdField.DOWNLOAD_URLS.getValue())));
        trackUrls.setDownloadedUrls(parseUrlList(jsonTrack.optJSONArray(ApiPaths.AdField.DOWNLOADED_URLS.getValue())));
        trackUrls.setInstalledUrls(parseUrlList(jsonTrack.optJSONArray(ApiPaths.AdField.INSTALLED_URLS.getValue())));
        trackUrls.setOpenstoreUrls(parseUrlList(jsonTrack.optJSONArray(ApiPaths.AdField.OPENSTORE_URLS.getValue())));
        return trackUrls;
    }

    /**
     * An element that getString cannot read is logged and skipped while the rest are kept. For
     * example, an array holding two readable URLs gives a list of two, and an empty array [] gives
     * null.
     */
    private static ArrayList<String> parseUrlList(JSONArray jsonArray) {
        if (jsonArray != null) {
            ArrayList<String> urlList = new ArrayList<>();
            for (int j = 0; j < jsonArray.length(); j++) {
                try {
                    String url = jsonArray.getString(j);
                    urlList.add(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Turns an empty result into null, so a list set by fromJson is never empty.
            return urlList.size() > 0 ? urlList : null;
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeStringList writes a marker for null, which createStringArrayList reads back as
        // null.
        dest.writeStringList(this.impUrls);
        dest.writeStringList(this.deeplinkUrls);
        dest.writeStringList(this.activeUrls);
        dest.writeStringList(this.h5Urls);
        dest.writeStringList(this.downloadUrls);
        dest.writeStringList(this.downloadedUrls);
        dest.writeStringList(this.installedUrls);
        dest.writeStringList(this.openstoreUrls);
    }

    /**
     * Must read the eight lists in the same order writeToParcel wrote them, from impUrls to
     * openstoreUrls.
     */
    protected TrackUrls(Parcel in) {
        this.impUrls = in.createStringArrayList();
        this.deeplinkUrls = in.createStringArrayList();
        this.activeUrls = in.createStringArrayList();
        this.h5Urls = in.createStringArrayList();
        this.downloadUrls = in.createStringArrayList();
        this.downloadedUrls = in.createStringArrayList();
        this.installedUrls = in.createStringArrayList();
        this.openstoreUrls = in.createStringArrayList();
    }

    /**
     * Used by BidResponse's Parcel constructor through readParcelable and by Android when it
     * unpacks a TrackUrls.
     */
    public static final Creator<TrackUrls> CREATOR = new Creator<TrackUrls>() {
        @Override
        public TrackUrls createFromParcel(Parcel source) {
            return new TrackUrls(source);
        }

        @Override
        public TrackUrls[] newArray(int size) {
            return new TrackUrls[size];
        }
    };
}
