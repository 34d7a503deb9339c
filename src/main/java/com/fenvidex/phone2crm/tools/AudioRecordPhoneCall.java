/*
 * Records microphone audio to an MPEG-4/AAC file at a path given through setAudioFileName, plays
 * it back, and reports state changes as broadcasts. It uses the same action and "status" key as
 * AudioRec, but with status codes 10 and 11 and no seconds-left extra. There is no countdown: a
 * recording lasts until stopRecord, an error, or the recorder's own 50 second limit. The static
 * instance set by the constructor gates startRecord, stopRecord and stopPlaying.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.fenvidex.phone2crm.Phone2CrmApplication;

import java.io.File;
import java.io.IOException;

public class AudioRecordPhoneCall {

	private final static String LOG_TAG = "AudioRecordPhoneCall";
	/**
	 * These values differ from AudioRec's 0 and 1 because both classes broadcast on the same
	 * action, so a receiver tells them apart by status.
	 */
	public final static int AE_CHANGE = 10;
	public final static int AE_ERROR = 11;

	private static Context context;

	private boolean recording = false;
	private boolean playing = false;
	private String audioFileName = "";

	private static AudioRecordPhoneCall instance = null;
	private String strError = "";
	private String fn = "";

	/**
	 * If anything throws here, instance is cleared and the gated methods refuse to work.
	 */
	public AudioRecordPhoneCall(Context context) {
		try {
			AudioRecordPhoneCall.context = context;

			instance = this;

			Log.d(LOG_TAG, "AudioRecordPhoneCall");
		} catch (Exception e) {
			instance = null;
			Log.e(LOG_TAG, "AudioRecordPhoneCall E: " + e.getMessage());
		}
	}

	/**
	 * If sending through the stored context throws, the application context replaces it for this
	 * and later sends, and the broadcast is sent again.
	 */
	private void sendBroadcast(int status) {

		Log.d(LOG_TAG, "sendBroadcast " + status);

		Intent intent = new Intent("aa.audiorec.broadcast");

		intent.putExtra("status", status);

		// sent event to the activity - if reference correct
		try {
			context.sendBroadcast(intent);
		} catch (Exception e) {
			Context newcontext = Phone2CrmApplication.getAppContext();

			if (newcontext != null) {
				context = newcontext;
				sendBroadcast(status);
			}
		}
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isAudioFileExist() {
		if (recording || TextUtils.isEmpty(audioFileName))
			return false;

		File file = new File(audioFileName);

		return file.exists();
	}

	/**
	 * Sets both the path startRecord writes to and the path startPlaying reads, so it needs to be
	 * called before recording.
	 */
	public void setAudioFileName(String name) {
		Log.d(LOG_TAG, "setAudioFileName name " + name);

		this.audioFileName = name;
		this.fn = name;
	}

	public boolean isPlaying() {
		if (playing)
			Log.hd(LOG_TAG, "isPlaying " + playing);
		return playing;
	}

	private MediaRecorder recorder = null;

	public void startRecord() {

		if (instance == null) {
			Log.e(LOG_TAG, "startRecord  don't initial");
			sendBroadcast(AE_ERROR);
			return;
		}

		// check that not recording or not playing
		if (recording) {
			if (recorder != null) {
				strError = String.format("record already going");
				sendBroadcast(AE_ERROR);
				return;
			}

			recording = false;
		}

		if (playing) {
			strError = String.format("play already going");
			sendBroadcast(AE_ERROR);
			return;
		}

		Log.d(LOG_TAG, "startRecord " + fn);

		// file exists?
		File file = new File(fn);

		if (file.exists()) {
			// if exist - remove and create new
			file.delete();
		}

		recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(96000);
        recorder.setOutputFile(fn);
        recorder.setMaxDuration(50000); //50 sec

		recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				Log.e(LOG_TAG, "MediaRecorder onError "
						+ String.format("mr - %s what - %d  extra - %d",
								mr.toString(), what, extra));
				sendBroadcast(AE_ERROR);

				recording = false;
			}
		});

		// onInfo ignores every event, including the max-duration notice. After 50 seconds the
		// recorder stops writing, but recording stays true until stopRecord is called.
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
			}
		});

		try {
			recorder.prepare();
			recorder.start();
			recording = true;
			sendBroadcast(AE_CHANGE);
		} catch (Exception e) {
			strError = "startRecord E: " + e.getMessage();
			sendBroadcast(AE_ERROR);
			Log.e(LOG_TAG, strError);
		}
	}

	/**
	 * The flag is cleared and AE_CHANGE sent before the recorder is stopped, so listeners see the
	 * stop even if stop() throws. Release and nulling always follow, so the next startRecord
	 * builds a fresh recorder.
	 */
	public void stopRecord() {

		if (instance == null) {
			recording = false;
			Log.d(LOG_TAG, "stopRecord  don't initial");
			sendBroadcast(AE_CHANGE);
			return;
		}

		Log.d(LOG_TAG, "stopRecord");

		recording = false;
		sendBroadcast(AE_CHANGE);

		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "stopRecord E: " + e.getMessage());
			}
			recorder.release();
			recorder = null;
		}
	}

	private MediaPlayer mediaPlayer = null;

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer p) {
			Log.d(LOG_TAG, "onCompletion", 1);
			stopPlaying();
		}
	};

	/**
	 * Refuses with AE_ERROR when no path is set, when playback is running, or when a live recorder
	 * exists. A previous player is released before a new one opens the same path.
	 */
	public void startPlaying() {

		if (TextUtils.isEmpty(audioFileName)) {

			Log.d(LOG_TAG, "audioFileName = " + audioFileName,
					1);

			strError = String.format("startPlaying audioFileName is empty");
			sendBroadcast(AE_ERROR);

			Log.e(LOG_TAG, strError);

			return;
		}

		// check that not recording or not playing
		if (playing) {
			strError = String.format("play already going");
			sendBroadcast(AE_ERROR);

			Log.d(LOG_TAG, "startPlaying " + strError);

			return;
		}

		if (recording) {
			if (recorder != null) {
				strError = String.format("record already going");
				sendBroadcast(AE_ERROR);
				return;
			}

			recording = false;
		}

		Log.d(LOG_TAG, "startPlaying beg" + audioFileName);

		if (mediaPlayer != null)
			mediaPlayer.release();

		mediaPlayer = new MediaPlayer();

		try {

			mediaPlayer.setDataSource(audioFileName);

			mediaPlayer.setOnCompletionListener(completionListener);

			mediaPlayer.prepare();
			mediaPlayer.start();

			playing = true;
			sendBroadcast(AE_CHANGE);

			Log.d(LOG_TAG, "startPlaying");

		} catch (IOException e) {

			strError = "startPlaying error " + e.getMessage();

			sendBroadcast(AE_ERROR);

			Log.e(LOG_TAG, strError);
		}

	}

	/**
	 * reset() returns the player to idle without freeing it; the next startPlaying releases it.
	 */
	public void stopPlaying() {

		Log.d(LOG_TAG, "stopPlaying");

		if (instance == null) {
			Log.e(LOG_TAG, "stopPlaying  don't initial");
			return;
		}

		playing = false;
		sendBroadcast(AE_CHANGE);

		if (mediaPlayer != null)
			mediaPlayer.reset();
	}

	public String getStrError() {
		return strError;
	}
}
