/*
 * Holds the privacy dialog's title, decline text and accept text as public static strings, with
 * one group each for traditional Chinese (HK), simplified Chinese (ZH) and English (EN).
 */
package com.zenrifen.nettool.contents;

public class LanguageContent {
    /**
     * 繁體中文
     * */
    public static String HK_PRIVACY_TITLE = "用戶隱私政策";
    /**
     * The HK and ZH decline texts are identical; only the title and accept texts differ.
     */
    public static String HK_PRIVACY_NO_AGREE = "不同意";
    public static String HK_PRIVACY_AGREE = "同意並繼續";
    /**
     * 简体中文
     * */
    public static String ZH_PRIVACY_TITLE = "用户隐私政策";
    public static String ZH_PRIVACY_NO_AGREE = "不同意";
    public static String ZH_PRIVACY_AGREE = "同意并继续";
    /**
     * 英语
     * */
    public static String EN_PRIVACY_TITLE = "Privacy & Terms";
    public static String EN_PRIVACY_NO_AGREE = "Disagree";
    public static String EN_PRIVACY_AGREE = "Agree and Continue";
}
