/*
 * Plays one audio file with MediaPlayer inside a foreground service and is driven entirely by
 * local broadcasts. A start intent carrying a file path posts the notification, replaces any
 * existing player, starts playback and a 100 ms position loop; a start intent without a path
 * leaves playback untouched. The UI then sends "COMMAND_CODE" broadcasts, which processingCommand
 * maps onto pause, resume, seek, stop, restart or a status report, plus "SendSeekBarProgress"
 * broadcasts for direct seeks. The service answers with "CurrentPosition" and "PlayerStatus"
 * broadcasts, and onDestroy unregisters both receivers, releases the player and stops the loop.
 */
package com.telrenor.ssrecorder.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telrenor.ssrecorder.Activities.MainActivity;
import com.telrenor.ssrecorder.R;

import java.io.File;
import java.io.IOException;

public class PlayerService extends Service {
    public static final String CHANNEL_ID = "ForegroundServiceChannelPlayer";
    /**
     * Values the UI puts in the "commandCode" extra; processingCommand switches on them, and any
     * value without a case reaches the default branch.
     */
    public static final int PLAYER_START_CODE = 1;
    public static final int PLAYER_STOP_CODE = 2;
    public static final int PLAYER_PAUSE_CODE = 3;
    public static final int PLAYER_RESUME_CODE = 4;
    public static final int PLAYER_SEARCH_FORWARD_CODE = 5;
    public static final int PLAYER_SEARCH_BACKWARD_CODE = 6;
    public static final int PLAYER_CHECK_DURATION = 7;
    public static final int PLAYER_CHECK_POSITION = 8;
    public static final int PLAYER_CHECK_ISPLAYING = 9;
    public static final int PLAYER_RESTART_CODE = 10;
    public static final int PLAYER_CHECK_POSITION_ISPLAYING = 11;

    /**
     * Notification id passed to startForeground; the service's notification keeps this id.
     */
    private static final int FOREGROUND_ID = 2;

    private MediaPlayer mediaPlayer;
    private Handler timerSecondHandler = null;
    private Runnable updateTimerPerSecondRunnable = null;

    /**
     * Static so other classes can read it without binding; it becomes true only after
     * onStartCommand has started a file and false again in onDestroy.
     */
    public static boolean isPlayerServiceRunning = false;
    private int playerCommandCode = PLAYER_START_CODE;
    /**
     * Set from the start intent and kept, so a later restart command can reload the same file
     * through playAudio.
     */
    private File currentPlayingFile = null;
    private boolean isPaused = false;

    @Override
    public void onCreate() {
        // Registered in onCreate and removed in onDestroy, so the receivers live exactly as long
        // as the service; LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiveCommandCode,
                new IntentFilter("COMMAND_CODE"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiveSeekBarProgress,
                new IntentFilter("SendSeekBarProgress"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiveCommandCode);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiveSeekBarProgress);

        isPlayerServiceRunning = false;
        // The player is stopped and released but the field keeps its reference, so nothing should
        // touch it after this point.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        // Removing the pending runnable ends the self-rescheduling loop; otherwise it would keep
        // calling isPlaying on the released player.
        if (timerSecondHandler != null) {
            timerSecondHandler.removeCallbacks(updateTimerPerSecondRunnable);
            updateTimerPerSecondRunnable = null;
            timerSecondHandler = null;
        }

    }


