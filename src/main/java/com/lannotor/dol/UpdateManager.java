/*
 * Fills BaseUpdateManager's settings for this app: tag, the two web base URLs, the version file
 * name, the FileProvider authority and the store link. Both market flags are turned off.
 */
package com.lannotor.dol;

import android.content.Context;

import com.lannotor.doloff.R;

public class UpdateManager extends BaseUpdateManager {
    public UpdateManager(Context context) {
        super(context);

        update_tag = "doloff_update";
        bUpdateFromMarket = false;
        bCheckVersionFromMarket = false;
        m_sProvider = "com.lannotor.doloff.fileprovider";
        m_sWebUrls = new String[] {
                "https://api-server.example/update/",
                "https://mirror-server.example/update/"
        };

        m_sMarket = "https://play.google.com/store/apps/details?id=com.lannotor.doloff";
        m_sVersion = "doloff_update_v2.xml";
        CHECK_UPDATE_TIME = 0;

        // Dialog texts are read from resources once, during construction, in the context's locale
        // at that moment.
        res_string_update_there = context.getResources().getString(R.string.update_there);
        res_string_update_market = context.getResources().getString(R.string.update_market);
        res_string_chk_version = context.getResources().getString(R.string.chk_version);
        res_string_download = context.getResources().getString(R.string.download);
        res_string_update_error = context.getResources().getString(R.string.update_error);
    }
}
