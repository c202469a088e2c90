/*
 * Groups the reader's callback interfaces; it has no state.
 */
package com.alrilor.references;

/**
 * 读卡器回调接口
 */
public class DCCallBack {

    /**
     * 二维码数据回调（BasicOper.dc_SetBarcodeCallback 注册）
     */
    public interface BarcodeCallBack {
        void Receive(String data);
    }
}
