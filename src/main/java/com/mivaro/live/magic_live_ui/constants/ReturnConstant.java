/*
 * Names the broadcast action for an invalid state and the extra key that carries its return code.
 */
package com.mivaro.live.magic_live_ui.constants;

public class ReturnConstant {
    //广播Action
    public static final String ACTION_STATE_INVALID="com.mivaro.live.magicliveui.state_invalid";

    //广播数据中的RETURN_CODE
    public static final String RETURN_CODE="magiclive_return_code";
}
