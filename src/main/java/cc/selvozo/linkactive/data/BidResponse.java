/*
 * Holds one parsed bid response: a search id, a response id, a list of AdBid entries, tracking
 * URLs and an nurl string. fromJson builds it from a JSONObject using the key names in
 * ApiPaths.AdField. The Parcelable pair, writeToParcel and the Parcel constructor, lets the object
 * pass between Android components, and both must handle the fields in the same order.
 */
package cc.selvozo.linkactive.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cc.selvozo.linkactive.utils.ApiPaths;

/**
 * bid功能
 */
public class BidResponse implements Parcelable {
    private String searchId;            // 搜索 id
    private String rid;                 // 响应 id
    /**
     * After fromJson this is never null; a missing or absent seatbid array yields an empty list.
     */
    private ArrayList<AdBid> seatBid;   // 一个竞价响应可包含多个 bid
    private TrackUrls track;            // Url track
    private String nurl;

    public String getSearchId() {
        return searchId;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public ArrayList<AdBid> getSeatBid() {
        return seatBid;
    }

    public void setSeatBid(ArrayList<AdBid> seatBid) {
        this.seatBid = seatBid;
    }

    public TrackUrls getTrack() {
        return track;
    }

    public void setTrack(TrackUrls track) {
        this.track = track;
    }

    public String getNurl() {
        return nurl;
    }

    public void setNurl(String nurl) {
        this.nurl = nurl;
    }

    /**
     * Android calls this to rebuild instances from a Parcel, for example when a BidResponse is put
     * in an Intent extra or Bundle.
     */
    public static final Parcelable.Creator<BidResponse> CREATOR = new Parcelable.Creator<BidResponse>() {
        @Override
        public BidResponse createFromParcel(Parcel source) {
            return new BidResponse(source);
        }

        @Override
        public BidResponse[] newArray(int size) {
            return new BidResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.searchId);
        dest.writeString(this.rid);
        // Pairs with createTypedArrayList(AdBid.CREATOR) in the Parcel constructor; a null list is
        // written as a marker and read back as null.
        dest.writeTypedList(this.seatBid);
        dest.writeParcelable(this.track, flags);
        dest.writeString(this.nurl);
    }

    public BidResponse() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; reordering either side shifts
     * every later field.
     */
    protected BidResponse(Parcel in) {
        this.searchId = in.readString();
        this.rid = in.readString();
        this.seatBid = in.createTypedArrayList(AdBid.CREATOR);
        this.track = in.readParcelable(TrackUrls.class.getClassLoader());
        this.nurl = in.readString();
    }

    /**
     * optString returns an empty string for a missing key, so searchId, rid and nurl are never
     * null after parsing.
     */
    public static BidResponse fromJson(JSONObject jsonObject) {
        BidResponse bidResponse = new BidResponse();
        bidResponse.setSearchId(jsonObject.optString(ApiPaths.AdField.SEARCH_ID.getValue()));
        bidResponse.setRid(jsonObject.optString(ApiPaths.AdField.RID.getValue()));
        // 解析出多个seatBid
        JSONArray jsonArraySeatBid = jsonObject.optJSONArray(ApiPaths.AdField.SEATBID.getValue());
        ArrayList<AdBid> adBids = new ArrayList<>();
        if (jsonArraySeatBid != null) {
            for (int i = 0; i < jsonArraySeatBid.length(); i++) {
                // optJSONObject gives null for an element that is not a JSON object, and that null
                // is what AdBid.parse receives.
                adBids.add(AdBid.parse(jsonArraySeatBid.optJSONObject(i)));
            }
        }
        bidResponse.setSeatBid(adBids);
        // Without a track object the track stays null; the reports then request no track URLs.
        JSONObject jsonTrack = jsonObject.optJSONObject(ApiPaths.AdField.TRACK.getValue());
        if (jsonTrack != null) {
            bidResponse.setTrack(TrackUrls.fromJson(jsonTrack));
        }
        // Read last, but its order here does not matter because each key is looked up
        // independently.
        bidResponse.setNurl(jsonObject.optString(ApiPaths.AdField.NURL.getValue()));
        return bidResponse;
    }

}
