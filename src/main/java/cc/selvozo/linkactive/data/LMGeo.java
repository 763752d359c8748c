/*
 * Holds a longitude and latitude pair that can be passed as a Parcelable. The getters clamp the
 * stored value into -180..180 and write the clamped value back into the field. Once a getter has
 * run, writeToParcel therefore sends the clamped number. The setters store values unchecked.
 */
package cc.selvozo.linkactive.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 经纬度
 */
public class LMGeo implements Parcelable {

    private double lon;
    private double lat;

    public double getLon() {
        // E.g. a stored 200.5 is returned as 180 and the field stays 180. NaN fails both
        // comparisons and is returned unchanged.
        if(lon<-180){
            lon=-180;
        }else if(lon>180){
            lon=180;
        }
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        // Uses the same -180..180 bounds as longitude, e.g. a stored -190 becomes -180.
        if(lat<-180){
            lat=-180;
        }else if(lat>180){
            lat=180;
        }
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.lon);
        dest.writeDouble(this.lat);
    }

    public LMGeo() {
    }

    protected LMGeo(Parcel in) {
        this.lon = in.readDouble();
        this.lat = in.readDouble();
    }

    public static final Parcelable.Creator<LMGeo> CREATOR = new Parcelable.Creator<LMGeo>() {
        @Override
        public LMGeo createFromParcel(Parcel source) {
            return new LMGeo(source);
        }

        @Override
        public LMGeo[] newArray(int size) {
            return new LMGeo[size];
        }
    };
}
