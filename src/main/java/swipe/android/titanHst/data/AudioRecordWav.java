/*
 * Records microphone audio as 16-bit mono PCM, wraps it as a WAV file, plays it back and turns
 * audio files into waveform bar heights. recordWavStart starts the AudioRecord and a writer thread
 * that streams raw samples to a cache file. recordWavStop ends that thread, waits for it, and
 * converts the raw file into a WAV file beside it. audioFilePath is the shared pointer to the
 * current audio: getFile, setAudioFile and playback all read or write it. The writer thread also
 * keeps a decaying loudness level that getCurrentMaxAmplitude hands to the UI.
 */
package swipe.android.titanHst.data;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.LinkedList;

public class AudioRecordWav {

    public static final String  TAG = "AudioRecordWav";
    /**
     * Static, so every instance shares it, and each initRecorder call overwrites it with the first
     * rate the device accepts.
     */
    public static int           SAMPLE_RATE = 16000;          // setup with getValidSampleRates()

    // Possible sampling rate values
    private static final int[] samplingRates = { 16000, 11025, 11000, 8000, 6000 };

    // Record variables
    private AudioRecord mRecorder;
    /**
     * Read buffer for one AudioRecord.read call, sized in initRecorder and reused on every pass of
     * the writer loop.
     */
    private short[] mBuffer;
    /**
     * Written by the caller's thread and read by the writer thread's loop condition, so it is
     * volatile to make a stop visible.
     */
    private volatile boolean mIsRecording = false;
    private File mRecording;
    private String RECORD_WAV_PATH;
    /**
     * Raised by the writer thread to the mean of squared samples of a read, and divided by 1.25 on
     * each getCurrentMaxAmplitude call.
     */
    private float latestMaxAmplitude = 0;
    private MediaPlayer audioPlayer;
    private boolean isPlaying = false;
    private boolean isPaused = false;
    private File importedFile;
    private Thread writeThread;

    /**
     * Path of the newest file from getFile or setAudioFile: the raw file while recording, the WAV
     * file after a stop, and the path that playback uses.
     */
    private String audioFilePath;
    private Context context;

    public AudioRecordWav(Context context) {
        this.context = context;
        audioPlayer = new MediaPlayer();
        RECORD_WAV_PATH = context.getExternalCacheDir() + File.separator + "AudioRecord";
        initRecorder();
    }

