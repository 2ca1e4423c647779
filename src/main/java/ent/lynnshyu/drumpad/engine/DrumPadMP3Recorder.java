package ent.lynnshyu.drumpad.engine;

import android.os.Message;

import ent.lynnshyu.drumpad.DrumPadActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

public class DrumPadMP3Recorder {

    private final int CHANNELS = 1;//声道数
    private final int BIT_RATE = 96;//编码比特率，影响文件大小
    private final int QUALITY = 3;//编码质量
    private DrumPadActivity activity;

    /**
     * Static, so it is shared by every instance. record() queues work only while it is true.
     */
    public static boolean recording = false;

    private FileOutputStream fos;
    private DataEncodeThread encodeThread;
    private short[] buffer;

    public DrumPadMP3Recorder(DrumPadActivity activity, short[] buffer) {
        this.activity = activity;
        this.buffer = buffer;
        // Input and output are both 22050 Hz mono at 96 kbps, matching the sound engine's playback
        // rate.
        SimpleLame.init(22050, CHANNELS, 22050, BIT_RATE, QUALITY);
        encodeThread = new DataEncodeThread(buffer);
        encodeThread.start();
    }

    public void startRecord() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added: January appears as 1 in the file name.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        File file = new File(activity.storageManager.getRecordingPath(), year + "-" + month + "-" + day + "-" + hour + "-" + minute + "-" + second + ".mp3");
        try {
            fos = new FileOutputStream(file);
            encodeThread.setFileOutputStream(fos);
            recording = true;
            activity.toastManager.showToast("开始录音!", false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            activity.toastManager.showToast("录音失败!", false);
        }
    }

    public void stopRecord() {
        if(recording && fos != null) {
            recording = false;
            // The encode thread writes what is queued and the final flush, then closes the file.
            encodeThread.getHandler().sendEmptyMessage(DataEncodeThread.MESSAGE_STOP);
            activity.toastManager.showToast("录音成功保存在存储卡\"鼓垫\"文件夹中", false);
        }
    }

    /**
     * Ends the encode thread's looper. Messages still queued are discarded.
     */
    public void quitThread() {
        encodeThread.getHandler().sendEmptyMessage(DataEncodeThread.MESSAGE_QUIT);
    }

    public void record(int samples) {
        if (recording) {
            // The message carries a copy of the slot, since the play thread goes on writing the
            // next slot into the same buffer before the encode thread handles it.
            Message msg = Message.obtain(encodeThread.getHandler(), DataEncodeThread.MESSAGE_PROCESS,
                    Arrays.copyOf(buffer, samples));
            msg.arg1 = samples;
            msg.sendToTarget();
        }
    }
}
