/*
 * The lesson audio service: a_ViewManager binds it and publishes its MusicBinder in
 * GlobalData.MUSIC_BINDER for the lesson screens.
 */
package org.obvoza.utils.MusicPlayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MediaService extends Service {
    private final MusicBinder _binder = new MusicBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public void onDestroy() {
        _binder.release();
        super.onDestroy();
    }
}
