/*
 * Runs one scripted session of the calls a Unity game would make on MainActivity, printing each
 * result instead of asserting. Link, music, sensor and dialog calls come in that order. The music
 * library and media-player hook are set up before the activity is launched, and an audio listener
 * totals every PCM byte the link writes, zeroed before the step being measured.
 */
package com.Prisavo.Techno;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: Android (Robolectric) launches MainActivity, and this does the Unity game's part by
 * calling the activity's public methods, printing what each returns. The phone's music library
 * (MusicLibrary) and accelerometer are set through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playTheGame() {
        // One-element array so the lambda can add to it, since a lambda may only capture
        // effectively final locals.
        int[] sound = { 0 };
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound[0] += data.length);
        // By the playlist rules MainActivityTest checks, the .m4a row is dropped and Pop/Intro.mp3
        // repeats the file name of Rock/Intro.mp3, so two songs remain: Rock/Intro.mp3 and
        // Theme.mp3.
        MusicLibrary.install("/sdcard/Music/Rock/Intro.mp3", "/sdcard/Music/Voice.m4a",
                "/sdcard/Music/Pop/Intro.mp3", "/sdcard/Music/Theme.mp3");
        MediaPlayer[] player = { null };
        // Keeps the latest player the activity creates, so volumes are read from the current
        // song's player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        ActivityController<MainActivity> android = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity game = android.get();
        AudioManager audio = (AudioManager) game.getSystemService(AudioManager.class);

        game.StartComWireLite();
        // Expected 6 words × 7680 bytes = 46080.
        System.out.println("StartComWireLite: open command sent as " + sound[0] + " bytes of sound");
        System.out.println("get_BT_connected: " + game.get_BT_connected() + ", music volume "
                + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        sound[0] = 0;
        // One 16-bit word at 48 kHz: 7680 bytes.
        game.write(0x3F80);
        System.out.println("write(0x3F80): " + sound[0] + " bytes of sound");
        game.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        // Delivers the queued broadcast so SCO and the flag are updated before printing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("headset connected: SCO on " + audio.isBluetoothScoOn()
                + ", get_BT_connected " + game.get_BT_connected());
        game.StopComWireLite();
        System.out.println("StopComWireLite: get_BT_connected " + game.get_BT_connected());

        System.out.println("RandomPlayMP3Init: " + game.RandomPlayMP3Init() + ", GetSongNumber: " + game.GetSongNumber());
        for (int i = 0; i < game.GetSongNumber(); i++)
            System.out.println("GetName2(" + i + "): " + game.GetName2(i) + " at " + game.RandomGetPath2(i));
        System.out.println("RandomPlayMP3: " + game.RandomPlayMP3() + ", GetMp3Name: " + game.GetMp3Name());
        // With two songs, page down moves from Intro.mp3 to Theme.mp3 and page up returns to
        // Intro.mp3.
        game.RandomPageDown();
        System.out.println("RandomPageDown: " + game.GetMp3Name());
        game.RandomPageUp();
        System.out.println("RandomPageUp: " + game.GetMp3Name());
        game.RandomMP3SetValume(0.8f);
        // Expected left 0.0 and right 0.8, as only the right channel takes the volume.
        System.out.println("RandomMP3SetValume(0.8): left " + shadowOf(player[0]).getLeftVolume()
                + ", right " + shadowOf(player[0]).getRightVolume());

        SensorManager sensors = game.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        game.init_sensor();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 0.5f, -1.5f, 9.8f }).build());
        // Expected -0.5, 1.5 and 9.8: x and y come back negated, z unchanged.
        System.out.println("accelerometer reads (0.5, -1.5, 9.8): get_GX " + game.get_GX()
                + ", get_GY " + game.get_GY() + ", get_GZ " + game.get_GZ());
        game.destroy_sensor();

        game.show_dialog(game);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("show_dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
        // Only Cancel is pressed; the positive button would kill the process and end the run.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("CANCEL: dialog showing " + dialog.isShowing());
        // Pause clears the link flag and unregisters the headset receiver, as MainActivityTest
        // checks.
        android.pause();
        System.out.println("paused");
    }
}
