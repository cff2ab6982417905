/*
 * Payment request data: a type code and the matching info string.
 */
package com.quanoren.dzybx.pay;

import java.io.Serializable;

public class PayBean implements Serializable {

    public int payType;     // 1=微信支付 2=支付宝支付
    public String payInfo; //请求支付时需要用的信息
}
