/*
 * Draws a static waveform of an audio file as vertical bars, one pixel column per averaged block
 * of 16-bit samples. updateVisualizer starts a worker thread that skips a 44-byte header and reads
 * little-endian samples. It averages their absolute values per column into the shared averageValue
 * list, broadcasts progress, and finally posts an invalidate to the main thread. onMeasure
 * supplies the width the worker waits for, and onDraw turns each stored average into a vertically
 * centred bar. stopVisualizer and a new updateVisualizer both interrupt any running worker and
 * clear the list.
 */
package com.telrenor.ssrecorder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class AudioVisualizerView extends View {
    /**
     * Largest positive 16-bit sample; averages are scaled against it, so a full-scale average
     * spans the whole height.
     */
    private final int MAX_AMPLITUDE = 32767;

    File currentFile = null;
    private Paint wavePaint = new Paint();
    /**
     * volatile because the worker thread polls it while onMeasure writes it on the UI thread.
     */
    private volatile int width;
    private int height;
    /**
     * onDraw draws only every step-th stored average; with the default 10, columns 0, 10, 20 and
     * so on are drawn.
     */
    private int step = 10;
    private int paiterStrokeWidth = 4;

    //Audio Visualizer
    ArrayList<Short> averageValue = new ArrayList<>();
    private Thread thread = null;

    public AudioVisualizerView(Context context) {
        super(context);
        init();
    }

    public AudioVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        wavePaint.setStrokeWidth(paiterStrokeWidth);
        wavePaint.setAntiAlias(true);
        wavePaint.setColor(ContextCompat.getColor(getContext(), R.color.default_color));
    }

    /**
     * Interrupts without waiting for the worker, then empties the list and redraws blank.
     */
    public void stopVisualizer() {
        if (thread != null) {
            thread.interrupt();
            thread=null;
        }
        averageValue.clear();
        invalidate();
    }

    public void setPainterStrokeWidthStep(int strokeWidth,int step){
        wavePaint.setStrokeWidth(strokeWidth);
        this.step = step;
    }

    public void updateVisualizer(File sourceAudioFile) {
        // The worker reads this field, so it must be set before the thread starts.
        currentFile = sourceAudioFile;
        if(thread !=null) {
            thread.interrupt();
            try {
                thread.join(); // the earlier read ends, at its next check, before the list is reused
            } catch (InterruptedException ignored) {
            }
            thread=null;
            averageValue.clear();
        }
        invalidate();
        thread = new Thread() {
            @Override
            public void run() {
                DataInputStream dis = null;
                try {
                    dis = new DataInputStream(new BufferedInputStream(new FileInputStream(currentFile)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if(dis == null)
                    return;

                // skip first 44 bytes
                try {
                    dis.skip(44);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Sample count at 2 bytes each after the header: a 200,044-byte file gives 100,000
                // samples.
                long audioLength = Math.abs((currentFile.length()-44)/2);
                int totalLoop = 0;
                // Spins until a layout has measured the view or the thread is interrupted. If
                // width is still 0 afterwards, the stream is closed and nothing is computed.
                while(width == 0){
                    width = getMeasuredWidth();
                    if(isInterrupted()){
                        break;
                    }
                }
                if(width == 0){
                    try {
                        dis.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                    return;
                }
                // Samples per column: 100,000 samples over 1,000 pixels gives 100. With fewer
                // samples than pixels the division gives 0, which is raised to 1, so each column
                // holds one sample.
                int everyStep = (int) (audioLength/width);
                if(everyStep == 0){
                    everyStep = 1;
                }

                float oldPercent = 0f;
                averageValue.clear();

                int index = 0;
                int endIndex = index + everyStep;
                // Columns to compute: the width when samples outnumber pixels, else the sample
                // count. For example, 500 samples in 1,000 pixels gives 500 columns.
                if(audioLength > width) {
                    totalLoop = width;
                }else{
                    totalLoop=(int)audioLength;
                }

                for (int i = 0; i < totalLoop; i++) {
                    if(i >= totalLoop || isInterrupted()){
                        break;
                    }
                    int averageCounter = 0;
                    double num = 0;

                    // endIndex - index always equals everyStep, so each pass reads everyStep
                    // samples of 2 bytes each.
                    byte[] sampleBytes = new byte[ (endIndex - index) * 2 ];
                    try {
                        // A short final block raises EOFException and ends the loop, so only
                        // complete columns are kept.
                        dis.readFully(sampleBytes);
                    } catch(EOFException e){//current last
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }

                    for(int k=0; k < sampleBytes.length; k += 2){
                        // Little-endian signed 16-bit: the low byte is masked to 0..255 and the
                        // high byte stays signed. Bytes 0x34, 0x12 give 0x1234 = 4660; bytes 0x00,
                        // 0xFF give -256, which is counted as 256.
                        int low = sampleBytes[k] & 0x00FF;

                        int high = sampleBytes[k + 1];
                        int destVal = (high << 8) | low;
                        num += Math.abs(destVal);
                        averageCounter++;
                    }

                    // Mean absolute amplitude of the block; averageCounter is at least 1 because
                    // everyStep is.
                    num /= averageCounter;
                    num = Math.abs(num);

                    index = endIndex; //new start index
                    endIndex = endIndex+everyStep; //end index
                    averageValue.add((short)num);

                    //Send Message Broadcast
                    float percent = (float) i / (float) totalLoop;
                    // Whole percent of columns done; a broadcast goes out only when it changes.
                    // oldPercent starts at 0, so 0 is never sent, and i stops at totalLoop - 1, so
                    // 100 is never sent.
                    int percentInt = (int) (percent * 100);

                    if (percentInt != oldPercent) {
                        oldPercent = percentInt;

                        Intent intent = new Intent("MsgCreatingWave");
                        intent.putExtra("msgCreatingWave", percentInt);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                    }

                }

                try {
                    dis.close();
                }catch(IOException e){
                    e.printStackTrace();
                }

                // invalidate belongs to the UI thread, so the worker posts the final redraw to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
            }
        };
        thread.start();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Feeds the width the worker waits for and caches the height onDraw uses.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for(int i = 0; i < averageValue.size(); i+=step){
            float fx = i;
            if (averageValue.get(i)==null) {
                break;
            }
            // Half the unused height becomes the gap above and below the bar. With height 200 and
            // average 16383, 200 * 16383 / 32767 truncates to 99, and (200 - 99) / 2 = 50, so the
            // line runs from y 50 to y 150.
            float value = (height-(int) ((float) height * averageValue.get(i) / (float) MAX_AMPLITUDE))/2;
            // Clamps the gap at 0 so a bar never starts above the view.
            value = Math.max(0, value);
            Log.d("myVisualizer", "value = " + averageValue.get(i));
            canvas.drawLine(fx, value, fx, height - value, wavePaint);
        }
    }

}
