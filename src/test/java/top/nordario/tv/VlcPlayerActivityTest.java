/*
 * Robolectric tests that drive VlcPlayerActivity along the real route: a host activity is
 * launched, its JavaScript bridge's play is called with a JSON list, and the activity it starts is
 * built from that intent. A fake MediaPlayer, Stream, is passed to the VideoView's prepared
 * listener to stand for what a stream reports, and errors and completions are fired through the
 * listeners the shadow VideoView captured. Delayed work such as key debouncing, reconnect backoff
 * and the watchdog runs only when idle advances the main looper's clock. The fields ctl, player,
 * video and tv are set by open and shared by the view accessors, whose child indices depend on the
 * TV or phone layout.
 */
package top.nordario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.media.TimedText;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The shadow in Config applies to every test, so each TrackInfo built by track answers getFormat
 * with the format it was given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VlcPlayerActivityTest.EveryTrackHasItsFormat.class)
public class VlcPlayerActivityTest {

    /** Audio and video tracks report their format too, as the player's checks expect. */
    @Implements(TrackInfo.class)
    public static class EveryTrackHasItsFormat {
        @RealObject TrackInfo real;
        /**
         * Reads the private mFormat directly; the framework's getFormat returns null for track
         * types other than timed text and subtitle.
         */
        @Implementation protected MediaFormat getFormat() { return ReflectionHelpers.getField(real, "mFormat"); }
    }

    /** The stream as the prepared player reports it. */
    static class Stream extends MediaPlayer {
        /**
         * The defaults mean no tracks, no picture (width 0), no track selected (-1) and setVolume
         * never called (-1); the overrides below only record calls so tests can assert on them.
         */
        TrackInfo[] tracks = {};
        int width, duration, selected = -1;
        float volume = -1;
        OnTimedTextListener text;
        @Override public TrackInfo[] getTrackInfo() { return tracks; }
        @Override public int getVideoWidth() { return width; }
        @Override public int getDuration() { return duration; }
        @Override public void selectTrack(int i) { selected = i; }
        /**
         * Any deselect clears the selection, whatever index is passed.
         */
        @Override public void deselectTrack(int i) { selected = -1; }
        @Override public void setVolume(float l, float r) { volume = l; }
        /**
         * Kept so a test can push TimedText as if the stream delivered it.
         */
        @Override public void setOnTimedTextListener(OnTimedTextListener l) { text = l; }
    }

    /**
     * TrackInfo has no public constructor, so the (int, MediaFormat) one is called reflectively; a
     * null mime or language leaves that key out of the format.
     */
    static TrackInfo track(int type, String mime, String language) {
        MediaFormat f = new MediaFormat();
        if (mime != null) f.setString(MediaFormat.KEY_MIME, mime);
        if (language != null) f.setString(MediaFormat.KEY_LANGUAGE, language);
        return ReflectionHelpers.callConstructor(TrackInfo.class,
                ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, f));
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<VlcPlayerActivity> ctl;
    private VlcPlayerActivity player;
    private VideoView video;
    /**
     * Chooses the layout the accessors read: the phone layout has the control bar at child 4,
     * which pushes notice and subtitle one place later.
     */
    private boolean tv;

