/*
 * Wraps a CocoaDialog alert with two actions drawn in the same color. The one-argument constructor
 * fixes the text; one action ends the whole process and the other hands off to UIFacade's offline
 * mode. The other constructor takes caller-supplied text and listeners. GetInstance keeps one
 * shared default instance, and show and dismiss forward to the built dialog.
 */
package org.obvoza.utils;

import android.app.Activity;
import android.graphics.Color;

import java.lang.ref.WeakReference;

import com.berwin.cocoadialog.CocoaDialog;
import com.berwin.cocoadialog.CocoaDialogAction;
import com.berwin.cocoadialog.CocoaDialogActionStyle;
import com.berwin.cocoadialog.CocoaDialogStyle;
import com.obvoza.zen.ui.UIFacade;

public class OfflineDialog {

    /**
     * Created on the first GetInstance call and rebuilt whenever a later caller passes a
     * different Activity, so it stays bound to the Activity that last requested it.
     */
    private static OfflineDialog dialog;
    private static WeakReference<Activity> dialogActivity;
    private CocoaDialog builder;


    public OfflineDialog(Activity activity) {
        this.builder = new CocoaDialog.Builder(activity, CocoaDialogStyle.alert)
                .setTitle("離線狀態")
                .setMessage("目前為離線狀態，只能使用「離線收聽」功能，是否前往收聽?")
                .addAction(
                        new CocoaDialogAction("離開app",
                                CocoaDialogActionStyle.cancel, Color.rgb(75, 200, 174),
                                dialog -> {
                                    // The lambda reads the builder field, which is assigned once
                                    // build() returns, so it is set by the time a click arrives.
                                    builder.dismiss();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    System.exit(0);
                                }))
                .addAction(
                        new CocoaDialogAction("前往離線收聽",
                                CocoaDialogActionStyle.normal, Color.rgb(75, 200, 174),
                                dialog -> {
                                    builder.dismiss();
                                    UIFacade.GetInstance().Offline(activity);
                                }))
                .build();
    }

    /**
     * Labels and listeners are passed through unchanged; cancelLabel gets the cancel style and
     * okLabel the normal style.
     */
    public OfflineDialog(Activity activity, String title, String message, String cancelLabel ,String okLabel,
                         CocoaDialogAction.OnClickListener cancelAction,
                         CocoaDialogAction.OnClickListener okAction) {
        this.builder = new CocoaDialog.Builder(activity, CocoaDialogStyle.alert)
                .setTitle(title)
                .setMessage(message)
                .addAction(
                        new CocoaDialogAction(cancelLabel,
                                CocoaDialogActionStyle.cancel, Color.rgb(75, 200, 174),
                                cancelAction))
                .addAction(
                        new CocoaDialogAction(okLabel,
                                CocoaDialogActionStyle.normal, Color.rgb(75, 200, 174),
                                okAction))
                .build();
    }

    public static OfflineDialog GetInstance(Activity activity) {
        if (dialog == null || dialogActivity == null || dialogActivity.get() != activity) {
            dialog = new OfflineDialog(activity);
            dialogActivity = new WeakReference<>(activity);
        }
        return dialog;
    }

    public void show() {
        if (builder != null) {
            builder.show();
        }
    }


    public void dismiss() {
        if (builder != null) {
            builder.dismiss();
        }
    }

}
