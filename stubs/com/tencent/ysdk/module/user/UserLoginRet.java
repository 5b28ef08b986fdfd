// Stand-in for Tencent YSDK (outside code, not served by any registry): a sign-in answer.
// flag 0 is signed in; 1004/1005 QQ and 2000/2001 WeChat missing or too old.
package com.tencent.ysdk.module.user;

public class UserLoginRet {

    public int flag;
    public int platform;
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    private final String mAccessToken;
    private final String mPayToken;

    public UserLoginRet(int flag, int platform, String openId, String accessToken, String payToken) {
        this.flag = flag;
        this.platform = platform;
        this.open_id = openId;
        mAccessToken = accessToken;
        mPayToken = payToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getPayToken() {
        return mPayToken;
    }
}
