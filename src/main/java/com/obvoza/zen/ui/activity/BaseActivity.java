/*
 * Base of every screen: sets the content view for the device (phone or pad) and orientation, and on
 * a configuration change asks the screen's mediator to save its state, swaps the layout, and asks
 * it to update with the new layout id. Also checks the network and shows the offline alert.
 */
package com.obvoza.zen.ui.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.obvoza.zen.ui.UIFacade;

import org.obvoza.utils.OfflineDialog;

public class BaseActivity extends AppCompatActivity {
    private int _phoneLayout;
    private int _padLayout;
    private Integer _landscapeLayout;
    private int _padLandscapeLayout;
    private String _saveName;
    private String _updateName;

    protected void Init(int phoneLayout, int padLayout, Integer landscapeLayout, int padLandscapeLayout, String saveName, String updateName) {
        _phoneLayout = phoneLayout;
        _padLayout = padLayout;
        _landscapeLayout = landscapeLayout;
        _padLandscapeLayout = padLandscapeLayout;
        _saveName = saveName;
        _updateName = updateName;

        setContentView(currentLayout());
    }

    /**
     * The layout for this device and orientation; a phone without a landscape layout keeps its
     * portrait one.
     */
    private int currentLayout() {
        Configuration configuration = getResources().getConfiguration();
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (configuration.smallestScreenWidthDp >= 600) {
            return landscape ? _padLandscapeLayout : _padLayout;
        }
        return landscape && _landscapeLayout != null ? _landscapeLayout : _phoneLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (_saveName == null) return;

        UIFacade.GetInstance().sendNotification(_saveName);
        int layout = currentLayout();
        setContentView(layout);
        UIFacade.GetInstance().sendNotification(_updateName, layout);
    }

    public boolean checkNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

        return activeInfo != null && activeInfo.isAvailable() && activeInfo.isConnected();
    }

    public void offlineAlert() {
        OfflineDialog.GetInstance(this).show();
    }
}
