/*
 * Lets the user dictate a search term: pressing the voice button starts the platform
 * SpeechRecognizer with a free-form model, the cancel callback stops listening, and the
 * recogniser's listener ends the screen. The result is set to RESULT_CANCELED in onCreate, so an
 * error, an empty answer or Back all report a cancel; only a non-empty result list replaces it
 * with RESULT_OK carrying the top text. The recogniser is created in onCreate and released in
 * onDestroy.
 */
package com.bh.price.search.say;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;

import java.util.ArrayList;

/**
 * Press-to-talk screen: holding the voice button listens through the device's speech recogniser
 * and the first recognised text is returned with RESULT_OK; a failure or Back returns
 * RESULT_CANCELED.
 */
public class SpeechActivity extends BaseActivity implements VoiceSearchButton.OnVoiceRecordListener {
	private SpeechRecognizer mRecognizer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speech_layout);
		((VoiceSearchButton) findViewById(R.id.priceoz_say_search_btn_id)).setOnVoiceRecordListener(this);
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		mRecognizer.setRecognitionListener(new Listener());
		// Set before anything can finish the screen, so every path without a recognised text
		// leaves RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	public void onVoiceButtonPressed() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		mRecognizer.startListening(intent);
	}

	public void onVoiceButtonCancel() {
		mRecognizer.stopListening();
	}

	@Override
	protected void onDestroy() {
		mRecognizer.destroy();
		super.onDestroy();
	}

	private class Listener implements RecognitionListener {
		public void onResults(Bundle results) {
			ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (texts != null && !texts.isEmpty()) {
				Intent data = new Intent();
				data.putExtra(SayConstant.SPEECH_RESULT_VALUE, texts.get(0));
				// The number of candidate texts, not a status code, is what goes under the status
				// key.
				data.putExtra(SayConstant.SPEECH_RESULT_STATUS, texts.size());
				setResult(RESULT_OK, data);
			}
			finish();
		}

		public void onError(int error) {
			finish();
		}

		public void onReadyForSpeech(Bundle params) {
		}

		public void onBeginningOfSpeech() {
		}

		public void onRmsChanged(float rmsdB) {
		}

		public void onBufferReceived(byte[] buffer) {
		}

		public void onEndOfSpeech() {
		}

		public void onPartialResults(Bundle partialResults) {
		}

		public void onEvent(int eventType, Bundle params) {
		}
	}
}
