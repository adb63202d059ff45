package us.miretra.funnythings;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;

/**
 * Clap detection. The extra "action" = "start" starts listening to the microphone, "stop" ends it.
 * A clap, a read whose loudest sample passes CLAP_LEVEL, opens the alarm screen and ends listening.
 */
public class Vca extends Service {
	private static final int SAMPLE_RATE = 44100;
	// Peak amplitude of a 16-bit sample that counts as a clap; speech stays well below it.
	private static final int CLAP_LEVEL = 20000;

	private Thread listener;
	private volatile boolean listening = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getStringExtra("action");
		if ("start".equals(action)) {
			startListening();
		} else if ("stop".equals(action)) {
			stopListening();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopListening();
		super.onDestroy();
	}

	private void startListening() {
		// A second "start" while listening opens no second recorder.
		if (listener != null && listener.isAlive()) {
			return;
		}
		listening = true;
		listener = new Thread() {
			@Override
			public void run() {
				listen();
			}
		};
		listener.start();
	}

	/** Waits for the reading thread, which releases the recorder as it ends. */
	private void stopListening() {
		listening = false;
		if (listener != null) {
			try {
				listener.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void listen() {
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		short[] buffer = new short[size / 2];
		try {
			recorder.startRecording();
			while (listening) {
				if (isClap(buffer, recorder.read(buffer, 0, buffer.length))) {
					listening = false;
					startActivity(new Intent(getApplicationContext(), Activity3.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		} finally {
			// release() also stops the recording.
			recorder.release();
		}
	}

	private static boolean isClap(short[] buffer, int read) {
		for (int i = 0; i < read; i++) {
			if (Math.abs(buffer[i]) > CLAP_LEVEL) {
				return true;
			}
		}
		return false;
	}
}