    /**
     * Tries the rates in list order and returns the first one for which getMinBufferSize reports a
     * positive size, since a negative result means the rate is rejected. If none pass, the current
     * SAMPLE_RATE is returned unchanged.
     */
    public static int getValidSampleRates(){
         final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_DEFAULT;
         final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

         for(int rate : samplingRates){
             int bufferSize = AudioRecord.getMinBufferSize(rate, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

             if(bufferSize > 0){
                return rate;
             }
         }
         return SAMPLE_RATE;
    }

    public boolean hasRecording() {
        return audioFilePath != null;
    }

    /**
     * Reports through the callback rather than returning a value; null means no file has been
     * recorded or imported yet.
     */
    public void getCurrentRecording(AudioFileCompletion completion) {
        if (audioFilePath == null) {
            completion.audioFileReady(null);
        } else {
            completion.audioFileReady(Uri.fromFile(new File(audioFilePath)));
        }
    }

    /**
     * Returns the stored peak scaled by 1/1500, then decays it so the meter falls back after a
     * spike. Example: with a peak of 3000, the call returns 2.0 and leaves 2400, so the next call
     * returns 1.6 unless a louder read comes in first.
     */
    public float getCurrentMaxAmplitude() {
        // TODO - don't just hardcore max amplitude
        float max = latestMaxAmplitude;

        // decrease max amplitude (so it relaxes after spiking)
        latestMaxAmplitude = latestMaxAmplitude / 1.25f;

        return max / 1500f;
    }

    public interface AudioFileCompletion{
        void audioFileReady(Uri uri);
    }

    /**
     * A recorder released by releaseRecord or setAudioFile is rebuilt here. Playback is stopped
     * first, and the flag is set before the thread starts so its loop runs. getFile also points
     * audioFilePath at the new raw file.
     */
    public void recordWavStart() {
        if (mRecorder == null) {
            // this is called when we try and resume recording
            initRecorder();
        }

        mIsRecording = true;
        resetAudioPlayer();
        mRecorder.startRecording();
        mRecording = getFile("raw");
        startBufferedWrite(mRecording);
    }

    /**
     * Clearing the flag lets the writer thread leave its loop after its current read; its end is
     * awaited, so the raw file holds every sample before it is wrapped. getFile("wav") then
     * repoints audioFilePath at the WAV file. Failures are only logged.
     */
    public void recordWavStop() {
        try {
            mIsRecording = false;
            mRecorder.stop();
            // The join makes the conversion read a raw file that the writer thread has already
            // flushed and closed.
            writeThread.join();

            File waveFile = getFile("wav");
            rawToWave(mRecording, waveFile);

        } catch(Exception e) {
            Log.e("Error saving file : ", e.getMessage());
        }
    }

    public void releaseRecord(){
        if(mRecorder != null){
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * True for any state other than stopped, and false once the recorder has been released.
     */
    public Boolean isRecording(){
        if(mRecorder != null){
            int rstate = mRecorder.getRecordingState();
            return ((rstate != AudioRecord.RECORDSTATE_STOPPED));
        }

        return false;
    }

    /**
     * Sets SAMPLE_RATE, then builds a mono 16-bit mic recorder at that rate with the minimum
     * buffer size. It also creates the cache folder that getFile writes into.
     */
    private void initRecorder() {
        // Initialize our member variables
        // for the best sampling rate
        int minBufferSize;
        SAMPLE_RATE = getValidSampleRates();
        minBufferSize = minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // The array holds minBufferSize shorts, so a single read can fill at most that many
        // samples.
        mBuffer = new short[minBufferSize];

        mRecorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize);

        File directory = new File(RECORD_WAV_PATH);
        directory.mkdir();
    }

    /**
     * The loop keeps reading until mIsRecording is cleared, so it ends only after the read in
     * progress at stop returns. DataOutputStream.writeShort stores each sample high byte first,
     * which rawToWave later reverses. The finally block flushes and then closes the stream even
     * when a write fails.
     */
    private void startBufferedWrite(final File file) {
        writeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataOutputStream output = null;

                try {
                    output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                    while(mIsRecording){

                        double sum = 0, rms = 0;
                        int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);

                        // readSize may be zero or a negative error code, and in either case the
                        // loop body writes nothing.
                        for(int i = 0; i < readSize; i++){
                            output.writeShort(mBuffer[i]);
                            // A short squared is at most 1073741824, which fits in an int before
                            // it is widened into the double sum.
                            sum += mBuffer[i] * mBuffer[i];
                        }

                        if(readSize > 0){
                            // calculate volume
                            rms = (sum / (double)readSize);
                            if(rms > latestMaxAmplitude) {
                                latestMaxAmplitude = (float) rms;
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e("Error writing file : ", e.getMessage());
                } finally {
                    if (output != null) {
                        try {
                            output.flush();
                        } catch (IOException e) {
                            Log.e("Error writing file : ", e.getMessage());
                        } finally {
                            try {
                                output.close();
                            } catch (IOException e) {
                                Log.e("Error writing file : ", e.getMessage());
                            }
                        }
                    }
                }
            }
        });
        writeThread.start();
    }

    /**
     * Reads the whole raw file into memory, writes a 44-byte PCM WAV header for mono 16-bit audio
     * at SAMPLE_RATE, appends the samples in little-endian order, and then deletes the raw file.
     */
    private void rawToWave(final File rawFile, final File waveFile) throws IOException {

        byte[] rawData = new byte[(int) rawFile.length()];
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(rawFile));
            input.read(rawData);
        } finally {
            if (input != null) {
                input.close();
            }
        }

        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new FileOutputStream(waveFile));
            // WAVE header
            writeString(output, "RIFF"); // ChunkID
            // The RIFF size counts everything after this field: the 36 remaining header bytes plus
            // the sample data.
            writeInt(output, 36 + rawData.length); // ChunkSize
            writeString(output, "WAVE"); // Format
            writeString(output, "fmt "); // Subchunk1ID
            writeInt(output, 16); // Subchunk1Size
            writeShort(output, (short) 1); // AudioFormat (PCM = 1)
            writeShort(output, (short) 1); // NumChannels (Mono = 1, Stereo = 2)
            writeInt(output, SAMPLE_RATE); // SampleRate
            // Bytes per second for mono 16-bit audio, two bytes per sample. At 16000 Hz this is
            // 32000.
            writeInt(output, SAMPLE_RATE * 2); // ByteRate
            writeShort(output, (short) 2); // BlockAlign
            writeShort(output, (short) 16); // BitsPerSample
            writeString(output, "data"); // Subchunk2ID
            writeInt(output, rawData.length); // Subchunk2Size
            // Audio data (conversion big endian -> little endian)
            short[] shorts = new short[rawData.length / 2];
            // Reading the big-endian pairs as little-endian swaps the bytes of each value. Writing
            // them back with ByteBuffer's default big-endian order then emits the original low
            // byte first, which is what WAV expects.
            ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
            ByteBuffer bytes = ByteBuffer.allocate(shorts.length * 2);
            for (short s : shorts) {
                bytes.putShort(s);
            }

            output.write(bytes.array());
        } finally {
            if (output != null) {
                output.close();
            }
        }
        rawFile.delete();
    }

    /**
     * Names the file after the current time to the second and, as a side effect, makes it the
     * current audioFilePath. Because of that, the WAV created at stop replaces the raw path.
     */
    private File getFile(final String suffix) {
        Time time = new Time();
        time.setToNow();
        File file = new File(RECORD_WAV_PATH, time.format("%Y%m%d%H%M%S") + "." + suffix);
        audioFilePath = file.getAbsolutePath();
        return file;
    }

    /**
     * DataOutputStream.write(int) keeps only the low 8 bits, so these four calls emit the value
     * least-significant byte first, as the RIFF header needs.
     */
    private void writeInt(final DataOutputStream output, final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    private void writeShort(final DataOutputStream output, final short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes the low byte of each char, which is enough for the ASCII chunk tags.
     */
    private void writeString(final DataOutputStream output, final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    /**
     * A null file only clears importedFile. A non-null file becomes the current audio, and the
     * recorder is released so the next recordWavStart rebuilds it.
     */
    public void setAudioFile(File file) {
        importedFile = file;
        if (file == null) {
            return;
        } else {
            // destroy whatever is currently set
            audioFilePath = file.getPath();
            mRecording = null;
            releaseRecord();
            mIsRecording = false;
            latestMaxAmplitude = 0;
        }
    }

    /**
     * Loads the whole file's bytes as little-endian shorts, header included, and reads the first
     * track's format. It splits the samples into duration-in-ms / samples chunks, takes each
     * chunk's peak, scales the peaks to 0..2000, then divides by 1.25. Example: 5000 ms with
     * samples 50 gives 100 bars. Any exception is printed and the list built so far is returned.
     */
    public LinkedList<Float> generateWaveformFromAudioFile(File file, int samples) {
        LinkedList<Float> output = new LinkedList<>();
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            byte[] sBuffer = new byte[1024]; int count;
            try {
                while ((count = inputStream.read(sBuffer)) > 0) {
                    outputStream.write(sBuffer, 0, count);
                }
            } finally {
                inputStream.close();
            }
            outputStream.flush();

            boolean shouldApplyHeuristic = false;
            MediaExtractor extractor = new MediaExtractor();
            MediaFormat mf;
            try {
                extractor.setDataSource(file.getAbsolutePath());

                mf = extractor.getTrackFormat(0);
            } finally {
                extractor.release();
            }
            // high sample rate, high bit depth audio gets its amplitudes lowered separately
            try {
                int sample_rate = mf.getInteger("sample-rate");
                int bits_per_sample = mf.getInteger("bits-per-sample");
                // Only audio above 30000 Hz and deeper than 16 bits gets the 800-point reduction;
                // a missing key leaves it off.
                if (sample_rate > 30000 && bits_per_sample > 16) {
                    shouldApplyHeuristic = true;
                }
            } catch(Exception e) {
                // format keys missing: no adjustment
            }

            ByteBuffer bb = ByteBuffer.wrap(outputStream.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer sb = bb.asShortBuffer();

            short[] output_amplitudes = new short[sb.limit()];
            sb.get(output_amplitudes);

            // KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds.
            long duration = mf.getLong(MediaFormat.KEY_DURATION) / 1000;
            short[] maxAmps = getMaxAmplitudes(output_amplitudes, (int) (duration / samples));
            int[] normalized = normalize(maxAmps);

            for(int i = 0; i < normalized.length; i++) {
                int n = normalized[i];
                float conv = n;

                // subtract 800 from the size (they tend to be inflated)
                if (shouldApplyHeuristic) {
                    // Values below 800 become 0 and others lose 800. Example: 1500 becomes 700,
                    // and then 560 after the division below.
                    if (n < 800) {
                        n = 0;
                    } else {
                        n = n - 800;
                    }
                }

                conv = n / 1.25f;
                output.add(conv);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    // scale the values into the range 0 - 2000
    private int[] normalize(short[] output) {
        int[] range = new int[output.length];

        double min = Double.MAX_VALUE;
        double max = Double.MIN_VALUE;
        for(int i= 0; i < output.length; i++) {
            short n = output[i];
            if (n < min) {
                min = n;
            }
            if (n > max && n != 32000) {
                max = n;
            }
        }

        for(int i= 0; i < output.length; i++) {
            double newVal = ((output[i] - min) / (max - min))*2000;
            range[i] = (int)newVal;
        }
        return range;
    }

    /**
     * Splits samples into resolution chunks of samples.length / resolution each and keeps the
     * largest value in each chunk. Leftover samples past resolution * splitSize are ignored.
     * Example: 1005 samples at resolution 10 use chunks of 100, and the last 5 samples are
     * dropped.
     */
    public static short[] getMaxAmplitudes(short[] samples, int resolution) {
        short[] output = new short[resolution];
        int splitSize = samples.length / resolution;

        for(int i = 0; i < resolution; i++){
            short[] subArr = Arrays.copyOfRange(samples, i*splitSize, Math.min((i+1)*splitSize, samples.length));
            short maxValue = Short.MIN_VALUE;
            for(short s : subArr) {
                maxValue = (short) Math.max(maxValue, s);
            }
            output[i] = maxValue;
        }
        return output;
    }

    public interface AudioPlaybackCompletion{
        void playbackCompleted();
    }

    /**
     * setDataSource needs the player in its idle state, which resetAudioPlayer and the completion
     * listener restore. The listener resets the player itself so the file can be played again. Any
     * failure is caught and reported as false.
     */
    public boolean playRecordedFile(final AudioPlaybackCompletion completion){
        try {
            audioPlayer.setDataSource(audioFilePath);
            audioPlayer.setOnCompletionListener(mediaPlayer -> {
                mediaPlayer.stop();
                mediaPlayer.reset();
                isPlaying = false;
                isPaused = false;
                completion.playbackCompleted();
            });
            audioPlayer.prepare();
            audioPlayer.start();
            isPlaying = true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Failed to load audio player!");
            return false;
        }
        return true;
    }

    /**
     * Stop followed by reset returns the player to idle, so the next playRecordedFile can set a
     * data source.
     */
    public void resetAudioPlayer() {
        if (audioPlayer != null) {
            isPaused = false;
            isPlaying = false;
            audioPlayer.stop();
            audioPlayer.reset();
        }
    }

    public void pauseRecordedFile() {
        // Pausing is skipped unless the player is actually playing, so isPaused is never set on an
        // idle player.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            isPaused = true;
        }
    }

    public void resumeRecordedFile() {
        if (audioPlayer != null) {
            audioPlayer.start();
            isPaused = false;
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public boolean isRecordingSupported() {
        return true;
    }
}
