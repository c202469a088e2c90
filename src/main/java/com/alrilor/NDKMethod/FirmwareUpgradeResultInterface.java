package com.alrilor.NDKMethod;

/**
 * 固件升级结果回调，由 FirmwareUpgrade 在创建它的线程上调用
 */
public interface FirmwareUpgradeResultInterface {

    /**
     * @param result 升级状态码（FirmwareUpgrade 的消息号）
     */
    void updataResult(int result);

    void fileSize(long fileSize);

    void updataProcess(int packageNum, int packageByte);

    void errorPackageNum(int errorPackageNum);
}