    /**
     * Runs before each test so every test starts from the same decoder set and the same URL form.
     */
    @Before
    public void decoders() {
        // swapFormat is static, so it outlives a single activity; clearing it stops an earlier
        // container swap from changing which URL a test opens first.
        ReflectionHelpers.setStaticField(VlcPlayerActivity.class, "swapFormat", false);
        // Only AVC video and AAC audio get decoders, so HEVC, AC-3 and E-AC-3 tracks in later
        // tests count as undecodable.
        for (String mime : new String[]{"video/avc", "audio/mp4a-latm"}) {
            MediaFormat f = new MediaFormat();
            f.setString(MediaFormat.KEY_MIME, mime);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("dec " + mime)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(f).setColorFormats(new int[0]).build()).build());
        }
    }

    /** Opens the player as the page does, through MainActivity's bridge. */
    private void open(boolean tv, boolean vod, int index, String... urls) throws Exception {
        // Set first because notice() and subtitle() read it.
        this.tv = tv;
        Activity main = Host.launch(tv).get();
        JSONArray names = new JSONArray();
        // Names are 1-based, so index 1 opens the second URL under "Ch2".
        for (int i = 1; i <= urls.length; i++) names.put("Ch" + i);
        ((MainActivity.Bridge) shadowOf(Host.web(main)).getJavascriptInterface("Area51App")).play(new JSONObject()
                .put("names", names).put("urls", new JSONArray(urls)).put("index", index).put("vod", vod).toString());
        // The bridge only starts an activity; the test builds it from the captured intent and
        // takes it through create, start and resume.
        ctl = Robolectric.buildActivity(VlcPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        player = ctl.get();
        video = (VideoView) root().getChildAt(0);
        // Runs tasks already posted without moving the clock.
        idle(0);
    }

    private ViewGroup root() { return Host.root(player); }
    private View spinner() { return root().getChildAt(1); }
    private TextView info() { return (TextView) root().getChildAt(2); }
    private TextView errorBox() { return (TextView) root().getChildAt(3); }
    private ViewGroup bar() { return (ViewGroup) root().getChildAt(4); }
    /**
     * On TV there is no bar, so notice sits at 4 and subtitle at 5; on a phone they are 5 and 6.
     */
    private TextView notice() { return (TextView) root().getChildAt(tv ? 4 : 5); }
    private TextView subtitle() { return (TextView) root().getChildAt(tv ? 5 : 6); }

    /**
     * Hidden views read as empty, so text left on a gone view does not count as shown.
     */
    private static String shown(TextView t) { return t.getVisibility() == View.VISIBLE ? t.getText().toString() : ""; }
    /**
     * Advances the main looper's clock by ms and runs every task that comes due, which is how
     * debounce and retry delays are tested.
     */
    private static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    private String uri() {
        // VideoView keeps the last URI passed to setVideoURI in this private field.
        Object u = ReflectionHelpers.getField(video, "mUri");
        return u == null ? null : u.toString();
    }
    /**
     * After this, a null uri() means nothing has reopened the stream since.
     */
    private void forgetUri() { ReflectionHelpers.setField(video, "mUri", null); }

    /**
     * Calls the listener the activity registered, as if s had just become ready.
     */
    private Stream prepare(Stream s) { shadowOf(video).getOnPreparedListener().onPrepared(s); return s; }
    /**
     * Reports MEDIA_ERROR_UNKNOWN (what 1, extra 0) on a fresh Stream.
     */
    private void fail() { shadowOf(video).getOnErrorListener().onError(new Stream(), 1, 0); }
    /**
     * Sends only the down event, which is all the player's key handling gets here.
     */
    private void key(int code) { player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); }
    /**
     * Takes the intent off the queue, so each call sees the next launch.
     */
    private Intent started() { return shadowOf(player).getNextStartedActivity(); }
    private SharedPreferences positions() { return ctx.getSharedPreferences("positions", Context.MODE_PRIVATE); }

    /**
     * Index 1 of three opens the second URL with a VLC User-Agent header; the spinner stays until
     * prepared, and an intent with no URLs or no extras makes the activity finish itself.
     */
    @Test
    public void liveListOpensTheChosenEntry() throws Exception {
        open(true, false, 1, "http://h/1.m3u8", "http://h/2.m3u8", "http://h/3.m3u8");
        assertEquals("http://h/2.m3u8", uri());
        assertEquals("VLC/3.0.20 LibVLC/3.0.20", ((Map<?, ?>) ReflectionHelpers.getField(video, "mHeaders")).get("User-Agent"));
        assertEquals("2 / 3   Ch2\n\u25b2 \u25bc change channel   \u2022   BACK to list", info().getText().toString());
        assertEquals(View.VISIBLE, spinner().getVisibility());
        prepare(new Stream());
        assertEquals(View.GONE, spinner().getVisibility());
        Intent noUrls = new Intent(ctx, VlcPlayerActivity.class).putExtra("names", new String[]{"A"}).putExtra("urls", new String[0]);
        assertTrue(Robolectric.buildActivity(VlcPlayerActivity.class, noUrls).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(VlcPlayerActivity.class, new Intent(ctx, VlcPlayerActivity.class)).setup().get().isFinishing());
    }

    /**
     * One press opens its channel within 500 ms, and both directions wrap: up from 1 of 4 gives 4,
     * down from 4 gives 1.
     */
    @Test
    public void zappingWrapsAndQuickPressesOpenOnlyTheLast() throws Exception {
        open(true, false, 0, "http://h/1.ts", "http://h/2.ts", "http://h/3.ts", "http://h/4.ts");
        key(KeyEvent.KEYCODE_DPAD_UP);
        idle(500);
        assertEquals("http://h/4.ts", uri());
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        idle(500);
        assertEquals("http://h/1.ts", uri());
        // Presses 100 ms apart restart the delay, so 1 → 2 → 3 → 4 opens nothing until 550 ms
        // after the last press, and then only channel 4.
        for (int i = 0; i < 3; i++) { key(KeyEvent.KEYCODE_DPAD_DOWN); idle(100); }
        assertEquals("http://h/1.ts", uri());
        idle(450);
        assertEquals("http://h/4.ts", uri());
        // Two more seconds with no reopen shows the burst opened the stream just once.
        forgetUri();
        idle(2000);
        assertNull(uri());
        open(false, false, 0, "http://h/1.ts", "http://h/2.ts", "http://h/3.ts");
        // On the phone, bar child 0 is Prev and child 2 Next; both wrap over three entries.
        bar().getChildAt(0).performClick();   // Prev
        idle(500);
        assertEquals("http://h/3.ts", uri());
        bar().getChildAt(2).performClick();   // Next
        idle(500);
        assertEquals("http://h/1.ts", uri());
    }

    /**
     * A live .m3u8 that fails is reopened as .ts; the next four failures each show the notice and
     * reopen within i × 1.5 s (1.5, 3, 4.5, 6 s), and the fifth gives up with a message whose
     * centre key launches VLC.
     */
    @Test
    public void errorsTryTheOtherContainerThenReconnectThenOfferVlc() throws Exception {
        open(true, false, 0, "http://h/live/123.m3u8");
        fail();
        assertEquals("http://h/live/123.ts", uri());
        for (int i = 1; i <= 4; i++) {
            fail();
            assertEquals("Reconnecting\u2026", shown(notice()));
            forgetUri();
            idle(i * 1500);
            assertEquals("http://h/live/123.ts", uri());
        }
        fail();
        assertTrue(shown(errorBox()).startsWith("This channel is not available right now."));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("org.videolan.vlc", started().getPackage());

        // A .mp4 video gets no container swap and only two reconnects before its own error
        // message.
        open(true, true, 0, "http://h/film.mp4");
        for (int i = 1; i <= 2; i++) { fail(); assertEquals("Reconnecting\u2026", shown(notice())); idle(i * 1500); }
        fail();
        assertTrue(shown(errorBox()).startsWith("This video can't be played right now."));
    }

    /**
     * A stream that never prepares is reopened in the other container within 20 s; once playing, a
     * position that stops moving at 2000 ms brings a reopen of the same URL within 17.5 s.
     */
    @Test
    public void watchdogAndStalledPositionRecover() throws Exception {
        open(true, false, 0, "http://h/7.m3u8");
        idle(20000);
        assertEquals("http://h/7.ts", uri());
        Stream s = new Stream();
        s.width = 640;
        prepare(s);
        // The shadow VideoView does not move the position by itself, so each seek marks the
        // playback as progressing.
        video.seekTo(1000);
        idle(4000);
        video.seekTo(2000);
        idle(4000);
        forgetUri();
        idle(17500);
        assertEquals("http://h/7.ts", uri());
    }

    /**
     * A prepared stream with width 0 is reopened as .ts within 8 s; with a 640 picture nothing
     * changes, and the next channel opens straight in the .ts form.
     */
    @Test
    public void noPictureTriesTheOtherContainerOnceAndKeepsIt() throws Exception {
        open(true, false, 0, "http://h/5.m3u8", "http://h/6.m3u8");
        prepare(new Stream());
        idle(8000);
        assertEquals("http://h/5.ts", uri());
        Stream s = new Stream();
        s.width = 640;
        prepare(s);
        idle(8000);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        idle(500);
        assertEquals("http://h/6.ts", uri());

        s = new Stream();
        // Only an HEVC video track, and no HEVC decoder was registered, so the player names the
        // format and offers VLC on the centre key.
        s.tracks = new TrackInfo[]{track(TrackInfo.MEDIA_TRACK_TYPE_VIDEO, "video/hevc", null)};
        prepare(s);
        assertTrue(shown(notice()).contains("uses a video format (HEVC / H.265) this device's player can't show"));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("org.videolan.vlc", started().getPackage());
    }

    /**
     * With AC-3 first and AAC second, both English, the decodable track 1 is selected with no
     * notice; with only E-AC-3 nothing is selected and the Dolby notice is shown.
     */
    @Test
    public void undecodableSoundIsSwappedOrNamed() throws Exception {
        open(true, false, 0, "http://h/1.ts");
        Stream s = new Stream();
        s.tracks = new TrackInfo[]{track(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "audio/ac3", "en"),
                track(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "audio/mp4a-latm", "en")};
        prepare(s);
        assertEquals(1, s.selected);
        assertEquals("", shown(notice()));
        s = new Stream();
        s.tracks = new TrackInfo[]{track(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "audio/eac3", "en")};
        prepare(s);
        assertEquals(-1, s.selected);
        assertTrue(shown(notice()).startsWith("This channel uses Dolby sound that this device can't play."));
    }

    /**
     * A timed text track with language "und" and no mime is named "Subtitles 1"; a "de" WebVTT
     * track is "German".
     */
    @Test
    public void subtitlesCycleAreRememberedAndShowTimedText() throws Exception {
        TrackInfo[] tracks = {track(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, null, "und"),
                track(TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, "text/vtt", "de")};
        open(true, false, 0, "http://h/1.ts");
        Stream s = new Stream();
        s.tracks = tracks;
        prepare(s);
        // MENU steps 1/2 → 2/2 → Off → back round; timed text is shown while a track is on and
        // dropped once Off.
        key(KeyEvent.KEYCODE_MENU);
        assertEquals("Subtitles: Subtitles 1  (1/2)", shown(notice()));
        key(KeyEvent.KEYCODE_MENU);
        assertEquals("Subtitles: German  (2/2)", shown(notice()));
        assertEquals(1, s.selected);
        s.text.onTimedText(s, new TimedText("Hallo", null));
        assertEquals("Hallo", shown(subtitle()));
        key(KeyEvent.KEYCODE_MENU);
        assertEquals("Subtitles: Off", shown(notice()));
        s.text.onTimedText(s, new TimedText("Hallo", null));
        assertEquals("", shown(subtitle()));
        // Two more presses leave German chosen before the next channel opens.
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_MENU);

        open(true, false, 0, "http://h/2.ts");
        s = new Stream();
        s.tracks = tracks;
        prepare(s);
        // The new channel's stream gets the last subtitle choice reapplied without a key press.
        assertEquals(1, s.selected);
    }

    /**
     * Centre pauses and play/pause resumes; three right presses 100 ms apart make one seek from
     * 50000 to 80000, 10 s each, applied 450 ms after the last press.
     */
    @Test
    public void videoKeysSeekOnceAndEpisodesDoNotWrap() throws Exception {
        open(true, true, 0, "http://h/a.mp4", "http://h/b.mp4");
        shadowOf(video).setDuration(100000);
        prepare(new Stream());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(video.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(video.isPlaying());
        video.seekTo(50000);
        for (int i = 0; i < 3; i++) { key(KeyEvent.KEYCODE_DPAD_RIGHT); idle(100); }
        assertEquals(50000, video.getCurrentPosition());
        idle(450);
        assertEquals(80000, video.getCurrentPosition());
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        idle(450);
        // Fast forward from 80000 ends at 99000, 1 s short of the 100000 duration.
        assertEquals(99000, video.getCurrentPosition());
        // Four rewinds sent with no gap merge into one seek that lands on 0.
        for (int i = 0; i < 4; i++) key(KeyEvent.KEYCODE_MEDIA_REWIND);
        idle(450);
        assertEquals(0, video.getCurrentPosition());
        // Episodes do not wrap: channel up on the first and next on the last stay put, and
        // completing the last finishes the activity.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("http://h/a.mp4", uri());
        shadowOf(video).getOnCompletionListener().onCompletion(new Stream());
        assertEquals("http://h/b.mp4", uri());
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("http://h/b.mp4", uri());
        shadowOf(video).getOnCompletionListener().onCompletion(new Stream());
        assertTrue(player.isFinishing());
    }

    /**
     * Completion at 50 minutes of a 60-minute stream counts as a drop: the same episode is
     * reopened with the notice instead of moving on to b.mp4.
     */
    @Test
    public void videoThatEndsEarlyReconnects() throws Exception {
        open(true, true, 0, "http://h/a.mp4", "http://h/b.mp4");
        Stream s = prepare(new Stream());
        s.duration = 3600000;
        video.seekTo(3000000);
        idle(4000);
        shadowOf(video).getOnCompletionListener().onCompletion(s);
        assertEquals("Reconnecting\u2026", shown(notice()));
        assertEquals("http://h/a.mp4", uri());
    }

    /**
     * A position of 5 s is not saved on pause, but 2:00 is saved and on the next open is announced
     * and sought to once prepared.
     */
    @Test
    public void videoPositionIsKeptAndResumed() throws Exception {
        open(true, true, 0, "http://h/m.mp4");
        shadowOf(video).setDuration(3600000);
        prepare(new Stream());
        video.seekTo(5000);
        ctl.pause();
        assertTrue(positions().getAll().isEmpty());
        ctl.resume();
        video.seekTo(120000);
        ctl.pause().stop().destroy();

        open(true, true, 0, "http://h/m.mp4");
        idle(300);
        assertEquals("Continuing from 2:00   \u2022   \u25c0 to go back", shown(notice()));
        shadowOf(video).setDuration(3600000);
        prepare(new Stream());
        assertEquals(120000, video.getCurrentPosition());
        // Ten seconds before the hour's end, pausing leaves the store empty, so no resume point is
        // kept there.
        video.seekTo(3590000);
        ctl.pause();
        assertTrue(positions().getAll().isEmpty());
    }

    /**
     * On a phone, bar child 7 hands the stream to VLC: a live .m3u8 is given as .ts with its query
     * kept, plus the channel name as title.
     */
    @Test
    public void openInVlcHandsOverTheTsFormOrFindsAStore() throws Exception {
        open(false, false, 0, "http://h/7.m3u8?t=1");
        bar().getChildAt(7).performClick();
        Intent vlc = started();
        assertEquals("org.videolan.vlc", vlc.getPackage());
        assertEquals("http://h/7.ts?t=1", vlc.getDataString());
        assertEquals("Ch1", vlc.getStringExtra("title"));

        // A video passes its current position, 42000 ms, and from_start false.
        open(false, true, 0, "http://h/v.mp4");
        prepare(new Stream());
        video.seekTo(42000);
        bar().getChildAt(7).performClick();
        vlc = started();
        assertFalse(vlc.getBooleanExtra("from_start", true));
        assertEquals(42000L, vlc.getLongExtra("position", 0));

        // From here an intent with no matching activity fails, so VLC is unresolvable and the
        // player falls back to a notice or an app store.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bar().getChildAt(7).performClick();
        assertEquals("Please install the free VLC app from the app store, then try again.", shown(notice()));
        for (String store : new String[]{"market://details?id=org.videolan.vlc", "amzn://apps/android?p=org.videolan.vlc"}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = "store";
            ri.activityInfo.name = "Store";
            shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), ri);
        }
        // With both store URIs resolvable, the market one is used unless the manufacturer is
        // Amazon.
        bar().getChildAt(7).performClick();
        assertEquals("market://details?id=org.videolan.vlc", started().getDataString());
        ShadowBuild.setManufacturer("Amazon");
        bar().getChildAt(7).performClick();
        assertEquals("amzn://apps/android?p=org.videolan.vlc", started().getDataString());
    }

    /**
     * After 5 s the info line and bar are hidden; tapping the root toggles the bar.
     */
    @Test
    public void phoneBarTogglesMutesAdjustsVolumeAndCloses() throws Exception {
        open(false, false, 0, "http://h/1.ts");
        Stream s = prepare(new Stream());
        idle(5000);
        assertEquals(View.GONE, info().getVisibility());
        assertEquals(View.GONE, bar().getVisibility());
        root().performClick();
        assertEquals(View.VISIBLE, bar().getVisibility());
        root().performClick();
        assertEquals(View.GONE, bar().getVisibility());
        // Mute sets the player volume to 0; raising the system music volume from 3 to 4 through
        // child 5 also unmutes (volume 1, label "Mute"); child 8 closes.
        TextView mute = (TextView) bar().getChildAt(3);
        mute.performClick();
        assertEquals(0f, s.volume, 0f);
        assertEquals("Unmute", mute.getText().toString());
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        bar().getChildAt(5).performClick();
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1f, s.volume, 0f);
        assertEquals("Mute", mute.getText().toString());
        bar().getChildAt(8).performClick();
        assertTrue(player.isFinishing());
    }

    /**
     * While stopped no watchdog or retry reopens the stream even after 40 s; returning reopens the
     * same URL and resumes at 90000.
     */
    @Test
    public void stoppingDropsTheStreamAndReturningReopensIt() throws Exception {
        open(true, true, 0, "http://h/v.mp4");
        shadowOf(video).setDuration(3600000);
        prepare(new Stream());
        video.seekTo(90000);
        ctl.pause().stop();
        assertFalse(video.isPlaying());
        video.seekTo(0);   // the stream is dropped
        forgetUri();
        idle(40000);
        assertNull(uri());
        ctl.restart().start().resume();
        assertEquals("http://h/v.mp4", uri());
        prepare(new Stream());
        assertEquals(90000, video.getCurrentPosition());
        // With the store cleared and the player still running, 200000 is saved within 4 s under
        // resumeKey of the URL, without any pause.
        positions().edit().clear().commit();
        video.seekTo(200000);
        idle(4000);
        assertEquals(200000L, positions().getLong(VlcPlayerActivity.resumeKey("http://h/v.mp4"), 0));
    }
}
