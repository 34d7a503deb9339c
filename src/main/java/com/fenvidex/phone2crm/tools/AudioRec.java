/*
 * Records a voice note from the microphone into an MPEG-4/AAC file under a RecordedCalls folder,
 * plays it back, and reports each state change as a broadcast. Each broadcast carries a status
 * code and the seconds left. The constructor builds the target path through setTimeAndPhone and
 * stores itself in the static instance, which startRecord, stopRecord and stopPlaying check first.
 * A recording ends on stopRecord, on an error, or when a 30 second countdown runs out. The
 * recording and playing flags keep recording and playback from running together. Because context
 * and instance are static, every object checks the last object that was built.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.fenvidex.phone2crm.FileHelper;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;

import java.io.File;
import java.io.IOException;

public class AudioRec {

	private final static String LOG_TAG = "AudioRec";
	public final static int AE_CHANGE = 0;
	public final static int AE_ERROR = 1;
	public final static int AE_OTHER = 2;

	public final static String BROADCAST_ACTION = "aa.audiorec.broadcast";
	public final static String STATUS = "status";
	public final static String REST_SEC = "rest_sec";

	private static Context context;

	private boolean recording = false;
	private boolean playing = false;
	private String audioFileName = "";

	private static AudioRec instance = null;
	private String strError = "";
	private String fn = "";
	private CountDownTimer cdTimer;
	private int record_rest_sec = 0;
	private String version = "";

	/**
	 * An exception here, for instance from a null context, leaves instance null, so startRecord
	 * and stopPlaying refuse to work. Failures inside setTimeAndPhone are caught there and only
	 * leave fn empty.
	 */
	public AudioRec(Context context, String number, String dateFormatted) {
		try {
			setTimeAndPhone(number, dateFormatted);
			AudioRec.context = context;

			version = context
					.getString(R.string.about_version);

			instance = this;

			Log.d(LOG_TAG, "AudioRec create phone" + number +"date "+ dateFormatted);
		} catch (Exception e) {
			instance = null;
			Log.e(LOG_TAG, "AudioRec E: " + e.getMessage());
		}
	}

	/**
	 * Each broadcast carries the status and the current record_rest_sec. If sending through the
	 * stored context throws, the application context replaces it for this and later sends, and the
	 * broadcast is sent again.
	 */
	private void sendBroadcast(int status) {

		Log.d(LOG_TAG, "sendBroadcast " + status + " rest_sec="
				+ record_rest_sec);

		Intent intent = new Intent(BROADCAST_ACTION);

		intent.putExtra(STATUS, status);
		intent.putExtra(REST_SEC, record_rest_sec);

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

	public void setAudioFileName(String name) {
		Log.d(LOG_TAG, "setAudioFileName name " + name);

		this.audioFileName = name;
	}

	/**
	 * The name is emptied first, so clearAudioFile returns at its first check: nothing is deleted
	 * and no broadcast is sent.
	 */
	public void clearaudioFileName() {

		audioFileName = "";

		clearAudioFile(false);
	}

    /**
     * With withdeleting false the file stays on disk and only AE_CHANGE is sent. With true, an
     * existing file is deleted first, and if that throws, AE_ERROR is sent instead.
     */
    public void clearAudioFile(boolean withdeleting){

		Log.d(LOG_TAG, "clearAudioFile (withdeleting) "+
				withdeleting);

		if (TextUtils.isEmpty(audioFileName))
			return;

		File file = new File(audioFileName);

		if (withdeleting && file.exists())
			try {

				file.delete();

			} catch (Exception e){
				strError = "clearAudioFile error " + e.getMessage();
				sendBroadcast(AE_ERROR);
				Log.e(LOG_TAG, "clearAudioFile E: " + strError);
				return;
			}
		sendBroadcast(AE_CHANGE);

		Log.d(LOG_TAG, "clearAudioFile end");
    }

	public boolean isPlaying() {
		if (playing)
			Log.hd(LOG_TAG, "isPlaying " + playing);
		return playing;
	}

	/**
	 * Builds <base>/RecordedCalls/<date>_<phone>_note.mp4 and creates the folder when it is
	 * missing; for date D and phone P the file is D_P_note.mp4. The path goes to fn, which
	 * startRecord writes to, and to audioFileName, which playback reads. On failure fn stays empty
	 * and false is returned.
	 */
	public boolean setTimeAndPhone(String phone, String dateFormatted) {
		fn = "";
		try {

			String filepath = FileHelper.getFilePath();

			File file = new File(filepath, "/RecordedCalls");
			if (!file.exists())
				file.mkdirs();

			fn = String.format("%s%s%s_%s.mp4", file.getAbsolutePath(), "/",
					dateFormatted, phone + "_" + "note");
			audioFileName = fn;
			Log.d(LOG_TAG, "AudioRec fn: " + fn);
			return true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "setTimeAndPhone E: " + "" + e.getMessage());

			return false;
		}
	}

	public String getTimeAndPhone() {
		return fn;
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

		Log.d(LOG_TAG, "beg startRecord");

		String splitVer[] = context
				.getString(R.string.about_version)
				.split(" ");

		if (splitVer != null && splitVer.length > 1) {
			String curType = splitVer[1];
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

		// On an error only the flag is cleared. The recorder is kept until stopRecord releases it,
		// and the countdown cancels itself on its next tick.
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

		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				Log.d(LOG_TAG, "onInfo what = " + what + "   extra = "
						+ extra);
			}
		});

		try {
			recorder.prepare();
			recorder.start();

			recording = true;
			audioFileName = fn;

			Log.d(LOG_TAG, "AudioRec fn audioFileName " + audioFileName);

			record_rest_sec = 30;
			sendBroadcast(AE_CHANGE);

			// The countdown stops recording at 30 seconds, before the recorder's own 50 second
			// limit. Each tick stores the whole seconds left (28950 ms gives 28) and broadcasts
			// it. A tick that finds recording false cancels the timer, and onFinish calls
			// stopRecord only while recording is still on.
			cdTimer = new CountDownTimer(30000, 1000) {
				public void onTick(long millisUntilFinished) {

					if (!recording) {
						Log.d(LOG_TAG, "CountDownTimer onTick cancel");
						cdTimer.cancel();
						return;
					}

					record_rest_sec = (int) millisUntilFinished / 1000;
					sendBroadcast(AE_CHANGE);
				}

				public void onFinish() {
					if (recording) {
						stopRecord();
					}
				}
			}.start();

		} catch (Exception e) {
			// If prepare or start throws, recording stays false and no countdown starts.
			sendBroadcast(AE_ERROR);

			strError = "startRecord E: " + e.getMessage();
			Log.e(LOG_TAG, strError);
		}
	}

	/**
	 * The flag is cleared and broadcast before the recorder is touched, so the countdown and
	 * listeners see the stop even if stop() fails. Without a ready instance it still clears the
	 * flag, cancels any countdown and broadcasts.
	 */
	public void stopRecord() {

		if (instance == null) {
			recording = false;
			if (cdTimer != null)
				cdTimer.cancel();
			Log.d(LOG_TAG, "stopRecord  don't initial");
			sendBroadcast(AE_CHANGE);
			return;
		}

		Log.d(LOG_TAG, "stopRecord");

		recording = false;
		sendBroadcast(AE_CHANGE);

		if (recorder != null) {
			// stop() ends the MPEG-4 file; released without it, the note can't be played.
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
	 * Refuses with AE_ERROR when no file name is set, when playback is running, or when a live
	 * recorder exists. A previous player is released before a new one opens the file.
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

	public enum audioRecFileProp { FULLNAME, NAME, SIZE }

	/**
	 * An unset name gives an empty string. A missing file also sets strError and sends AE_ERROR.
	 */
	public String getAudioFileName(audioRecFileProp afp) {

		if (TextUtils.isEmpty(audioFileName))
			return "";

		File file = new File(audioFileName);

		if(!file.exists()) {
			strError = "getAudioFileName don't exist (" + audioFileName + ")";
			sendBroadcast(AE_ERROR);
			return "";
		}						

		String retS = "";
		// Size is in kilobytes, or in megabytes above 1024 KB: 51200 bytes gives "50.00 Kb", and
		// 2621440 bytes gives 2560 KB, then "2.50 Mb".
		float kbs =file.length() / 1024f;//kb
		String mkb="K";
		if (kbs > 1024){
			kbs /= 1024;
			mkb="M";
		}

		switch(afp){
			case SIZE:
				retS = String.format("%.2f %1sb", kbs, mkb);
				break;
			case NAME:
				retS = String.format("%s",file.getName());
				break;
			case FULLNAME:
				retS = audioFileName;
				break;
		}
		
		return retS;
	}

}