    /**
     * Position is in milliseconds; isFinishedPlaying is true only when sent from the completion
     * listener.
     */
    private void sendCurrentPosition(int position, boolean isFinishedPlaying) {
        Intent intent = new Intent("CurrentPosition");
        intent.putExtra("currentPosition", position);
        intent.putExtra("isFinishedPlaying", isFinishedPlaying);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    private void sendIfPaused(boolean isPausedInput) {
        Intent intent = new Intent("CHECK_IS_PAUSED");
        intent.putExtra("checkIsPaused", isPausedInput);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Dereferences mediaPlayer directly, so it relies on a file having been started before a
     * status request arrives.
     */
    private void sendPlayerStatus() {
        Intent intent = new Intent("PlayerStatus");
        intent.putExtra("isPlaying", mediaPlayer.isPlaying());
        intent.putExtra("duration", mediaPlayer.getDuration());
        intent.putExtra("position", mediaPlayer.getCurrentPosition());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //check playing position
    public void updateTimerPerSecondCheckTimer() {
        // Cancels any earlier loop first, so each call leaves exactly one chain of posts even
        // though onStartCommand and playAudio both call this method.
        if (timerSecondHandler != null) {
            timerSecondHandler.removeCallbacks(updateTimerPerSecondRunnable);
            updateTimerPerSecondRunnable = null;
            timerSecondHandler = null;

        }

        // A Handler built without a Looper uses the calling thread's Looper, here the main thread
        // where service callbacks and local broadcasts run.
        timerSecondHandler = new Handler();
        updateTimerPerSecondRunnable = new Runnable() {
            @Override
            public void run() {
                // Position is only broadcast while playing; when paused the loop keeps
                // rescheduling itself but sends nothing.
                if (mediaPlayer.isPlaying()) {
                    sendCurrentPosition(mediaPlayer.getCurrentPosition(), false);
                    Log.d("PlayerService", "Timer Sending position = " + mediaPlayer.getCurrentPosition());
                }
                //check per 100 mili-seconds

                timerSecondHandler.postDelayed(this, 100);
            }
        };
        // A delay of 0 runs the first tick on the next pass of the message loop, after which the
        // runnable reposts itself every 100 ms.
        timerSecondHandler.postDelayed(updateTimerPerSecondRunnable, 0);
    }

    private BroadcastReceiver receiveCommandCode = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra falls back to PLAYER_START_CODE.
            int codeFromUI = intent.getIntExtra("commandCode", PLAYER_START_CODE);
            processingCommand(codeFromUI);
        }
    };

    // receive seekbar progress point
    private BroadcastReceiver receiveSeekBarProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives 0, which seeks to the start; the value is used as
            // milliseconds.
            int newPositionFromSeekbar = intent.getIntExtra("sendSeekBarProgress", 0);
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(newPositionFromSeekbar);
            }
        }
    };
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String fileToPlayFullPath = intent.getStringExtra("fileToPlayFullPath");
        String inputExtra = intent.getStringExtra("inputExtra");

        // With no path no notification is posted and no new player is created, so any current
        // playback simply continues.
        if (fileToPlayFullPath == null) {
            //continue playing current file.
        } else {
            currentPlayingFile = new File(fileToPlayFullPath);

            final String currentPlayingFileName = currentPlayingFile.getName();

            createNotificationChannel();
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, 0);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(inputExtra)
                    .setContentText(currentPlayingFileName)
                    .setColor(getApplicationContext().getColor(R.color.colorRecording))
                    .setSmallIcon(R.drawable.ic_baseline_library_music_24)
                    .setContentIntent(pendingIntent)
                    .build();
            // Must run before playback starts, so the service is in the foreground while audio
            // plays.
            startForeground(FOREGROUND_ID, notification);


            // Releasing the previous player before creating a new one means switching files never
            // leaves two players alive.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();

            playAudio();
            // playAudio already started the loop; this second call cancels and recreates it, still
            // leaving a single loop.
            updateTimerPerSecondCheckTimer();
            isPlayerServiceRunning = true;
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated, so playback does
        // not resume by itself.
        return START_NOT_STICKY;
    }
    //NOTIFICATION
    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the channel id passed to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    private void playAudio() {
        Log.d("PlayerService","PlayAudio() called");
        try {
            // reset returns the player to the idle state, so setDataSource works both on a fresh
            // player and on one reused by PLAYER_RESTART_CODE.
            mediaPlayer.reset();
            // below line is use to set our
            // file path to our media player.
            mediaPlayer.setDataSource(currentPlayingFile.getAbsolutePath());

            // below line is use to prepare
            // and start our media player.
            mediaPlayer.prepare();
            // prepare is synchronous; if it or setDataSource throws IOException, start is skipped,
            // but the loop and completion listener below are still set up.
            mediaPlayer.start();
        } catch (IOException e) {
            // below line is use to handle
            // our error.
            e.printStackTrace();
        }
        updateTimerPerSecondCheckTimer();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // On completion the loop is cancelled first, so the final broadcast with
                // isFinishedPlaying true is the last position update sent.
                if (timerSecondHandler != null) {
                    timerSecondHandler.removeCallbacks(updateTimerPerSecondRunnable);
                    updateTimerPerSecondRunnable = null;
                    timerSecondHandler = null;
                }
                sendCurrentPosition(mediaPlayer.getCurrentPosition(), true);
                Log.d("PlayerService","stop after finished --- Stop! Position = "+String.valueOf(
                        mediaPlayer.getCurrentPosition()));
            }
        });
    }

    private void pauseAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            Log.d("PlayerService", "Pause! in service");
        }
    }

    private void resumeAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            Log.d("PlayerService","resume!");
        }
    }

    private void stopAudio() {
        // Stop does not release the player; PLAYER_RESTART_CODE later reloads the file through
        // playAudio, which resets the player first.
        if (mediaPlayer == null) return;
        mediaPlayer.stop();
    }

    private void seekAudio(int seekTime) {
        mediaPlayer.seekTo(seekTime);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; they start it with intents and talk to it
        // through broadcasts.
        return null;
    }

    private void processingCommand(int codeFromUI) {
        switch (codeFromUI) {
            // This is also the fallback for a missing commandCode extra; it restarts the existing
            // player without reloading the file.
            case PLAYER_START_CODE:
                //playing Audio again
                if(mediaPlayer != null) mediaPlayer.start();
                isPaused = false;
                break;
            case PLAYER_PAUSE_CODE:
                pauseAudio();
                isPaused = true;
                break;
            case PLAYER_RESUME_CODE:
                //resume playing
                resumeAudio();
                isPaused = false;
                break;
            // Skips 5000 ms ahead, clamped to the duration: at 58000 in a 60000 ms file, 63000
            // becomes 60000.
            case PLAYER_SEARCH_FORWARD_CODE: {
                int currentDuration = mediaPlayer.getCurrentPosition();
                int neededDuration = 5000 + currentDuration;
                if (neededDuration > mediaPlayer.getDuration()) {
                    neededDuration = mediaPlayer.getDuration();
                }
                mediaPlayer.seekTo(neededDuration);
                break;
            }
            // Skips 5000 ms back, clamped at 0: at 3000 the target -2000 becomes 0.
            case PLAYER_SEARCH_BACKWARD_CODE: {
                int currentDuration = mediaPlayer.getCurrentPosition();
                int neededDuration = currentDuration - 5000;
                if (neededDuration < 0) {
                    neededDuration = 0;
                }
                mediaPlayer.seekTo(neededDuration);
                break;
            }
            case PLAYER_STOP_CODE:
                stopAudio();
                Log.d("PlayerService", "Service--command --- Stop!");
                break;
            case PLAYER_CHECK_POSITION_ISPLAYING:
                sendPlayerStatus();
                break;
            // Reloads currentPlayingFile from the beginning; because playAudio restarts the
            // position loop, this also revives updates that the completion listener had cancelled.
            case PLAYER_RESTART_CODE:
                playAudio();
                isPaused = false;
                break;
            default:
                break;
        }
    }

}
