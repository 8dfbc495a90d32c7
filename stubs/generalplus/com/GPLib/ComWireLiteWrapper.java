/*
 * Replacement for the vendor's audio-link library, which no registry serves. It sends each command
 * word as tones on an AudioTrack: one short tone a bit, most significant bit first, a high pitch
 * for 1 and a low pitch for 0.
 */
package generalplus.com.GPLib;

import android.media.AudioFormat;
import android.media.AudioTrack;

public class ComWireLiteWrapper {

    /** Tone speed; the value divides the length of one bit's tone. */
    public enum E_ComWireLiteToneMode {
        eComWireLiteToneMode_2XSpeed(2);

        private final int val;

        E_ComWireLiteToneMode(int val) { this.val = val; }

        public int getVal() { return val; }
    }

    /** Word size; the value is the number of bits sent for each word. */
    public enum E_ComWireLiteBitMode {
        eComWireLiteBitMode_16Bit(16);

        private final int val;

        E_ComWireLiteBitMode(int val) { this.val = val; }

        public int getVal() { return val; }
    }

    static final int ONE_HZ = 4000, ZERO_HZ = 2000;
    /** One bit lasts 1/BITS_PER_SECOND of a second at normal speed. */
    static final int BITS_PER_SECOND = 100;

    private int sampleRate = 44100;
    private int streamType;
    private int speed = 1;
    private int bits = 16;
    private AudioTrack track;

    public void SetSampleRate(int rate) { sampleRate = rate; }

    public void SetStreamType(int type) { streamType = type; }

    public void SetUnitToneMode(int mode) { speed = mode; }

    public void SetBitMode(int mode) { bits = mode; }

    /** Nothing to prepare: the tones are made when a command is sent. */
    public void StartComWireLite() {}

    public void StartComWireLiteTx() {
        int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        track.play();
    }

    /** Plays the first count words; does nothing while transmit is stopped. */
    public void SendCommand(int[] words, int count) {
        if (track == null)
            return;
        int toneSamples = sampleRate / (BITS_PER_SECOND * speed);
        byte[] pcm = new byte[count * bits * toneSamples * 2];
        int at = 0;
        for (int w = 0; w < count; w++) {
            for (int b = bits - 1; b >= 0; b--) {
                int hz = ((words[w] >> b) & 1) == 1 ? ONE_HZ : ZERO_HZ;
                for (int i = 0; i < toneSamples; i++) {
                    short s = (short) (Short.MAX_VALUE * 0.8 * Math.sin(2 * Math.PI * hz * i / sampleRate));
                    pcm[at++] = (byte) s;
                    pcm[at++] = (byte) (s >> 8);
                }
            }
        }
        track.write(pcm, 0, pcm.length);
    }

    public void StopComWireLiteTx() {
        if (track != null)
            track.stop();
    }

    public void StopComWireLite() {
        if (track != null) {
            track.release();
            track = null;
        }
    }
}
