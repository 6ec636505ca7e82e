package com.pelnemex.mvpframe.view;

/**
 * ViewDelegate stores this untyped through setCallback.
 */
public interface DataObserver<T> {

    /**
     * 通知 UI 更新数据
     */
    void onChanged(T data);
}
