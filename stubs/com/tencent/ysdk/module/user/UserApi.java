// Stand-in for Tencent YSDK (outside code, not served by any registry): the stored sign-in record.
package com.tencent.ysdk.module.user;

import com.tencent.ysdk.api.YSDKApi;

public class UserApi {

    private static UserApi sInstance;

    public static UserApi getInstance() {
        if (sInstance == null) {
            sInstance = new UserApi();
        }
        return sInstance;
    }

    /** The last sign-in that succeeded, or flag -1 when there is none. */
    public UserLoginRet getLoginRecord() {
        return YSDKApi.loginRecord != null ? YSDKApi.loginRecord
                : new UserLoginRet(-1, 0, "", "", "");
    }

    /** Signs in again with the stored record. */
    public void autoLogin() {
        YSDKApi.notifyLogin(getLoginRecord());
    }
}
