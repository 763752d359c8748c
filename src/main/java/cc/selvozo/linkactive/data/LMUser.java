/*
 * Builds the "user" part of an ad request as a JSONObject. Each setter writes one ApiPaths.AdField
 * key through set, which accepts any value, so age goes in as a number and the others as strings.
 */
package cc.selvozo.linkactive.data;

import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ApiPaths;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user that an ad request describes, sent as the request's "user" object.
 */
public class LMUser extends JSONObject {

    public void setId(String id) {
        set(ApiPaths.AdField.USER_ID, id);
    }

    public void setAge(int age) {
        set(ApiPaths.AdField.USER_AGE, age);
    }

    public void setGender(String gender) {
        set(ApiPaths.AdField.USER_GENDER, gender);
    }

    public void setUserTag(String userTag) {
        set(ApiPaths.AdField.USER_TAG, userTag);
    }

    private void set(ApiPaths.AdField field, Object value) {
        try {
            // A null value is skipped by putOpt and does not clear an earlier one. Any
            // JSONException is only logged, leaving the object as it was.
            putOpt(field.getValue(), value);
        } catch (JSONException e) {
            PrefHelper.DebugInner(e.getMessage());
        }
    }
}
