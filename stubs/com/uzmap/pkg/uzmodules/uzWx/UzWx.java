/*
 * Stand-in for APICloud's WeChat module (the host's module, which can't be had): the context of
 * the script's mini-program listener, answered by WXEntryActivity.
 */
package com.uzmap.pkg.uzmodules.uzWx;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class UzWx {
    public static UZModuleContext miniToApp;
}
