/*
 * TextToSpeech that also reports, on the main thread, when an utterance it spoke has finished or
 * failed, so the caller can put its speaker icon back.
 */
package org.obvoza.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public class CustomTextToSpeech extends TextToSpeech {

    public CustomTextToSpeech(Context context, OnInitListener listener, Runnable onSpeakDone) {
        super(context, listener);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                mainHandler.post(onSpeakDone);
            }

            @Override
            public void onError(String utteranceId) {
                mainHandler.post(onSpeakDone);
            }
        });
    }
}
