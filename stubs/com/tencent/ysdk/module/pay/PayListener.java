// Stand-in for Tencent YSDK (outside code, not served by any registry): recharge answers.
package com.tencent.ysdk.module.pay;

public interface PayListener {

    void OnPayNotify(PayRet ret);
}
