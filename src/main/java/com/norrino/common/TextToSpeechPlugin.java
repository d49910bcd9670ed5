/*
 * Wraps one Android TextToSpeech engine behind a lazily created shared instance. start only begins
 * creating the engine, which happens asynchronously. The engine becomes usable only after the init
 * callback reports success and the default locale is accepted; then it is stored in _tts and the
 * saved rate and pitch are applied. Rate and pitch are pushed to a running engine at once, while
 * volume is sent with each speak call. stop cancels a pending start and shuts down a running
 * engine.
 */
package com.norrino.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeechPlugin {
    private TextToSpeech _tts;
    private boolean _isStarting = false;

    /**
     * -1 means no rate has been chosen; start applies the rate only when it is positive, so the
     * engine default stays until setSpeechRate is called.
     */
    private float _speechRate = -1;
    private float _pitch = 1;
    private float _volume = 1f;

    private String _preferredEnginePackageName = null;

    static TextToSpeechPlugin instance = null;

    public static TextToSpeechPlugin getInstance() {
        if (instance == null) {
            instance = new TextToSpeechPlugin();
        }
        return instance;
    }

    private TextToSpeechPlugin() {
    }

    /**
     * Shuts the engine down if this object is ever garbage-collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        this.stop();
        super.finalize();
    }

    public boolean start(Context context) {
        // Returns false and does nothing while an engine is running or still initializing, so
        // repeated calls never build two engines at once.
        if (_tts == null && !_isStarting) {
            _isStarting = true;
            // A one-element array lets the listener, which may capture only effectively final
            // locals, read the engine assigned after the constructor returns.
            final TextToSpeech[] ttsArr = new TextToSpeech[1];

            TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(final int status) {
                    Log.d("Vito", "TextToSpeechPlugin.TextToSpeech.OnInitListener.onInit: status: " + (status == TextToSpeech.SUCCESS));
                    TextToSpeech tts = ttsArr[0];
                    if (status == TextToSpeech.SUCCESS) {
                        // A stop() during initialization cleared the flag, so this late engine is
                        // shut down instead of stored.
                        if (!_isStarting) {
                            tts.stop();
                            tts.shutdown();
                        }
                        else {
                            try {
                                int result = tts.setLanguage(Locale.getDefault());
                                Log.d("Vito", "TextToSpeechPlugin.TextToSpeech.OnInitListener.onInit: setLanguage: " + result);
                                // If the engine lacks data or support for the default locale, it
                                // is shut down, _tts stays null, and speak keeps returning false.
                                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    tts.stop();
                                    tts.shutdown();
                                }
                                else {
                                    _tts = tts;
                                    if (_speechRate > 0) {
                                        _tts.setSpeechRate(_speechRate);
                                    }
                                    _tts.setPitch(_pitch);
                                }
                            }
                            catch (Exception ex) {
                                Log.e("Vito", ex.getStackTrace() + " " + ex.getMessage() );
                            }
                        }
                    }
                    // The flag is cleared on every outcome, including a failed status, so a later
                    // start can try again.
                    _isStarting = false;
                }
            };
            // A preferred engine set after start takes effect only on the next engine created.
            if (_preferredEnginePackageName != null) {
                ttsArr[0] = new TextToSpeech(context, initListener, _preferredEnginePackageName);
            }
            else {
                ttsArr[0] = new TextToSpeech(context, initListener);
            }
            return true;

        }
        return false;
    }

    public void stop() {
        _isStarting = false;
        if (_tts != null) {
            _tts.stop();
            _tts.shutdown();
            _tts = null;
        }
    }

    public boolean isStarted() {
        return _tts != null;
    }

    public float getSpeechRate() {
        return _speechRate;
    }

    public void setSpeechRate(float speechRate) {
        // Negative rates are raised to 0; for example, -2 becomes 0.
        _speechRate = Math.max(0, speechRate);
        if (_tts != null) {
            _tts.setSpeechRate(_speechRate);
        }
    }

    public float getPitch() {
        return _pitch;
    }

    public void setPitch(float pitch) {
        _pitch = pitch;
        if (_tts != null) {
            _tts.setPitch(pitch);
        }
    }

    //声音大小[0,1]
    public float getVolume() {
        return _volume;
    }

    public void setVolume(float volume) {
        // For example, 1.5 becomes 1 and -0.2 becomes 0; the engine does not receive the value
        // until the next speak.
        _volume = Math.max(0, Math.min(1, volume));
    }

    public boolean speak(String text) {
        // While the engine is absent or still initializing, text is dropped rather than queued for
        // later.
        if (_tts == null) {
            return false;
        }

        // API 21 added the Bundle-based overload; older versions take a string map, so there the
        // volume is passed as text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            speakGE21(text);
        }
        else {
            speakLT21(text);
        }

        return true;
    }

    private void speakLT21(String text) {
        HashMap<String, String> map = new HashMap<>();
        map.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(_volume));
        // QUEUE_FLUSH drops any utterance still playing or queued, so the new text starts at once.
        _tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakGE21(String text) {
        Bundle map = new Bundle();
        map.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, _volume);
        _tts.speak(text, TextToSpeech.QUEUE_FLUSH, map, null);
    }

    public void setPreferredEnginePackageName(String value) {
        _preferredEnginePackageName = value;
    }
}
