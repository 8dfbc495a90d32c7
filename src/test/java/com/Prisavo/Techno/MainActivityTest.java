/*
 * Drives MainActivity through Robolectric and checks what the Unity side relies on: window and
 * audio effects of the lifecycle, headset state from the adapter and from broadcasts, the tone
 * link's bytes, the accelerometer, the playlist and player, and the leave dialog. Each test starts
 * from launch(), which hooks every AudioTrack write and sets the music volume before the activity
 * exists. setup() then runs the lifecycle, so anything a test stubs, such as adapter state, songs
 * or the media-player hook, must come before it. Byte counts are compared with multiples of
 * WORD_BYTES, so tests zero sentBytes just before the step they measure.
 */
package com.Prisavo.Techno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 1 to 13: launch, lifecycle, headset broadcasts, the audio link, the accelerometer, music
 * playback and the leave-game dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set as the music volume before launch, so the tests can see it recorded at create and put
     * back at destroy.
     */
    static final int LAUNCH_VOLUME = 5;
    /** One 16-bit word at 48 kHz and 2x speed: 16 tones of 240 samples of 2 bytes. */
    static final int WORD_BYTES = 16 * 240 * 2;

    /**
     * Built in launch() but not yet created; setup() drives it to resumed, and tests then step
     * pause, resume, stop and destroy themselves.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    AudioManager audio;
    /**
     * Format of each AudioTrack write, in order; only the first is inspected.
     */
    final List<AudioFormat> sent = new ArrayList<>();
    /**
     * Running total of PCM bytes written: 7680 per 16-bit word at 48 kHz, since 48000 / (100 × 2)
     * gives 240 samples a tone, and 16 tones × 240 × 2 bytes = 7680.
     */
    int sentBytes;
    /** The music library's rows; the kept songs are 0, 3 and 4. */
    static final String[] SONGS = { "/sdcard/Music/b/One.mp3", "/sdcard/Music/Two.mp4",
            "/sdcard/Music/a/One.mp3", "/sdcard/Music/Three.mp3", "/sdcard/Music/Four.mp3" };
    /**
     * Holds whichever MediaPlayer was created most recently, so after a song change it refers to
     * the new one.
     */
    MediaPlayer player;

    @Before
    public void launch() {
        // bt_connected is static, so it is reset here rather than left at a value from an earlier
        // test.
        MainActivity.bt_connected = false;
        // Registered before the activity is built, so a write from any track the activity later
        // makes is counted.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            sent.add(format);
            sentBytes += data.length;
        });
        controller = Robolectric.buildActivity(MainActivity.class);
        // get() makes the activity without running onCreate, which is enough to reach AudioManager
        // and set the volume that onCreate then records.
        audio = controller.get().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, LAUNCH_VOLUME, 0);
    }

    MainActivity setup() {
        activity = controller.setup().get();
        return activity;
    }

    /** Launches with the music library holding these songs, keeping the player that PlayMp3 makes. */
    void setupWithSongs(String... songs) {
        MusicLibrary.install(songs);
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        setup();
    }

    void assertPlaying(String path) {
        assertTrue(player.isPlaying());
        // Compares data sources rather than strings, since the shadow keeps the path as a
        // DataSource.
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
    }

    void idle() {
        // Runs posted work, such as broadcast delivery and dialog clicks, which the main looper
        // holds until idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void headset(int state) {
        activity.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, state));
        // Delivery is queued on the main looper; without idling, the receiver would not have run
        // by the time the test asserts.
        idle();
    }

    int musicVolume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void launchKeepsScreenOnAndSavesVolume() {
        setup();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Launch alone sets communication mode; starting the link switches it to normal, as
        // startSetsUpLinkAndSendsOpenCommand checks.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(LAUNCH_VOLUME, activity.record_volum);
    }

    @Test
    public void resumeReadsHeadsetPauseStopsLinkDestroyRestoresVolume() {
        // The default adapter reports the headset profile connected, so the resume inside setup()
        // reads it as connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        setup();
        assertTrue(MainActivity.bt_connected);
        // Exactly one receiver for headset state changes is registered after resume; pause must
        // remove it.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(
                new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)).size());

        activity.StartComWireLite();
        controller.pause();
        assertFalse(MainActivity.bt_connected);
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(
                new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)).isEmpty());

        controller.stop().destroy();
        // The link raised the volume to max; destroy puts back the value recorded at launch.
        assertEquals(LAUNCH_VOLUME, musicVolume());
    }

    @Test
    public void resumeWithoutHeadsetClearsLinkStateAndWithoutAdapterFinishes() {
        // Preset to true to show that resume clears it when no headset is connected.
        MainActivity.bt_connected = true;
        setup();
        assertFalse(MainActivity.bt_connected);

        controller.pause();
        // With Bluetooth unsupported, the next resume finishes the activity.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        controller.resume();
        assertTrue(activity.isFinishing());
        controller.pause();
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
        // Starting the link forces the music stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), musicVolume());
        assertTrue(MainActivity.bt_connected);
        // The open command goes out as six words: 6 × 7680 = 46080 bytes.
        assertEquals(6 * WORD_BYTES, sentBytes);
        assertEquals(48000, sent.get(0).getSampleRate());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, sent.get(0).getEncoding());
    }

    @Test
    public void stopIsSafeUnstartedAndRestartBuildsNewLink() {
        setup();
        // Stopping before any start must not throw, and leaves the state disconnected.
        activity.StopComWireLite();
        assertFalse(MainActivity.bt_connected);

        activity.StartComWireLite();
        activity.StopComWireLite();
        assertFalse(MainActivity.bt_connected);
        // Zeroed so only the second start is counted, showing that a new link sends the open
        // command again.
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
        // The volume is lowered outside the activity; the get_BT_connected call below, made while
        // connected, is expected to bring it back to max.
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
        // After stop neither a word nor the open command adds bytes, so the total stays at one
        // word.
        activity.write(0x1234);
        activity.write_open_command();
        assertEquals(WORD_BYTES, sentBytes);
    }

    @Test
    public void timerResendsOnlyWhileConnected() {
        setup();
        activity.StartComWireLite();
        // Inner class, so it is built on this activity; run() is called directly instead of
        // waiting for a schedule.
        MainActivity.SendOpenCommandTimer timer = activity.new SendOpenCommandTimer();
        sentBytes = 0;
        timer.run();
        assertEquals(WORD_BYTES, sentBytes);

        // The link is still started, but with the flag cleared the timer sends nothing.
        MainActivity.bt_connected = false;
        sentBytes = 0;
        timer.run();
        assertEquals(0, sentBytes);

        activity.StopComWireLite();
        // The broadcast marks the headset connected again, yet with the link stopped the timer's
        // send yields no bytes.
        headset(BluetoothHeadset.STATE_CONNECTED);
        timer.run();
        assertEquals(0, sentBytes);
    }

    @Test
    public void accelerometerNegatesXAndYAndDestroyIsRepeatable() {
        setup();
        // Clears any registration from launch, so the listener checked below comes only from
        // init_sensor after the accelerometer exists.
        activity.destroy_sensor();
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        activity.init_sensor();
        // Raw (1, -2, 9.8) should read back as (-1, 2, 9.8): x and y are negated, z is kept.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 1, -2, 9.8f }).build());
        assertEquals(-1, activity.get_GX(), 0);
        assertEquals(2, activity.get_GY(), 0);
        assertEquals(9.8f, activity.get_GZ(), 0);

        activity.destroy_sensor();
        // A second destroy, with nothing registered, must not throw.
        activity.destroy_sensor();
        assertFalse(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void playlistKeepsMp3PathsOncePerFileNameInLibraryOrder() {
        // Of five rows, Two.mp4 is not an mp3 and a/One.mp3 repeats the file name of b/One.mp3, so
        // three remain: SONGS[0], SONGS[3] and SONGS[4].
        setupWithSongs(SONGS);
        assertEquals(3, activity.GetSongNumber());
        // GetName2 gives only the file name; RandomGetPath2 gives the full path.
        assertEquals("One.mp3", activity.GetName2(0));
        assertEquals("Four.mp3", activity.GetName2(2));
        assertEquals(SONGS[0], activity.RandomGetPath2(0));
        assertEquals(SONGS[3], activity.RandomGetPath2(1));
    }

    @Test
    public void noSongsMeansNoInitAndNoPlay() {
        // Empty library: init and play return false, paging does nothing, and name and path are
        // null.
        setupWithSongs();
        assertFalse(activity.RandomPlayMP3Init());
        assertFalse(activity.RandomPlayMP3());
        activity.RandomPageUp();
        activity.RandomPageDown();
        assertEquals(null, activity.GetMp3Name());
        assertEquals(null, activity.RandomGetPath());
    }

    @Test
    public void playStartsFirstSongThenPausesResumesStops() {
        setupWithSongs(SONGS);
        assertTrue(activity.RandomPlayMP3Init());
        // Choosing song 2 before playback does not change it; the first play still starts
        // SONGS[0].
        activity.RandomPlayNumber(2);
        assertTrue(activity.RandomPlayMP3());
        assertPlaying(SONGS[0]);
        assertEquals("One.mp3", activity.GetMp3Name());

        activity.RandomPauseMP3();
        assertFalse(player.isPlaying());
        activity.RandomResumeMP3();
        assertTrue(player.isPlaying());
        activity.RandomStopMP3();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void songNumberOutOfRangeIgnoredAndPagingWraps() {
        setupWithSongs(SONGS);
        activity.RandomPlayMP3();
        // With three songs only 0 to 2 are valid, so 3 and -1 leave the current song playing.
        activity.RandomPlayNumber(3);
        activity.RandomPlayNumber(-1);
        assertPlaying(SONGS[0]);
        assertEquals(SONGS[0], activity.RandomGetPath());

        // Page up from the first song wraps to the last, SONGS[4]; page down from the last wraps
        // to the first.
        activity.RandomPageUp();
        assertPlaying(SONGS[4]);
        assertEquals("Four.mp3", activity.GetMp3Name());
        activity.RandomPageDown();
        assertPlaying(SONGS[0]);
    }

    @Test
    public void nextSongStartsWhenTrackEnds() {
        setupWithSongs(SONGS);
        activity.RandomPlayMP3();
        // Advancing the clock by one song's length completes it in the shadow player, and
        // completion starts the next playlist entry, SONGS[3].
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MusicLibrary.SONG_MS));
        assertPlaying(SONGS[3]);
    }

    @Test
    public void volumeGoesToRightChannelOnlyAndStaysForNextSong() {
        setupWithSongs(SONGS);
        activity.RandomPlayMP3();
        // Playback starts with the left channel silent and the right at 0.5.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        assertEquals(0.5f, shadowOf(player).getRightVolume(), 0);
        activity.RandomMP3SetValume(0.8f);
        assertEquals(0.8f, shadowOf(player).getRightVolume(), 0);
        // The next song's player gets the last volume set, not the 0.5 it started with.
        activity.RandomPageDown();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        assertEquals(0.8f, shadowOf(player).getRightVolume(), 0);
    }

    @Test
    public void leaveDialogCancelClosesItYesEndsProcess() {
        setup();
        activity.show_dialog(activity);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning!", shadowOf(dialog).getTitle().toString());
        assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
        // Cancel dismisses the dialog and the process stays alive.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        activity.show_dialog(activity);
        idle();
        // Yes kills the app's own process, which the shadow records instead of exiting.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
