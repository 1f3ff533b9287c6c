/*
 * Builds RIFF WAV files byte by byte and checks that SpeechAudio.wav gives one value per 16-bit
 * sample of a 16 kHz mono PCM file, rejecting other files with one message.
 */
package app.talsabex.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The checks that the benchmark's WAV file must pass. */
public class SpeechAudioTest {

    /**
     * The size is passed apart from the body so a test can declare a wrong one. An odd body gets
     * one zero pad byte: 3 bytes make 8 + 3 + 1 = 12.
     */
    private static byte[] chunk(String id, byte[] body, int size) {
        ByteBuffer chunk = ByteBuffer.allocate(8 + body.length + body.length % 2).order(ByteOrder.LITTLE_ENDIAN);
        return chunk.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(size).put(body).array();
    }

    /**
     * Format 1 (PCM), one channel, the given rate, rate * 2 bytes a second, 2-byte frames, 16
     * bits.
     */
    private static byte[] fmt(int rate) {
        return chunk("fmt ", ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).array(), 16);
    }

    private static byte[] wav(byte[]... chunks) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes("WAVE".getBytes(StandardCharsets.US_ASCII));
        for (byte[] chunk : chunks) body.writeBytes(chunk);
        return chunk("RIFF", body.toByteArray(), body.size());
    }

    @Test
    public void wavTakesSixteenKilohertzMonoPcmAfterItsFormatOnly() {
        byte[] samples = new byte[32_000];
        for (int i = 0; i < samples.length; i += 2) samples[i + 1] = (byte) (i % 64);
        byte[] data = chunk("data", samples, samples.length);
        // An odd-sized chunk carries a pad byte before the next one.
        assertEquals(16_000, SpeechAudio.wav(wav(chunk("LIST", new byte[3], 3), fmt(16_000), data)).length);
        // Each rejected file breaks one rule: a RIFX header, a 44.1 kHz rate, data ahead of its
        // format, and a data size one byte beyond its body.
        for (byte[] invalid : new byte[][] {
            chunk("RIFX", new byte[40], 40), wav(fmt(44_100), data), wav(data, fmt(16_000)),
            wav(fmt(16_000), chunk("data", samples, samples.length + 1))}) {
            assertEquals("Invalid test audio.", assertThrows(IllegalArgumentException.class, () -> SpeechAudio.wav(invalid)).getMessage());
        }
    }
}
