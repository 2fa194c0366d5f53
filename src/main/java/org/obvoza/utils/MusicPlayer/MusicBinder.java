/*
 * Wraps the one MediaPlayer of MediaService for the screens that play lesson audio.
 */
package org.obvoza.utils.MusicPlayer;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;

/**
 * Holds one MediaPlayer for its whole life and a flag saying whether the current source has
 * finished preparing. Every control and getter checks the flag first. Before preparation, or after
 * a failed load, they do nothing or return 0 instead of calling the player in a state it rejects.
 */
public class MusicBinder extends Binder {
    private final MediaPlayer _player = new MediaPlayer();
    private boolean _isPrepared = false;
    private MediaPlayer.OnPreparedListener _onPrepared;

    public MusicBinder() {
        // The player's own prepared listener is set once, here. It raises the flag, then forwards
        // to the listener setOnPreparedListener holds at that moment, so a listener set after
        // setMediaSource still hears the prepare.
        _player.setOnPreparedListener(mp -> {
            _isPrepared = true;
            if (_onPrepared != null) {
                _onPrepared.onPrepared(mp);
            }
        });
    }

    public void setMediaSource(String url) {
        _isPrepared = false;
        try {
            // reset puts the player back in the idle state, where setDataSource is accepted.
            // prepareAsync returns at once, and the flag is raised later by the listener above. If
            // any step throws, the trace is printed and the flag stays false, so play, pause and
            // seek stay no-ops.
            _player.reset();
            _player.setDataSource(url);
            _player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        _onPrepared = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        _player.setOnCompletionListener(listener);
    }

    public void setIsPrepared(boolean isPrepared) {
        _isPrepared = isPrepared;
    }

    public void playMusic() {
        if (_isPrepared && !_player.isPlaying()) {
            _player.start();
        }
    }

    public void pauseMusic() {
        if (_isPrepared && _player.isPlaying()) {
            _player.pause();
        }
    }

    public boolean isPlaying() {
        return _isPrepared && _player.isPlaying();
    }

    public void reset() {
        _isPrepared = false;
        _player.reset();
    }

    public int getPlayPosition() {
        return _isPrepared ? _player.getCurrentPosition() : 0;
    }

    /**
     * The total length of the loaded audio in milliseconds.
     */
    public int getDuration() {
        return _isPrepared ? _player.getDuration() : 0;
    }

    public void seekToPosition(int position) {
        if (_isPrepared) {
            // A negative position is clamped to 0; for example, -500 seeks to the start.
            _player.seekTo(Math.max(0, position));
        }
    }

    public void setSpeed(float speed) {
        if (_isPrepared) {
            boolean playing = _player.isPlaying();
            // Setting a non-zero speed starts a paused player, so the player is paused again when
            // it was not playing before.
            _player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            if (!playing) {
                _player.pause();
            }
        }
    }

    public void setMediaLoop(boolean loop) {
        _player.setLooping(loop);
    }

    public boolean getMediaLooping() {
        return _player.isLooping();
    }

    void release() {
        _player.release();
    }
}
