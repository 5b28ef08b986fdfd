// Stand-in for Tencent YSDK (outside code, not served by any registry): a recharge answer.
// ret 0 means the recharge ran, and payState 0 then means paid; otherwise flag tells why not.
package com.tencent.ysdk.module.pay;

public class PayRet {

    public int ret;
    public int flag;
    public int payState;

    public PayRet(int ret, int flag, int payState) {
        this.ret = ret;
        this.flag = flag;
        this.payState = payState;
    }
}
