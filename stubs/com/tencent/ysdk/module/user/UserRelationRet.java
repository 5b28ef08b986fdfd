// Stand-in for Tencent YSDK (outside code, not served by any registry).
package com.tencent.ysdk.module.user;

public class UserRelationRet {

    public int flag;
}
