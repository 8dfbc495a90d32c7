package com.Prisavo.Techno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

/** Jobs 1 to 8: launch, lifecycle, headset broadcasts and the audio link. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final int LAUNCH_VOLUME = 5;
    /** One 16-bit word at 48 kHz and 2x speed: 16 tones of 240 samples of 2 bytes. */
    static final int WORD_BYTES = 16 * 240 * 2;

    ActivityController<MainActivity> controller;
    MainActivity activity;
    AudioManager audio;
    final List<AudioFormat> sent = new ArrayList<>();
    int sentBytes;

    @Before
    public void launch() {
        MainActivity.bt_connected = false;
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            sent.add(format);
            sentBytes += data.length;
        });
        controller = Robolectric.buildActivity(MainActivity.class);
        audio = controller.get().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, LAUNCH_VOLUME, 0);
    }

    MainActivity setup() {
        activity = controller.setup().get();
        return activity;
    }

    void headset(int state) {
        activity.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    int musicVolume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void launchKeepsScreenOnAndSavesVolume() {
        setup();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(LAUNCH_VOLUME, activity.record_volum);
    }

    @Test
    public void resumeReadsHeadsetPauseStopsLinkDestroyRestoresVolume() {
        shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        setup();
        assertTrue(MainActivity.bt_connected);
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(
                new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)).size());

        activity.StartComWireLite();
        controller.pause();
        assertFalse(MainActivity.bt_connected);
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(
                new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)).isEmpty());

        controller.stop().destroy();
        assertEquals(LAUNCH_VOLUME, musicVolume());
    }

    @Test
    public void resumeWithoutHeadsetClearsLinkState() {
        MainActivity.bt_connected = true;
        setup();
        assertFalse(MainActivity.bt_connected);
    }

    @Test
    public void headsetBroadcasts() {
        setup();
        headset(BluetoothHeadset.STATE_CONNECTED);
        assertTrue(audio.isBluetoothScoOn());
        assertTrue(MainActivity.bt_connected);

        activity.StartComWireLite();
        headset(BluetoothHeadset.STATE_DISCONNECTED);
        assertFalse(MainActivity.bt_connected);
    }

    @Test
    public void startSetsUpLinkAndSendsOpenCommand() {
        setup();
        activity.StartComWireLite();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), musicVolume());
        assertTrue(MainActivity.bt_connected);
        assertEquals(6 * WORD_BYTES, sentBytes);
        assertEquals(48000, sent.get(0).getSampleRate());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, sent.get(0).getEncoding());
    }

    @Test
    public void stopIsSafeUnstartedAndRestartBuildsNewLink() {
        setup();
        activity.StopComWireLite();
        assertFalse(MainActivity.bt_connected);

        activity.StartComWireLite();
        activity.StopComWireLite();
        assertFalse(MainActivity.bt_connected);
        sentBytes = 0;

        activity.StartComWireLite();
        assertTrue(MainActivity.bt_connected);
        assertEquals(6 * WORD_BYTES, sentBytes);
    }

    @Test
    public void linkStateHoldsVolumeAtMaxOnlyWhileConnected() {
        setup();
        assertFalse(activity.get_BT_connected());
        assertEquals(LAUNCH_VOLUME, musicVolume());

        activity.StartComWireLite();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertTrue(activity.get_BT_connected());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), musicVolume());
    }

    @Test
    public void writeSendsWordOnlyWhileStarted() {
        setup();
        activity.StartComWireLite();
        sentBytes = 0;
        activity.write(0x1234);
        assertEquals(WORD_BYTES, sentBytes);

        activity.StopComWireLite();
        activity.write(0x1234);
        activity.write_open_command();
        assertEquals(WORD_BYTES, sentBytes);
    }

    @Test
    public void timerResendsOnlyWhileConnected() {
        setup();
        activity.StartComWireLite();
        MainActivity.SendOpenCommandTimer timer = activity.new SendOpenCommandTimer();
        sentBytes = 0;
        timer.run();
        assertEquals(WORD_BYTES, sentBytes);

        MainActivity.bt_connected = false;
        sentBytes = 0;
        timer.run();
        assertEquals(0, sentBytes);
    }
}
