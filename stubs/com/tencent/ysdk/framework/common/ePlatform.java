// Stand-in for Tencent YSDK (outside code, not served by any registry): the login platforms.
package com.tencent.ysdk.framework.common;

public enum ePlatform {
    None(0), WX(1), QQ(2);

    private final int mVal;

    ePlatform(int val) {
        mVal = val;
    }

    public int val() {
        return mVal;
    }
}
