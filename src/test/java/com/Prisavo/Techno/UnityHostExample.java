package com.Prisavo.Techno;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The start: Android (Robolectric) launches MainActivity, and this does the Unity game's part by
 * calling the activity's public methods, printing what each returns.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playTheGame() {
        int[] sound = { 0 };
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound[0] += data.length);
        ActivityController<MainActivity> android = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity game = android.get();
        AudioManager audio = (AudioManager) game.getSystemService(AudioManager.class);

        game.StartComWireLite();
        System.out.println("StartComWireLite: open command sent as " + sound[0] + " bytes of sound");
        System.out.println("get_BT_connected: " + game.get_BT_connected() + ", music volume "
                + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        sound[0] = 0;
        game.write(0x3F80);
        System.out.println("write(0x3F80): " + sound[0] + " bytes of sound");
        game.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("headset connected: SCO on " + audio.isBluetoothScoOn()
                + ", get_BT_connected " + game.get_BT_connected());
        game.StopComWireLite();
        System.out.println("StopComWireLite: get_BT_connected " + game.get_BT_connected());
        android.pause();
        System.out.println("paused");
    }
}
