package com.example.usbstream;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

public class VideoRecorder {
    private static final String TAG = "Video Recorder";
    private static final int FRAME_RATE = 25;
    private boolean valid = true;

    private MediaRecorder mMediaRecorder;
    public CodecInputSurface mInputSurface;
    private int mWidth = -1;
    private int mHeight = -1;
    private int mBitRate = -1;
    private File OUTPUT_DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/videocapture");

    /**
     * Prepares the output directory; recording is disabled if it is not usable.
     */
    public VideoRecorder(int width, int height, int bitRate) {
        /* make sure the output directory exist
         * if not error
         * */
        if (OUTPUT_DIR.exists() == false) {
            // A failed mkdir is caught by the isDirectory test below, as is an existing plain
            // file.
            OUTPUT_DIR.mkdir();
        }
        if (OUTPUT_DIR.isDirectory() == false) {
            // With valid false, startRecord and stopRecord do nothing.
            valid = false;
            Log.e(TAG, "Output directory is not valid. No recording will be made.");
        }
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
    }

    /*
     * Called by the MediaUi record button
     */
    public void startRecord() {
        if (valid == true) {
            try {
                prepareEncoder();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                // The half-configured recorder is dropped, so mInputSurface stays null.
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        }
    }

    /*
     * Called by MediaUi to finish a recording
     */
    public void stopRecord() {
        if (valid == true) {
            releaseEncoder();
        }
    }

    public void clean() {
        mMediaRecorder = null;
        OUTPUT_DIR = null;
    }

    /*
     * prepare encoder
     * set MediaRecorder to take surface
     * */
    private void prepareEncoder() throws IOException {
        // The millisecond timestamp keeps successive recordings from overwriting each other.
        String outputPath = new File(OUTPUT_DIR, "Video_Capture_" + System.currentTimeMillis() + ".mp4").toString();
        mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs sources before the output format, and encoders, size and file after
        // it.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setAudioEncodingBitRate(128000);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setVideoEncodingBitRate(mBitRate);
        mMediaRecorder.setVideoFrameRate(FRAME_RATE);
        mMediaRecorder.setVideoSize(mWidth, mHeight);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setOutputFile(outputPath);
        mMediaRecorder.prepare();
        // The input surface exists only after prepare() and must be taken before start().
        mInputSurface = new CodecInputSurface(mMediaRecorder.getSurface());
        mMediaRecorder.start();
    }


    private void releaseEncoder() {
        if (mMediaRecorder != null) {
            // The recorder is stopped before it is released, and the input surface is released
            // after it.
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no data was recorded yet; the recorder is released anyway.
                Log.e(TAG, "Recording stopped before any data: " + e.getMessage());
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }

    /**
     * Wraps a Surface for use with MediaRecorder
     */
    public class CodecInputSurface {
        public Surface mSurface;

        /**
         * Creates a CodecInputSurface from a Surface.
         */
        public CodecInputSurface(Surface surface) {
            // A null surface fails here instead of on the first draw.
            if (surface == null) {
                throw new NullPointerException();
            }
            mSurface = surface;
        }

        /**
         * Discard the underlying Surface.  Surface will no longer be valid.
         */
        public void release() {
            mSurface.release();
            mSurface = null;
        }
    }
}
