/*
 * Plays one asset file through a MediaPlayer as soon as it is constructed, and reports the end of
 * non-looping playback to native code through a handle. It registers on the default EventBus, so
 * activity pause and resume events suspend and restart playback. Two flags, suspended for the app
 * and paused for the caller, must both be clear before resumePlayback starts the player again.
 * release frees the player and sets it to null, after which every control method returns without
 * effect. If the asset can't be opened, the player is never created and the channel does nothing.
 */
package com.zf3.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AndroidSoundChannel
{
    /**
     * Null until the asset opens and again after release; every public method checks it first.
     */
    private MediaPlayer player;
    /**
     * Opaque value handed back to native code unchanged in onFinished.
     */
    private final long nativeHandle;
    private boolean suspended;
    private boolean paused;

    public AndroidSoundChannel(long nativeHandle, final String fileName, final boolean looping)
    {
        this.nativeHandle = nativeHandle;

        EventBus.getDefault().register(this);

        Context ctx = CoreContext.getInstance().getAppContext();
        AssetFileDescriptor descriptor;

        try { descriptor = ctx.getAssets().openFd(fileName); }
        catch (IOException e)
        {
            ZLog.warningException("Sound", String.format("Couldn't retrieve asset for filename \"%s\".",
                    fileName), e);
            // The player stays null, so every later call on this channel is a no-op.
            return;
        }

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try
        {
            // Offset and length pick out the asset's bytes within the file that the descriptor
            // opens.
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            player.setLooping(looping);

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    // Native code hears of the end only for one-shot sounds, and release then
                    // frees the player.
                    if (!looping)
                    {
                        onFinished(nativeHandle);
                        release();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
                {
                    ZLog.warning("Sound", String.format("Error during playback of \"%s\", what: %d" +
                            ", extra: %d.", fileName, what, extra));
                    // Returning false lets MediaPlayer go on to call the completion listener, so a
                    // failed one-shot sound still reports it has finished and is released.
                    return false;
                }
            });

            // prepare is synchronous and blocks the calling thread until the data is ready to
            // play.
            player.prepare();
            player.start();
        }
        catch (IOException e)
        {
            ZLog.warningException("Sound", String.format("Couldn't play file \"%s\".", fileName), e);
            // Releasing on failure nulls the player, so later controls do nothing.
            release();
        }
        finally
        {
            // The player keeps its own copy of the descriptor once setDataSource returns.
            try { descriptor.close(); }
            catch (IOException e)
            {
                ZLog.warningException("Sound", String.format("Couldn't close asset \"%s\".", fileName), e);
            }
        }
    }

    @Subscribe
    public void onApplicationWillTerminate(GameActivityOnDestroyCalled e)
    {
        // This only unregisters; the player itself is not released here.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onApplicationWillSuspend(GameActivityOnPauseCalled e)
    {
        // The flag is set before pausing so that a caller's resume() during the suspension cannot
        // restart playback.
        suspended = true;
        pausePlayback();
    }

    @Subscribe
    public void onApplicationDidResume(GameActivityOnResumeCalled e)
    {
        suspended = false;
        resumePlayback();
    }

    public boolean isPlaying()
    {
        if (player == null) return false;

        try
        {
            return player.isPlaying();
        }
        catch (IllegalStateException e)
        {
            ZLog.warningException("Sound", "Couldn't retrieve isPlaying status.", e);
            return false;
        }
    }

    public void stop()
    {
        if (player == null) return;

        try
        {
            player.stop();
            // Release follows the stop, so a stopped channel cannot be played again.
            release();
        }
        catch (IllegalStateException e)
        {
            ZLog.warningException("Sound", "Couldn't stop playback.", e);
        }
    }

    public void pause()
    {
        paused = true;
        pausePlayback();
    }

    public void resume()
    {
        paused = false;
        resumePlayback();
    }

    private void pausePlayback()
    {
        if (player == null) return;

        try
        {
            player.pause();
        }
        catch (IllegalStateException e)
        {
            ZLog.warningException("Sound", "Couldn't pause playback.", e);
        }
    }

    private void resumePlayback()
    {
        if (player == null) return;

        try
        {
            // only restart when neither the app nor the caller holds the playback
            if (!suspended && !paused)
            {
                player.start();
            }
        }
        catch (IllegalStateException e)
        {
            ZLog.warningException("Sound", "Couldn't resume playback.", e);
        }
    }

    public void setVolume(float volume)
    {
        if (player == null) return;

        // The same gain is applied to the left and right channels.
        player.setVolume(volume, volume);
    }

    public void release()
    {
        EventBus.getDefault().unregister(this);

        if (player == null) return;

        player.release();
        player = null;
    }

    private native void onFinished(long nativeHandle);
}
