/*
 * Drives AndroidSoundChannel over Robolectric's shadow MediaPlayer, with the asset registered as
 * media lasting 100 ms. A one-shot channel is paused and resumed both by hand and through the
 * activity controller, then left to finish, which must record onFinished with its handle. A
 * looping channel must still be playing after 300 ms and stop without adding an onFinished. A
 * channel on an asset that cannot be opened must stay silent through every call and log the file
 * name.
 */
package com.zf3.sound;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.zf3.HostTest;
import com.zf3.engine.Engine;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AndroidSoundChannelTest extends HostTest {
    @Test
    public void assetPlaysPausesAndFinishes() throws Exception {
        List<FileDescriptor> played = new ArrayList<FileDescriptor>();
        // Turns each asset descriptor into a data source key built from its offset, and keeps the
        // descriptors so the test can later check whether they are still valid.
        DataSource.setFileDescriptorTransform((fd, offset) -> { played.add(fd); return "asset@" + offset; });
        AssetFileDescriptor asset = activity.getAssets().openFd("beep.wav");
        // The info is keyed by the data source built from this asset, so the channel's own data
        // source for beep.wav must resolve to the same key.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength()), new ShadowMediaPlayer.MediaInfo(100, 0));
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<ShadowMediaPlayer>();
        // Captures the shadow of each player the channel creates, so its volume can be read back.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(shadow));

        AndroidSoundChannel channel = new AndroidSoundChannel(7, "beep.wav", false);
        assertTrue(channel.isPlaying());
        // A channel paused by hand stays paused across the activity's pause and resume. After the
        // channel is resumed, the activity's pause stops it and the activity's resume starts it
        // again.
        channel.pause();
        controller.pause();
        controller.resume();
        assertFalse(channel.isPlaying());
        channel.resume();
        assertTrue(channel.isPlaying());
        controller.pause();
        assertFalse(channel.isPlaying());
        controller.resume();
        assertTrue(channel.isPlaying());
        channel.setVolume(0.25f);
        assertEquals(0.25f, player.get().getLeftVolume(), 0f);
        // 200 ms is past the 100 ms duration, so the one-shot player completes and onFinished
        // records the handle 7 as a long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(7L, Engine.calls("onFinished").get(0).args.get(0));
        assertFalse(channel.isPlaying());

        AndroidSoundChannel loop = new AndroidSoundChannel(8, "beep.wav", true);
        // The last descriptor handed to a player is already invalid once the looping channel has
        // been made.
        assertFalse(played.get(played.size() - 1).valid());
        // 300 ms is three times the duration, yet the looping channel is still playing, and
        // stopping it adds no onFinished call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(loop.isPlaying());
        loop.stop();
        assertFalse(loop.isPlaying());
        assertEquals(1, Engine.calls("onFinished").size());

        AndroidSoundChannel silent = new AndroidSoundChannel(9, "missing.wav", false);
        silent.setVolume(1f);
        silent.resume();
        assertFalse(silent.isPlaying());
        silent.stop();
        assertTrue(Engine.logText().contains("missing.wav"));
    }
}

