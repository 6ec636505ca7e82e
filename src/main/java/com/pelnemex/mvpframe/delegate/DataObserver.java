package com.pelnemex.mvpframe.delegate;

/**
 * BaseViewDelegate stores this untyped through setCallback.
 */
public interface DataObserver<T> {

    /**
     * 通知 UI 更新数据
     */
    void onResult(T data);
}
