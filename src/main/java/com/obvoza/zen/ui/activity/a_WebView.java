/*
 * Hosts the web view screen and turns its lifecycle events, back key and permission results into
 * named UIFacade notifications, so the handlers of those names do the actual work. If it was
 * brought to front from the background, it finishes itself right after registering.
 */
package com.obvoza.zen.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.obvoza.zen.R;
import com.obvoza.zen.ui.UIFacade;

import java.util.HashMap;

public class a_WebView extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.Init(R.layout.x_web_view, R.layout.x_web_view, null, R.layout.x_web_view, "a_WebView_save", "a_WebView_update");

        // Passes this instance as the payload so the handlers for this name can keep and act on
        // the activity.
        UIFacade.GetInstance().sendNotification("a_WebView_register", this);

        /**
         * 當專案被放到最背景時，如果之後有通知的話會啟動，但不是 CLEAR_TOP 又會再開一個，故當識別已經到背景了，
         * 則將此Activity 銷毀話
         */
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
            finish();
    }

    @Override
    public void onBackPressed() {
        //app back key
        UIFacade.GetInstance().sendNotification("a_WebView_on_back_pressed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        //權限確認
        HashMap Noticationdata = new HashMap();
        // Packs all three callback arguments into one map, so a single notification carries them
        // under fixed keys.
        Noticationdata.put("requestCode", requestCode);
        Noticationdata.put("permissions", permissions);
        Noticationdata.put("grantResults", grantResults);

        UIFacade.GetInstance().sendNotification("a_WebView_on_request_permissions_result", Noticationdata);

        // The framework callback runs only after the handlers have been notified.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onResume() {
        // Sent before super.onResume, so handlers see the resume first.
        UIFacade.GetInstance().sendNotification("a_WebView_on_resume");

        super.onResume();
    }

    @Override
    public void onPause() {
        UIFacade.GetInstance().sendNotification("a_WebView_on_pause");

        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Sent after super.onDestroy, so handlers are told only once teardown has begun.
        UIFacade.GetInstance().sendNotification("a_WebView_on_destroy");

        finish();
    }
}
