/*
 * Stand-in for CocoaDialog's CocoaDialogActionStyle: a plain action, or the one that cancels (shown
 * last).
 */
package com.berwin.cocoadialog;

public enum CocoaDialogActionStyle {
    normal,
    cancel
}
