/*
 * Builds the "site" part of an ad request as a JSONObject that can be placed straight into the
 * request's parameters. Each setter writes one ApiPaths.AdField key through the shared set helper,
 * which logs a failed put instead of throwing.
 */
package cc.selvozo.linkactive.data;

import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ApiPaths;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The site, or page, where an ad is shown, sent as the request's "site" object.
 */
public class LMSite extends JSONObject {

    public void setPage(String page) {
        set(ApiPaths.AdField.SITE_PAGE, page);
    }

    public void setRef(String ref) {
        set(ApiPaths.AdField.SITE_REF, ref);
    }

    public void setKeywords(String keywords) {
        set(ApiPaths.AdField.SITE_KEYWORDS, keywords);
    }

    private void set(ApiPaths.AdField field, String value) {
        try {
            // putOpt does nothing when the value is null, so passing null leaves any earlier value
            // in place rather than removing it.
            putOpt(field.getValue(), value);
        } catch (JSONException e) {
            PrefHelper.DebugInner(e.getMessage());
        }
    }
}
