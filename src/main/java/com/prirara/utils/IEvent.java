package com.prirara.utils;

import android.os.Bundle;

/**
 * 事件回调，"event" 键给出事件码，其余键是该事件的参数
 */
public interface IEvent {
    void onEvent(Bundle bundle);
}
