/*
 * Stand-in for CocoaDialog's CocoaDialogAction: one button of a CocoaDialog, its title, style, text
 * colour and what a click does (after the dialog closes).
 */
package com.berwin.cocoadialog;

public class CocoaDialogAction {
    final String title;
    final CocoaDialogActionStyle style;
    final int color;
    final OnClickListener listener;

    public CocoaDialogAction(String title, CocoaDialogActionStyle style, int color, OnClickListener listener) {
        this.title = title;
        this.style = style;
        this.color = color;
        this.listener = listener;
    }

    public interface OnClickListener {
        void onClick(CocoaDialog dialog);
    }
}
