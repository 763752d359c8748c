/*
 * Holds the URL path prefixes and the wire strings used to build ad requests and read their JSON.
 * Each of the four enums stores one string set by its constructor, and both getValue and toString
 * return it. A constant can therefore be concatenated into a path or used as a JSON key directly:
 * openApiV2Path + AdApiEndpoint.AdGetAd yields "/ad/openapi/v2/get_ad".
 */
package cc.selvozo.linkactive.utils;

public class ApiPaths {
    /**
     * Both prefixes begin and end with a slash, so an endpoint string is appended with no
     * separator.
     */
    public static final String openApiV2Path = "/ad/openapi/v2/";
    public static final String sdkPath = "/ad/sdk/";

    /**
     * Endpoint path segments; their strings contain no slashes, so they fit after either prefix as
     * they are.
     */
    public enum AdApiEndpoint {
        AdGetAd("get_ad"),
        AdChkLst("chklst"),
        AdChkRslt("chkrslt"),
        AdRecordStatus("record_status");

        /**
         * The constructor overwrites this initial value for every constant, so getValue never
         * returns it.
         */
        private String value = "";

        AdApiEndpoint(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returning the wire string instead of the constant name means concatenation and
         * String.valueOf give the API string, so AdGetAd prints as get_ad.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Constant names often differ from their strings (USER_ID maps to "id", SITE_PAGE to "page"),
     * so search by the string when matching JSON keys.
     */
    public enum AdField {
        AD_CODE("ad_code"),
        SEARCH_ID("search_id"),
        URI_SCHEME("uri_scheme"),
        HAS_WEB_VIEW("has_web_view"),
        IS_AUTO_OPEN("is_auto_open"),
        REQUEST_ID("request_id"),
        IMG_URL("img_url"),
        RECALL_APP("recall_app"),
        ENABLE_WEBVIEW_JS("enable_webview_js"),
        LM_OPEN_FROM("lm_open_from"),
        DOWNLOAD_WAY("download_way"),
        APK_EXIST_OPEN("apk_exist_open"),
        ALERT_DOWNLOAD_APK("alert_download_apk"),
        ALERT_DOWNLOAD_INFO("alert_download_info"),
        TAGS("tags"),
        CHECK_INSTALL_STATUS("check_install_status"),
        AD_POSITION_ID("ad_position_id"),
        WECHAT_VER("wechat_ver"),
        APP("app"),
        USER("user"),
        USER_ID("id"),
        USER_AGE("age"),
        USER_GENDER("gender"),
        USER_TAG("user_tag"),
        SITE("site"),
        SITE_PAGE("page"),//页面地址
        SITE_REF("ref"),//跳转过来的页面地址
        SITE_KEYWORDS("keywords"),//页面关键字
        RID("rid"),//id
        SEATBID("seatbid"),
        TRACK("track"),
        NURL("nurl"),
        PRICE("price"),
        CHARGETYPE("chargetype"),//计费方式
        ADID("adid"),
        WIDTH("width"),//广告宽
        HEIGHT("height"),//广告高
        CID("cid"),
        AD_CONTENT("ad_content"),
        AD_TYPE("ad_type"),
        DEEPLINK("deeplink"),
        IMG("img"),//图片实体地址
        H5_URL("h5_url"),//h5落地地址
        DOWNLOAD_URL("download_url"),//下载地址
        PKG_NAME("pkg_name"),
        TITLE("title"),//标题
        SUB_TITLE("sub_title"),//副标题
        CONTENT("content"),//文案
        APP_APPID("app_appid"),
        USER_NAME("user_name"),
        PATH("path"),
        /**
         * Unlike the other strings this one is camelCase, and JSON key lookup is case-sensitive,
         * so it must match exactly.
         */
        MINIPROGRAMTYPE("miniprogramType"),
        IMP_URLS("imp_urls"),
        DEEPLINK_URLS("deeplink_urls"),
        ACTIVE_URLS("active_urls"),
        H5_URLS("h5_urls"),
        DOWNLOAD_URLS("download_urls"),
        DOWNLOADED_URLS("downloaded_urls"),
        INSTALLED_URLS("installed_urls"),
        OPENSTORE_URLS("openstore_urls"),
        IR_DATE("ir_date"),
        DEVICE("device");

        private String value = "";

        AdField(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * The LKME_ prefix on many constants is absent from their strings, so LKME_OS_VERSION_INT maps
     * to "osvi".
     */
    public enum DeviceParam {
        Last_Round_Trip_Time("lrtt"),
        Queue_Wait_Time("qwt"),
        LKME_IMEI("imei"),
        LKME_ANDROID_ID("android_id"),
        LKME_OS("os"),
        LKME_OS_VERSION_INT("osvi"),
        LKME_OS_VERSION("osv"),
        LKME_MAC("mac"),
        LKME_SCRWIDTH("w"),
        LKME_SCRHEIGHT("h"),
        LKME_PPI("ppi"),
        LKME_MAKE("make"),
        LKME_MODEL("model"),
        LKME_IP("ip"),
        LKME_CARRIER("carrier"),
        LKME_CONNECTIONTYPE("connectiontype"),
        LKME_GEO("geo"),
        LKME_APP_NAME("app_name"),
        LKME_APP_VERSION("ver"),
        LKME_IS_SDK("is_sdk"),
        LKME_SDK_VERSION("sdk_version"),
        LKME_LON("lon"),
        LKME_LAT("lat"),
        LKME_TEST("test");

        private String value = "";

        DeviceParam(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Check-list keys, built the same way as the enums above.
     */
    public enum CheckListField {
        P_CHKLST("p_chklst"),
        VERSION("version"),
        INTERVAL("interval"),
        LIST("list"),
        P_CHKLST_VERSION("p_chklst_version"),
        P_CHKLST_RESULT("p_chklst_result");

        private String value = "";

        CheckListField(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
