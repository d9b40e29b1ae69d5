package com.torrora.android.sdk.innerbean;

import org.json.JSONObject;

/** One provider login of the user, bound or not: its type number, provider account and name. */
public class ThirdInfo {
    public int bid;
    public boolean isBind;
    public String buid = "";
    public String otherAccountName = "";

    public ThirdInfo(int bid, JSONObject bind) {
        this.bid = bid;
        isBind = bind != null;
        if (bind != null) {
            buid = bind.optString("buid");
            otherAccountName = bind.optString("name");
        }
    }

    public boolean isBind() {
        return isBind;
    }
}
