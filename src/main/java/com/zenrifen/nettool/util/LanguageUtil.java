/*
 * Maps the device locale to the language tag the app uses, folding every Chinese region into one
 * of two script variants.
 */
package com.zenrifen.nettool.util;

import android.content.Context;

import java.util.Locale;

public class LanguageUtil {

    /**
     * "zh-cn" for Simplified Chinese, "zh-tw" for Traditional Chinese (TW, HK, MO), else the
     * device's language code.
     */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (!"zh".equals(locale.getLanguage())) {
            return locale.getLanguage();
        }
        switch (locale.getCountry()) {
            case "TW":
            case "HK":
            case "MO":
                return "zh-tw";
            // Chinese with any other region, or with none, such as SG or an empty country, counts
            // as Simplified.
            default:
                return "zh-cn";
        }
    }
}
