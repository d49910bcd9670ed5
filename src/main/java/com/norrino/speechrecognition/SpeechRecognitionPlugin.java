/*
 * Lets native code drive Android speech recognition and receive its results. The constructor
 * creates a SpeechRecognizer on the UI thread and attaches a listener. Start and Stop post their
 * calls to that same thread, so they run after the creation step. The listener forwards results,
 * partial results, readiness and errors to native methods. getInstance keeps one shared instance
 * until dispose destroys the recognizer and clears it. The context must be an Activity.
 */
package com.norrino.speechrecognition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class SpeechRecognitionPlugin {
	protected static final String LogTag = "SpeechRecognition_Plugin";
	
	
	// /////////////NATIVE PROXIES/////////////////////////////////////
	native void OnRecognitionResult(String[] results);

	/**
	 * Receives the interim hypotheses, which are sent because Start requests partial results.
	 */
	native void OnPartialRecognitionResult(String[] results);

	/**
	 * Called from onReadyForSpeech.
	 */
	native void OnRecognitionStarted(boolean success);

	/**
	 * Receives the recognizer error code along with a fixed text.
	 */
	native void OnRecognitionError(int errorCode, String message);

	// /////////////////////////////////////////////////////////////////////////////////

	private Context mContext;

	/**
	 * Stays null until the posted creation step runs on the UI thread.
	 */
	private SpeechRecognizer recognizer;
	private PluginRecognitionListener listener;
	private static SpeechRecognitionPlugin mInstance;

	
	/**
	 * Throws ClassCastException if the context is not an Activity.
	 */
	public SpeechRecognitionPlugin(Context context) {

		mContext = context;

		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				recognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
				listener = new PluginRecognitionListener();
				recognizer.setRecognitionListener(listener);
			}
		});

	}

	/**
	 * The instance is cleared at once while the destroy runs later on the UI thread, so the next
	 * getInstance builds a new recognizer.
	 */
	public void dispose() {
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				recognizer.destroy();
			}
		});
		mInstance = null;
	}

	/**
	 * When an instance already exists, the passed context is ignored.
	 */
	public static SpeechRecognitionPlugin getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new SpeechRecognitionPlugin(context);
		}

		return mInstance;
	}

	public static boolean Available(Context context) {
		return SpeechRecognizer.isRecognitionAvailable(context);
	}

	// /////////////////////////////////////////////////////////////////////////////////
	void Start(final String localeId) {
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Requests free-form recognition in the given locale with partial results enabled.
				Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,localeId);
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
				recognizer.startListening(recognizerIntent);
			}

		});
	}

	/**
	 * Stops audio capture; any final results still arrive through onResults.
	 */
	void Stop() {
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				recognizer.stopListening();
			}
		});
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// /////////////////////SERVICE LISTENER CLASS ////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////
	public class PluginRecognitionListener implements RecognitionListener {
		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onError(int error) {

			// The code is one of the SpeechRecognizer.ERROR_* values, and the message is always
			// the same text.
			OnRecognitionError(error, "some error");

		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}

		@Override
		public void onPartialResults(Bundle partialResults) {

			ArrayList<String> matches = partialResults
					.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

			// Converts the hypothesis list to an array for the native side.
			OnPartialRecognitionResult(matches.toArray(new String[0]));
		}

		@Override
		public void onReadyForSpeech(Bundle params) {
			// Only true is ever reported; failures arrive through onError instead.
			OnRecognitionStarted(true);
		}

		@Override
		public void onResults(Bundle results) {

			ArrayList<String> matches = results
					.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

			// Passes every hypothesis the recognizer returned, in its original order.
			OnRecognitionResult(matches.toArray(new String[0]));

		}

		@Override
		public void onRmsChanged(float rmsdB) {
		}

	}
	// ////////////////////////////////////////////////////////////////////////////
	// ///////// END OF SERVICE LISTENER
	// /////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////

}
