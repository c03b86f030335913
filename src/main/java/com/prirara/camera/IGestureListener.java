/*
 * Receives tap coordinates as whole pixels; GestureListener forwards single taps here.
 */
package com.prirara.camera;

interface IGestureListener {
    /** 点击位置，返回是否处理 */
    boolean onListen(int x, int y);
}
