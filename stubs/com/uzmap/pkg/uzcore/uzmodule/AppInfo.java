/*
 * Stand-in for the APICloud engine's app description (the host program, which can't be had);
 * the modules only hand it along.
 */
package com.uzmap.pkg.uzcore.uzmodule;

public class AppInfo {
}
