/*
 * Six public fields and no methods, so values are read and written directly.
 */
package com.solravan.usbdevice;

/**
 * HdosUsbDeviceLib 的本地方法填写的返回值；字段名和类型是本地代码的约定，不可改动
 */
public class JniReturnData {
    public int result;
    public String pcICInfo;
    public String secondTrackinformation;
    public String effectiveDate;
    public String ICCardNumber;
    public String pchD55;
}
