/*
 * Tests the clap service Vca against a fake microphone that Robolectric consults at every read.
 * Each recorder Vca opens is collected, and reads are counted; the samples turn loud once
 * clapAfter reads have passed. The start and stop intents come from tapping the launcher's on/off
 * image, so the service receives exactly what the launcher sends. Vca reads on its own thread, so
 * the tests poll with waitFor and keep the shared fields thread-safe.
 */
package us.miretra.funnythings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;
import android.view.View;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class VcaTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write because Vca's thread adds recorders while the test thread reads them.
	 */
	private final Set<AudioRecord> recorders = new CopyOnWriteArraySet<>();
	private final AtomicInteger reads = new AtomicInteger();
	/**
	 * Integer.MAX_VALUE means never; volatile because the reading thread checks it.
	 */
	private volatile int clapAfter = Integer.MAX_VALUE;
	private View onOff;

	@Before
	public void setUp() {
		// The microphone hears a quiet room, and a clap once clapAfter reads have passed. Robolectric
		// asks for the source at each read.
		ShadowAudioRecord.setSourceProvider(record -> {
			recorders.add(record);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
					// 30000 passes Vca's CLAP_LEVEL of 20000 and 1000 stays below it; the whole
					// requested range is filled and reported as read.
					Arrays.fill(data, offset, offset + size, reads.incrementAndGet() > clapAfter ? (short) 30000 : (short) 1000);
					return size;
				}
			};
		});
		// The closed port keeps the promotion from reaching any server.
		onOff = LauncherTest.launch("http://localhost:1").get().findViewById(R.id.onoff);
	}

	/** Taps the launcher's on/off image and returns what it sent to Vca. */
	private Intent toggle() {
		onOff.performClick();
		return shadowOf(app).getNextStartedService();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for at most 500 tries, about 5 s, then fails if the condition still
		// does not hold.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private boolean released() {
		// release() puts the recorder in STATE_UNINITIALIZED; each test opens a single recorder,
		// so the first one is the one checked.
		return recorders.iterator().next().getState() == AudioRecord.STATE_UNINITIALIZED;
	}

	@Test
	public void clapOpensAlarmAndFreesMicrophone() throws Exception {
		Robolectric.buildService(Vca.class, toggle()).create().startCommand(0, 1);
		// Five more quiet reads, then the sixth read claps.
		clapAfter = reads.get() + 5;

		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent alarm = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity3.class.getName(), alarm.getComponent().getClassName());
		assertTrue((alarm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		waitFor(this::released);
	}

	@Test
	public void quietOpensNothingAndStopFreesMicrophone() throws Exception {
		Intent start = toggle();
		ServiceController<Vca> vca = Robolectric.buildService(Vca.class, start).create().startCommand(0, 1);
		// A second start while listening must not open a second recorder.
		vca.withIntent(start).startCommand(0, 2);
		waitFor(() -> reads.get() > 50);

		// Stop waits for the reading thread, so the recorder is already released when startCommand
		// returns.
		vca.withIntent(toggle()).startCommand(0, 3);
		assertEquals(1, recorders.size());
		assertTrue(released());
		int read = reads.get();
		Thread.sleep(50);
		// No reads during 50 ms show that listening has ended.
		assertEquals(read, reads.get());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void endingServiceFreesMicrophone() throws Exception {
		ServiceController<Vca> vca = Robolectric.buildService(Vca.class, toggle()).create().startCommand(0, 1);
		waitFor(() -> reads.get() > 0);
		// Destroying the service stops listening just as a stop intent does.
		vca.destroy();
		assertTrue(released());
	}
}
