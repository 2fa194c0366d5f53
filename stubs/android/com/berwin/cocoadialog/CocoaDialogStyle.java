/*
 * Stand-in for CocoaDialog's CocoaDialogStyle: a centred alert or a sheet of actions at the bottom.
 */
package com.berwin.cocoadialog;

public enum CocoaDialogStyle {
    alert,
    actionSheet
}
