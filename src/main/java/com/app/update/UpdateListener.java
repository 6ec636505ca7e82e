package com.app.update;

/**
 * 文件描述：更新监听
 */
public interface UpdateListener {

    /**
     * 检查更新
     */
    void onCheckStart();

    /**
     * 检查更新结果
     *
     * @param flag  1:发现新版本，-1:检查失败
     * @param layer 新版本信息，检查失败时为null
     */
    void onUpdateFound(int flag, Object layer);

    /**
     * 没有更新
     */
    void onNoUpdate();

    /**
     * 下载新版本
     */
    void onDownloadStart();

    /**
     * 取消下载
     */
    void onDownloadCancelled();

    /**
     * 进度
     */
    void onProgress(int progress, int max);

    /**
     * 下载完成
     */
    void onDownloadComplete();

    /**
     * 下载失败
     */
    void onError();
}
