/*
 * Runs a background thread with its own message loop that encodes PCM chunks with SimpleLame and
 * writes the encoded bytes to an output stream set by the caller. Callers start the thread, then
 * take its handler from getHandler, which blocks until the loop is ready. A process message
 * encodes one chunk. A stop message flushes the encoder, closes the stream and clears it. A quit
 * message ends the loop. processRecord and flushAndRelease lock on this object and share the
 * stream and the one reusable output buffer.
 */
package ent.lynnshyu.drumpad.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class DataEncodeThread extends Thread {

    private static final String TAG = DataEncodeThread.class.getSimpleName();

    public static final int MESSAGE_STOP = 0;
    public static final int MESSAGE_PROCESS = 1;
    public static final int MESSAGE_QUIT = 2;

    private FileOutputStream os;
    private byte[] mp3Buffer;

    private EncodeHandler handler;
    private CountDownLatch handlerInitLatch = new CountDownLatch(1);

    public DataEncodeThread(short[] buffer) {
        // The output buffer is sized once from the given array's length as 1.25 bytes per sample
        // plus 7200. For the 8000-sample play array that is 7200 + 10000 = 17200 bytes.
        this.mp3Buffer = new byte[(int) (7200 + buffer.length * 1.25)];
    }

    @Override
    public void run() {
        // Looper.prepare must come before the handler is built, so that the handler attaches to
        // this thread's queue rather than the caller's.
        Looper.prepare();
        handler = new EncodeHandler(this);
        // Releases any caller blocked in getHandler; the handler field is assigned just before.
        handlerInitLatch.countDown();
        // Blocks here handling messages until a quit message stops the looper, after which run
        // returns and the thread ends.
        Looper.loop();
    }

    public Handler getHandler() {
        try {
            // Waits until run has created the handler. If the wait is interrupted, it logs and
            // returns the field as it stands.
            handlerInitLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(TAG, "Error when waiting handle to init");
        }
        return handler;
    }

    /**
     * While the stream is null, process and stop messages do nothing; the stop path sets it back
     * to null.
     */
    public void setFileOutputStream(FileOutputStream os) {
        this.os = os;
    }

    /**
     * Encodes the first samples values of data, passing it as both left and right input. Nothing
     * happens until an output stream is set, and a non-positive result is only logged.
     */
    public synchronized void processRecord(short[] data, int samples) {
        if (os != null) {
            final int encodedSize = SimpleLame.encode(data, data, samples, mp3Buffer);
            if (encodedSize > 0) {
                try {
                    os.write(mp3Buffer, 0, encodedSize);
                } catch (IOException e) {
                    Log.e("Recorder", "Unable to write to file");
                }
            } else {
                Log.e("Recorder", "Incorrect encoded size!");
            }
        }
    }

    private synchronized void flushAndRelease() {
        if (os != null) {
            final int flushResult = SimpleLame.flush(mp3Buffer);
            if (flushResult > 0) {
                try {
                    os.write(mp3Buffer, 0, flushResult);
                } catch (IOException e) {
                    Log.e(TAG, "Lame flush error");
                }
            }
            // Closed here, after the final flush, on this thread.
            try {
                os.close();
            } catch (IOException e) {
                Log.e(TAG, "Unable to close file");
            }
            // Cleared so that later chunks are ignored until a new stream is set for the next
            // recording.
            os = null;
        }
    }


    /**
     * Holds the thread object only through a weak reference, so queued messages do not keep it
     * alive.
     */
    static class EncodeHandler extends Handler {

        WeakReference<DataEncodeThread> encodeThread;

        public EncodeHandler(DataEncodeThread encodeThread) {
            this.encodeThread = new WeakReference<>(encodeThread);
        }

        @Override
        public void handleMessage(Message msg) {
            DataEncodeThread threadRef = encodeThread.get();

            if (msg.what == MESSAGE_STOP) {
                // Drops process messages still queued behind the stop, so nothing is encoded after
                // the final flush. A quit queued behind it still runs.
                removeMessages(MESSAGE_PROCESS);
                threadRef.flushAndRelease();
            } else if (msg.what == MESSAGE_PROCESS) {
                // obj carries the sample array and arg1 the count of samples to encode from it.
                threadRef.processRecord((short[]) msg.obj, msg.arg1);
            } else if (msg.what == MESSAGE_QUIT) {
                // Drops every pending message, including any stop not yet handled, before ending
                // the loop.
                removeCallbacksAndMessages(null);
                getLooper().quit();
            }

            super.handleMessage(msg);
        }
    }
}
