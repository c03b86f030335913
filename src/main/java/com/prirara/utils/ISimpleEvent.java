package com.prirara.utils;

/**
 * 只带一个事件码的回调
 */
public interface ISimpleEvent {
    void onEvent(int event);
}
