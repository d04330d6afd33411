package com.app.constant;

public class AppConstant {

    public static final boolean is_debugging = false;

    //web
    public static final String BASED_URL = "deals.example"; //for get voucher page
    // -DWEB_SERVICES=<url> points the app at another voucher service, e.g. the stand-in in stubs/.
    public static final String WEB_SERVICES = System.getProperty("WEB_SERVICES", "https://notify.example/get_voucher_notification.php");


    //ad key
    public static final String admobAppID = "YOUR_ADMOB_APP_ID/";
    public static final String interstitialAds = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static final String bannerAds = "YOUR_BANNER_AD_UNIT_ID";
    public static final String fbInterstitialAds = "YOUR_FB_INTERSTITIAL_PLACEMENT_ID";

}
