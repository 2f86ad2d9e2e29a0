package com.jalnotra.update;

/**
 * 更新检查结果的回调
 */
public interface KyUpdateInterface {

    /** 服务器提供了比本机更新的版本 */
    void onRecieved(AppInfo appInfo);

    /** 检查失败，或服务器回答了错误 */
    void onFailedRecieved(int errorCode, String erroMsg);
}
