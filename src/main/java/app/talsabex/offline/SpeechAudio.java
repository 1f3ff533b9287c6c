/*
 * Turns stored or recorded bytes into float audio samples for speech recognition. read buffers a
 * whole stream into memory with a 1,048,576-byte cap. pcm checks the length and loudness of 16-bit
 * little-endian mono data and scales each sample into [-1, 1). wav walks the RIFF chunk list of a
 * WAV file, accepts only a 16 kHz mono 16-bit PCM format chunk, and hands the following data chunk
 * to pcm.
 */
package app.talsabex.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class SpeechAudio {

    static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            // The check runs before writing, so a stream of exactly 1,048,576 bytes passes and one
            // byte more throws.
            if (output.size() + count > 1_048_576) throw new IOException("Invalid speech asset.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    static float[] pcm(byte[] data) {
        // Samples are 16-bit, so the length must be even. 32,000 bytes is 1 s at 16 kHz, and
        // 9,600,000 bytes is 4,800,000 samples, or 300 s.
        if (data.length < 32_000 || data.length > 9_600_000 || data.length % 2 != 0) {
            throw new IllegalArgumentException("Read for at least a second and up to five minutes.");
        }
        float[] audio = new float[data.length / 2];
        ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        double energy = 0;
        for (int i = 0; i < audio.length; i++) {
            // Dividing by 32768 maps -32768..32767 onto -1.0..about 0.99997; for example 16384
            // becomes 0.5.
            float sample = bytes.getShort() / 32768f;
            audio[i] = sample;
            energy += sample * sample;
        }
        // Root mean square of all samples; below 0.0001, about 3 on the 16-bit scale, the
        // recording counts as silence.
        if (Math.sqrt(energy / audio.length) < 0.0001) {
            throw new IllegalArgumentException("I could not hear your voice. Check the microphone and try again.");
        }
        return audio;
    }

    static float[] wav(byte[] data) {
        if (data.length < 44 || !text(data, 0).equals("RIFF") || !text(data, 8).equals("WAVE")) {
            throw new IllegalArgumentException("Invalid test audio.");
        }
        ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int position = 12;
        boolean pcm16k = false;
        // Each chunk is an 8-byte header (4-byte id, little-endian 32-bit size) and then its body;
        // the loop ends when no full header remains.
        while (position <= data.length - 8) {
            String id = text(data, position);
            int size = bytes.getInt(position + 4);
            position += 8;
            // A size read as negative, or one running past the array end, rejects the file before
            // its body is read.
            if (size < 0 || size > data.length - position) {
                throw new IllegalArgumentException("Invalid test audio.");
            }
            if (id.equals("fmt ")) {
                // Tests format 1 (PCM), one channel, 16,000 Hz and 16 bits per sample at body
                // offsets 0, 2, 4 and 14; a later fmt chunk overwrites the flag.
                pcm16k = size >= 16 && bytes.getShort(position) == 1 &&
                    bytes.getShort(position + 2) == 1 && bytes.getInt(position + 4) == 16_000 &&
                    bytes.getShort(position + 14) == 16;
            }
            // A data chunk seen before a matching fmt chunk is skipped, not rejected.
            if (id.equals("data") && pcm16k) return pcm(Arrays.copyOfRange(data, position, position + size));
            // Odd-sized chunks carry one pad byte, so a size of 5 advances position by 6.
            position += size + size % 2;
        }
        throw new IllegalArgumentException("Invalid test audio.");
    }

    private static String text(byte[] data, int position) {
        return new String(data, position, 4, StandardCharsets.US_ASCII);
    }
}
