/*
 * Reply callback for AdRequest; a non-null error marks failure, and the default does nothing.
 */
package cc.selvozo.linkactive.callback;

import cc.selvozo.linkactive.data.BidResponse;
import cc.selvozo.linkactive.referral.LMError;

public abstract class GetAdListener {
    public void onResponse(BidResponse bidResponse, LMError linkedMEError) {
    }
}
