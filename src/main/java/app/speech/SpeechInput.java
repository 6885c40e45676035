/*
 * Wraps one SpeechRecognizer that is created lazily, and sends every outcome to listener through
 * onResult. The recognizer is built on the first startListening call and kept in recognizer, so
 * its RecognitionListener is attached only once. stopListening acts only after that first start.
 * An unavailable recognition service, a recognizer error and any thrown exception all report
 * (null, null).
 */
package app.speech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.jvm.functions.Function2;

/**
 * Voice input through Android's SpeechRecognizer. Each recognition ends in one
 * onResult(text, error) call: the first result text, or null text on an error (the listener
 * shows its default message when the error is null too).
 */
public final class SpeechInput {
    public final Activity activity;
    public final Function2 listener;
    /**
     * Holds the BCP 47 tag of the default locale at construction, for example "pt-BR". It is sent
     * as EXTRA_LANGUAGE and can be reassigned before a start.
     */
    public String languageTag = Locale.getDefault().toLanguageTag();
    public SpeechRecognizer recognizer;

    public SpeechInput(Activity activity, Function2 listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public final void onResult(String text, String error) {
        this.listener.invoke(text, error);
    }

    /** Starts one free-form recognition in languageTag. Must run on the main thread. */
    public final void startListening() {
        try {
            // Checked on every start, so a device with no recognition service gets an immediate
            // (null, null) report.
            if (!SpeechRecognizer.isRecognitionAvailable(this.activity)) {
                onResult(null, null);
                return;
            }
            SpeechRecognizer current = this.recognizer;
            // The recognizer is reused across starts, and the listener below is registered only
            // when it is first created.
            if (current == null) {
                current = SpeechRecognizer.createSpeechRecognizer(this.activity);
                current.setRecognitionListener(new RecognitionListener() {
                    @Override
                    public void onResults(Bundle results) {
                        ArrayList<String> matches = results == null ? null
                                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // Only the first entry is used, and a missing or empty list yields null
                        // text.
                        String text = matches == null || matches.isEmpty() ? null : matches.get(0);
                        onResult(text, null);
                    }

                    @Override
                    public void onError(int error) {
                        // The platform error code is not passed on, so every failure looks the
                        // same to the listener.
                        onResult(null, null);
                    }

                    @Override
                    public void onReadyForSpeech(Bundle params) {
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                    }

                    @Override
                    public void onRmsChanged(float rmsdB) {
                    }

                    @Override
                    public void onBufferReceived(byte[] buffer) {
                    }

                    @Override
                    public void onEndOfSpeech() {
                    }

                    @Override
                    public void onPartialResults(Bundle partialResults) {
                    }

                    @Override
                    public void onEvent(int eventType, Bundle params) {
                    }
                });
                this.recognizer = current;
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, this.languageTag);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            current.startListening(intent);
        } catch (Throwable th) {
            // A failure while creating or starting the recognizer ends in the same (null, null)
            // report.
            onResult(null, null);
        }
    }

    public final void stopListening() {
        // Does nothing before the first start. After that it asks the recognizer to finish, and
        // results may still arrive.
        SpeechRecognizer current = this.recognizer;
        if (current != null) {
            current.stopListening();
        }
    }
}
