package com.alrilor.BusinessLogic;

/**
 * 金融卡读卡结果回调：code 0 成功，1 读数据错误，2 超时，3 取消
 */
public interface OnPbocReadInfoListener {
    void onPbocReadInfoListener(int code, String data, String msg);
}
