/*
 * Plays a list of streams full-screen in a VideoView, either live channels or on-demand videos,
 * with overlays drawn in code for info, errors, notices, subtitles and, on non-TV layouts, a
 * button bar. onCreate reads the lists from the Intent, builds the views and wires the player
 * listeners, then posts open(index). open() picks the entry's starting URL and resume point, and
 * load() resets per-stream state and sets the URI. Prepare, error, completion, the watchdog and
 * the health loop all route failures into recover(), which tries the other container, then retries
 * with back-off, then shows the error box. All timers run on one main-thread Handler and share the
 * activity's fields; onStop cancels them and onRestart reopens the entry.
 */
package top.nordario.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VlcPlayerActivity extends Activity {
    /**
     * The single VideoView every load, seek, pause and position read goes through; load() stops it
     * before each new URI.
     */
    private VideoView video;
    private ProgressBar spinner;
    private TextView error;
    private TextView info;
    /**
     * One text box shared by reconnect, subtitle, audio, resume and VLC messages, so each writer
     * overwrites the last; load() and checkAudio() hide it.
     */
    private TextView notice;

    /**
     * Stays null on TV layouts, where no bar is built, so every use outside the !tv block in
     * onCreate checks for null.
     */
    private LinearLayout bar;
    private Button pauseBtn;
    private Button muteBtn;
    /**
     * The MediaPlayer handed to onPrepared for the current load; it is null from load() until
     * prepare and again after an error, and most methods treat null as no usable player.
     */
    private MediaPlayer current;

    /**
     * Parallel lists from the Intent; urls.length is the entry count, and names may be shorter, in
     * which case the missing labels fall back to fixed text.
     */
    private String[] names;
    private String[] urls;
    /**
     * URL last passed to load(), which may be the other-container form; retries reload it,
     * positions are saved under it and VLC receives it.
     */
    private String playing;
    /**
     * Kept in the range 0 to urls.length - 1 by the wrapping arithmetic in open() and zap().
     */
    private int index;
    /**
     * Scheduled retries for the current stream, capped at 2 for VOD and 4 for live by recover().
     */
    private int retries = 0;
    /**
     * Both come from the Intent and never change afterwards; tv picks key hints and the bar, vod
     * picks seeking versus zapping.
     */
    private boolean tv = true;
    private boolean vod = false;
    /**
     * Milliseconds to seek to on the next prepare; 0 or less means start normally, and onPrepared
     * clears it after seeking.
     */
    private int resumeAt = 0;
    /**
     * Applied to the player's own volume by applyMute(), separately from the system volume that
     * volume() steps.
     */
    private boolean muted = false;
    /**
     * Track indices from getTrackInfo() for subtitle tracks, with subNames holding a label for
     * each at the same position; subPos indexes both lists, -1 meaning subtitles off.
     */
    private final List<Integer> subTracks = new ArrayList<>();
    private final List<String> subNames = new ArrayList<>();
    private int subPos = -1;
    private TextView subView;
    private Button subBtn;
    /**
     * This is static, so the preferred container is kept for every VlcPlayerActivity opened later
     * in the same process, not only this one.
     */
    private static boolean swapFormat = false;
    /**
     * True while the current entry is playing from the other-container URL; open() clears it for
     * every entry.
     */
    private boolean onAlt = false;
    /**
     * Set by the first prepare of an entry; afterwards recover() retries the same URL instead of
     * switching containers.
     */
    private boolean formatLocked = false;
    /**
     * True between a zap and its delayed open; while set, recover() does nothing, since the old
     * stream is about to be replaced.
     */
    private boolean zapPending = false;
    /**
     * Becomes true on the first rendered frame or a positive video width; pictureCheck does
     * nothing once it is set.
     */
    private boolean picture = false;
    /**
     * Limits noPicture() to one container swap per entry, separate from the swap recover() may
     * make.
     */
    private boolean pictureAltTried = false;
    /**
     * While true, the OK key opens VLC instead of its usual action; load() and zap() clear it.
     */
    private boolean offerVlc = false;
    /**
     * Pending absolute seek in milliseconds, or -1 when none; seekBy() builds it up and doSeek
     * applies it.
     */
    private int seekTarget = -1;
    /**
     * For VOD, the last positive playback position; for live, the reference position for stall
     * counting; -1 means none yet.
     */
    private int lastPos = -1;
    /**
     * moved records that a live position has changed at least once, and frozen counts consecutive
     * checks with no change.
     */
    private boolean moved = false;
    private int frozen = 0;
    /**
     * Created with no Looper argument during activity construction, so it is bound to the main
     * thread and every runnable below runs on the UI thread without locking.
     */
    private final Handler handler = new Handler();

    /**
     * Fires after the zap delay; zapPending is cleared before open() so recovery works again for
     * the new channel.
     */
    private final Runnable openNow = new Runnable() {
        @Override public void run() {
            zapPending = false;
            open(index);
        }
    };
    /**
     * Reloads playing, not urls[index], so a retry stays on the other container if that was the
     * last URL tried.
     */
    private final Runnable retryNow = new Runnable() {
        @Override public void run() { load(playing); }
    };
    /**
     * Armed by load() and removed by onPrepared, recover(), zap() and load(), so it fires only
     * when a load stays unprepared past its timeout.
     */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            // If no player has prepared by the time this runs, recovery starts.
            if (current == null) recover();
        }
    };
    /**
     * Some streams open without an error but never render a frame (their video
     * uses a codec this device can't show). If the player reports no video size
     * a few seconds after preparing, try the other format or tell the viewer.
     */
    private final Runnable pictureCheck = new Runnable() {
        @Override public void run() {
            // Nothing is done when the player is gone or a picture was already confirmed; a width
            // of 0 counts as no picture.
            if (current == null || picture) return;
            // Any exception while reading the width leaves w at 0 and counts as no picture.
            int w = 0;
            try { w = current.getVideoWidth(); } catch (Exception ignored) {}
            // A null MIME type with swap allowed lets a live entry try its other container before
            // the VLC notice appears.
            if (w > 0) pictureOk(); else noPicture(null, true);
        }
    };
    /** Applies the accumulated seek target once, after a short idle, so a
     *  held seek key does not issue one seek per key repeat. */
    private final Runnable doSeek = new Runnable() {
        @Override public void run() {
            if (seekTarget >= 0) {
                // A failed seek is ignored, and playback stays where it was.
                try { video.seekTo(seekTarget); } catch (Exception ignored) {}
                // The target is cleared whether the seek succeeds or fails, so the next press
                // counts from the real position.
                seekTarget = -1;
            }
        }
    };

    /**
     * Periodic persistence + health check. For VOD the position is remembered
     * and saved every ten seconds; for live streams a position that stopped
     * advancing for four consecutive checks (after it had moved) is a stall -
     * recover.
     */
    private final Runnable health = new Runnable() {
        @Override public void run() {
            try {
                // Checks run only while playing, so a paused video is neither saved here nor
                // counted as stalled, and a stream still preparing is left to the watchdog.
                if (current != null && video.isPlaying()) {
                    int here = video.getCurrentPosition();
                    if (vod) {
                        // Only positive positions are kept, so a player reporting 0 while
                        // restarting does not erase the last real position.
                        if (here > 0) lastPos = here;
                        // lastSave starts at 0, so the first VOD check after boot time passes
                        // saves straight away; after that, saves are at least 10 s apart.
                        if (SystemClock.elapsedRealtime() - lastSave > 10000) savePosition();
                    }
                    // Live stall detection compares the position with the previous check's value
                    // stored in lastPos.
                    if (!vod) {
                        if (here == lastPos) {
                            // A live stall needs the position to be stuck for 4 checks after it
                            // had moved, roughly 16 s at the 4000 ms period. Both counters are
                            // reset so a recovered stream has to move again before it can count as
                            // stalled.
                            if (moved && ++frozen >= 4) {
                                frozen = 0;
                                moved = false;
                                recover();
                            }
                        } else {
                            // only count as moving once a reference position exists
                            if (lastPos >= 0) moved = true;
                            frozen = 0;
                            lastPos = here;
                        }
                    }
                }
            } catch (Exception ignored) {}
            // This loop reposts itself unconditionally, and exceptions are swallowed so it keeps
            // running. Only stopTimers() ends it.
            handler.postDelayed(this, 4000);
        }
    };
    private final Runnable tickInfo = new Runnable() {
        @Override public void run() {
            // The tick stops itself once the panel is hidden; showInfo() restarts it.
            if (vod && info.getVisibility() == View.VISIBLE) {
                // infoText() shows a pending seekTarget, so the panel moves with held seek keys
                // before the seek is applied.
                info.setText(infoText());
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * elapsedRealtime of the last savePosition() attempt; it is set even when that attempt saves
     * nothing.
     */
    private long lastSave = 0;
    private final Runnable hideInfo = new Runnable() {
        // Hides the panel and the bar together; the root tap handler runs it directly to hide both
        // at once.
        @Override public void run() { info.setVisibility(View.GONE); if (bar != null) bar.setVisibility(View.GONE); }
    };

    private final Runnable hideNotice = new Runnable() {
        // Used by every timed notice; callers remove it before reposting so only the latest
        // timeout applies.
        @Override public void run() { notice.setVisibility(View.GONE); }
    };

    /**
     * The same numeric stream in the other container: ".m3u8" becomes ".ts"
     * and ".ts" becomes ".m3u8", keeping the query. Null for any other URL.
     */
    private static String altUrl(String url) {
        if (url == null) return null;
        // The query is split off first so the pattern checks only the path and the query is
        // carried over unchanged.
        int q = url.indexOf('?');
        String base = q < 0 ? url : url.substring(0, q);
        String query = q < 0 ? "" : url.substring(q);
        // The path must end in a slash, digits and the extension. Example: ".../123.m3u8?k=v"
        // gives ".../123.ts?k=v", while ".../live.m3u8" gives null.
        if (base.matches(".*/\\d+\\.m3u8")) {
            // 5 is the length of ".m3u8".
            return base.substring(0, base.length() - 5) + ".ts" + query;
        }
        if (base.matches(".*/\\d+\\.ts")) {
            // 3 is the length of ".ts"; the reverse example turns ".../123.ts" into
            // ".../123.m3u8".
            return base.substring(0, base.length() - 3) + ".m3u8" + query;
        }
        return null;
    }

    /** A picture is showing; if it came from the alternate format, prefer that format from now on. */
    private void pictureOk() {
        picture = true;
        // Removing the check stops a later width test from raising a false no-picture notice.
        handler.removeCallbacks(pictureCheck);
        // swapFormat is toggled rather than set, because if the preferred format was already
        // swapped, the alternate is the original container. Either way, the format that just
        // showed a picture becomes the one open() starts with.
        if (onAlt) { swapFormat = !swapFormat; onAlt = false; }
        // a stale VLC offer must not keep hijacking OK over a fine picture
        if (offerVlc && error.getVisibility() != View.VISIBLE) {
            offerVlc = false;
            notice.setVisibility(View.GONE);
        }
    }

    /**
     * No picture - the stream's video is something this device's player can't
     * show. For live channels try the alternate container format once, then
     * surface a clear notice offering VLC.
     */
    private void noPicture(String mime, boolean swapAllowed) {
        handler.removeCallbacks(pictureCheck);
        // The alternate is tried only once per entry. pictureAltTried and onAlt are reset in
        // open(), not in load(), so loading the alternate cannot trigger a second swap.
        if (swapAllowed && !vod && !onAlt && !pictureAltTried) {
            // altUrl() returns null for URLs without the numeric pattern, and then the notice is
            // shown straight away.
            String alt = altUrl(playing);
            if (alt != null) {
                pictureAltTried = true;
                onAlt = true;
                load(alt);
                return;
            }
        }
        // With no MIME type, the message names no codec.
        String m = mime == null ? "" : mime.toLowerCase(Locale.US);
        // The label comes from substrings of the MIME type. Example: "video/hevc" adds " (HEVC /
        // H.265)", while an unlisted type adds nothing.
        String codec = m.contains("hevc") ? " (HEVC / H.265)"
                : m.contains("mpeg2") ? " (MPEG-2)"
                : m.contains("av01") ? " (AV1)"
                : m.contains("vp9") ? " (VP9)" : "";
        // offerVlc is set before the text, so OK opens VLC from now until the next load or zap.
        offerVlc = true;
        notice.setText("No picture? This " + (vod ? "video" : "channel")
                + " uses a video format" + codec
                + " this device's player can't show.\n"
                + (tv ? "Press OK to watch it in the free VLC app."
                      : "Tap the screen, then VLC, to watch it."));
        notice.setVisibility(View.VISIBLE);
    }

    /** MIME type of the stream's first video track, or null. */
    private static String videoMime(MediaPlayer mp) {
        // Track formats need API 19; below that the video MIME is unknown and no early VLC offer
        // is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return null;
        try {
            // The first video track that carries a MIME type wins; a video track without one is
            // skipped and the search goes on.
            for (MediaPlayer.TrackInfo t : mp.getTrackInfo()) {
                if (t.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    MediaFormat f = t.getFormat();
                    if (f != null && f.containsKey(MediaFormat.KEY_MIME))
                        return f.getString(MediaFormat.KEY_MIME);
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** Whether this device has a decoder for the given format; assumed so when it can't be checked. */
    private static boolean canDecode(String mime) {
        try {
            // The per-type codec list needs API 21. Below that, or when the lookup throws, the
            // format is assumed decodable so no false "can't play" notice appears.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
            // REGULAR_CODECS limits the list to codecs suited to normal playback.
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo ci : list.getCodecInfos()) {
                // Encoders are skipped because only the ability to decode matters here.
                if (ci.isEncoder()) continue;
                for (String t : ci.getSupportedTypes())
                    if (t.equalsIgnoreCase(mime)) return true;
            }
            // The list was read and no decoder named this type.
            return false;
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * Inspect the stream's audio. If a track carries a codec this box can't
     * decode but a playable track exists, switch to it; if no audio track is
     * playable, tell the user rather than leaving them with a silent picture.
     */
    private void checkAudio(MediaPlayer mp) {
        // The notice is hidden first so a message from the previous stream does not stay over this
        // one; below API 19 this is all that happens.
        notice.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        try {
            MediaPlayer.TrackInfo[] tk = mp.getTrackInfo();
            String bad = null;
            int ok = -1;
            boolean supported = false;
            for (int i = 0; i < tk.length; i++) {
                // Audio tracks without a MIME type count as playable. bad keeps the last
                // undecodable type and ok the first playable track index.
                if (tk[i].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) continue;
                MediaFormat f = tk[i].getFormat();
                if (f != null && f.containsKey(MediaFormat.KEY_MIME)) {
                    String mime = f.getString(MediaFormat.KEY_MIME);
                    // canDecode() says yes when it cannot tell, so only formats positively missing
                    // a decoder count as bad.
                    if (!canDecode(mime)) { bad = mime; continue; }
                }
                supported = true;
                if (ok < 0) ok = i;
            }
            // With no audio tracks, or with all of them decodable, nothing changes.
            if (bad != null && ok >= 0) {
                // ok is the first playable audio track, so when bad and good tracks are mixed, the
                // first good one is selected.
                mp.selectTrack(ok);   // switch to a track we can decode
            } else if (bad != null && !supported) {
                // every audio track is undecodable: the picture would play silently
                String fmt = bad.contains("ac3") || bad.contains("eac3") ? "Dolby"
                        : bad.contains("dts") ? "DTS" : "a";
                notice.setText(tv
                        ? "This channel uses " + fmt + " sound that this device can't play.\n"
                          + "Try another channel."
                        : "No sound? This channel uses " + fmt + " sound your phone can't play.\n"
                          + "Tap the screen, then VLC, to watch with sound.");
                notice.setVisibility(View.VISIBLE);
                // The info panel is shown with the notice, and on non-TV layouts the bar with its
                // VLC button.
                showInfo();
            }
        } catch (Exception ignored) {}
    }

    /** Pick up the subtitle tracks the stream carries (timed text + subtitle
     *  tracks). Their text is shown in subView and cycled with nextSubtitle(). */
    private void findSubtitles(MediaPlayer mp) {
        // All subtitle state is rebuilt from this player's tracks, so no index from an earlier
        // stream survives.
        subTracks.clear();
        subNames.clear();
        subPos = -1;
        subView.setVisibility(View.GONE);
        try {
            MediaPlayer.TrackInfo[] tk = mp.getTrackInfo();
            for (int i = 0; i < tk.length; i++) {
                int t = tk[i].getTrackType();
                if (t == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                        || t == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                    subTracks.add(i);
                    // n is the count after adding, so the first unlabelled track is "Subtitles 1".
                    subNames.add(language(tk[i].getLanguage(), subTracks.size()));
                }
            }
            // The listener reads subPos on each cue, so turning subtitles off hides the text at
            // the next cue without re-registering.
            mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                @Override public void onTimedText(MediaPlayer m, TimedText text) {
                    String txt = text == null ? null : text.getText();
                    // Timed text is dropped while subtitles are off, or when the text is blank.
                    if (subPos < 0 || txt == null || txt.trim().length() == 0) {
                        subView.setVisibility(View.GONE);
                    } else {
                        subView.setText(txt.trim());
                        subView.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (Exception ignored) {}
        // The CC button appears only when at least one subtitle track was found.
        if (subBtn != null) subBtn.setVisibility(subTracks.isEmpty() ? View.GONE : View.VISIBLE);
        // pre-select the last chosen subtitle language, if this stream has it
        String want = prefs().getString("sub", "");
        if (!want.isEmpty()) {
            for (int i = 0; i < subNames.size(); i++)
                if (subNames.get(i).equals(want)) { useSubtitle(i); break; }
        }
    }

    /** A readable language label from a track's ISO code. */
    private static String language(String code, int n) {
        // "und" means the language is undetermined and is treated like a missing code.
        if (code == null || code.length() == 0 || code.equalsIgnoreCase("und"))
            return "Subtitles " + n;
        try {
            // A Locale built from the raw code is asked for its English language name.
            String name = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
            // An unknown code comes back as itself from getDisplayLanguage, so it falls through to
            // the upper-cased code; for example "de" gives "German".
            if (name != null && name.length() > 0 && !name.equalsIgnoreCase(code)) return name;
        } catch (Exception ignored) {}
        return code.toUpperCase(Locale.US);
    }

    private SharedPreferences prefs() {
        // The "player" file holds only the subtitle choice here; playback positions live in the
        // separate "positions" file.
        return getSharedPreferences("player", MODE_PRIVATE);
    }

    /** Select subtitle track by position, or -1 for none. */
    private void useSubtitle(int pos) {
        // Without a prepared player nothing changes, including subPos.
        if (current == null) return;
        try {
            // The previous track is deselected first so only one subtitle track is active at a
            // time. If selection fails, subtitles end up Off.
            if (subPos >= 0) current.deselectTrack(subTracks.get(subPos));
        } catch (Exception ignored) {}
        subPos = -1;
        subView.setVisibility(View.GONE);
        // A position outside the list, such as -1, leaves subtitles off after the deselect above.
        if (pos >= 0 && pos < subTracks.size()) {
            try {
                current.selectTrack(subTracks.get(pos));
                subPos = pos;
            } catch (Exception ignored) { subPos = -1; }
        }
    }

    /** Cycle Off -> each language -> Off, and remember the choice. */
    private void nextSubtitle() {
        // With no tracks, a short notice explains why nothing changed.
        if (subTracks.isEmpty()) {
            notice.setText("This video has no subtitles.");
            notice.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideNotice);
            handler.postDelayed(hideNotice, 2500);
            return;
        }
        // Example with 2 tracks: Off (-1) goes to 0, then 1, then back to Off.
        int next = subPos + 1 >= subTracks.size() ? -1 : subPos + 1;
        useSubtitle(next);
        // The label is stored rather than the index, so the choice can carry over to streams that
        // order their tracks differently.
        prefs().edit().putString("sub", subPos >= 0 ? subNames.get(subPos) : "").apply();
        // Example: with 2 tracks and the second selected, the notice reads "Subtitles: <label>
        // (2/2)"; with one track the counter is left out.
        notice.setText(subPos >= 0 ? "Subtitles: " + subNames.get(subPos)
                + (subTracks.size() > 1 ? "  (" + (subPos + 1) + "/" + subTracks.size() + ")" : "")
                : "Subtitles: Off");
        notice.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideNotice);
        handler.postDelayed(hideNotice, 2500);
        // The check mark shows on the bar button while a track is selected.
        if (subBtn != null) subBtn.setText(subPos >= 0 ? "CC \u2713" : "CC");
    }

    /**
     * Converts density-independent pixels to whole pixels, truncating. Example: at density 2.0,
     * dp(14) gives 28.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The title feature must be requested before setContentView().
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // names and urls are string-array extras and index an int extra that defaults to 0; open()
        // wraps an index outside the list.
        names = getIntent().getStringArrayExtra("names");
        urls = getIntent().getStringArrayExtra("urls");
        index = getIntent().getIntExtra("index", 0);
        tv = getIntent().getBooleanExtra("tv", true);
        vod = getIntent().getBooleanExtra("vod", false);
        // Without both lists, or with no URLs, the activity closes. names may be shorter than
        // urls; infoText() and openInVlc() fall back when index is past it.
        if (names == null || urls == null || urls.length == 0) {
            finish();
            return;
        }

        // The whole layout is built in code on one FrameLayout; children stack in the order they
        // are added.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        video = new VideoView(this);
        // The video is added first, so every overlay added afterwards draws on top of it.
        root.addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // The indeterminate spinner shows while loading or buffering, and hides on prepare, on
        // buffering end or at the first frame.
        spinner = new ProgressBar(this);
        spinner.setIndeterminate(true);
        int s = dp(64);
        root.addView(spinner, new FrameLayout.LayoutParams(s, s, Gravity.CENTER));

        // The info panel sits at the top left with a rounded dark box and a coloured stroke;
        // showInfo() fills it and hideInfo hides it.
        info = new TextView(this);
        info.setTextColor(Color.WHITE);
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        info.setTypeface(Typeface.DEFAULT_BOLD);
        info.setPadding(dp(24), dp(14), dp(24), dp(14));
        GradientDrawable back = new GradientDrawable();
        back.setColor(Color.argb(225, 11, 26, 61));
        back.setCornerRadius(dp(14));
        back.setStroke(dp(3), Color.rgb(224, 36, 60));
        info.setBackground(back);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        ip.setMargins(dp(40), dp(32), dp(40), 0);
        root.addView(info, ip);

        // Centered error box: shown when a channel cannot be played at all,
        // so the viewer knows why and what to do (OK -> VLC, BACK -> return).
        error = new TextView(this);
        error.setTextColor(Color.WHITE);
        error.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        error.setGravity(Gravity.CENTER);
        error.setPadding(dp(40), dp(24), dp(40), dp(24));
        GradientDrawable eb = new GradientDrawable();
        eb.setColor(Color.argb(235, 224, 36, 60));
        eb.setCornerRadius(dp(14));
        error.setBackground(eb);
        error.setVisibility(View.GONE);
        root.addView(error, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // On-screen button bar (phone/tablet): seek or channel keys, Play-Pause,
        // Mute, volume, subtitles, VLC and Close, shown whenever you tap the screen.
        if (!tv) {
            // The bar is built only for non-TV layouts and starts visible until the first hideInfo
            // runs.
            bar = new LinearLayout(this);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER);
            bar.setPadding(dp(12), dp(10), dp(12), dp(10));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.argb(215, 8, 20, 48));
            bg.setCornerRadius(dp(18));
            bar.setBackground(bg);

            // VOD starts the bar with a 10-second rewind and live with the previous channel, so
            // the same slot means seek or zap.
            if (vod) {
                bar.addView(barButton("\u23ea 10s", new View.OnClickListener() {
                    @Override public void onClick(View v) { seekBy(-10000); }
                }));
            } else {
                bar.addView(barButton("\u25c0 Prev", new View.OnClickListener() {
                    @Override public void onClick(View v) { zap(-1); }
                }));
            }
            // The pause button labels the action state: two bars while playing, a play triangle
            // while paused.
            pauseBtn = barButton("\u275a\u275a", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (video.isPlaying()) { video.pause(); pauseBtn.setText("\u25b6"); }
                    else { video.start(); pauseBtn.setText("\u275a\u275a"); }
                    showInfo();
                }
            });
            bar.addView(pauseBtn);
            if (vod) {
                bar.addView(barButton("10s \u23e9", new View.OnClickListener() {
                    @Override public void onClick(View v) { seekBy(10000); }
                }));
                // Episode buttons are added only when there is more than one entry to move
                // between.
                if (urls.length > 1) {
                    bar.addView(barButton("\u25c0 Ep", new View.OnClickListener() {
                        @Override public void onClick(View v) { episode(-1); }
                    }));
                    bar.addView(barButton("Ep \u25b6", new View.OnClickListener() {
                        @Override public void onClick(View v) { episode(1); }
                    }));
                }
            } else {
                bar.addView(barButton("Next \u25b6", new View.OnClickListener() {
                    @Override public void onClick(View v) { zap(1); }
                }));
            }
            // Mute flips only the player volume through applyMute(); the system volume is left
            // alone.
            muteBtn = barButton("Mute", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    muted = !muted;
                    applyMute();
                    showInfo();
                }
            });
            bar.addView(muteBtn);
            // The volume buttons step the system music volume, the same stream the hardware keys
            // control after setVolumeControlStream().
            bar.addView(barButton("Vol \u2212", new View.OnClickListener() {
                @Override public void onClick(View v) { volume(-1); }
            }));
            bar.addView(barButton("Vol +", new View.OnClickListener() {
                @Override public void onClick(View v) { volume(1); }
            }));
            subBtn = barButton("CC", new View.OnClickListener() {
                @Override public void onClick(View v) { nextSubtitle(); }
            });
            subBtn.setVisibility(View.GONE);   // shown only when the stream has subtitles
            bar.addView(subBtn);
            // The VLC button gives a way out for any stream, not only when the VLC offer is shown.
            bar.addView(barButton("VLC", new View.OnClickListener() {
                @Override public void onClick(View v) { openInVlc(); }
            }));
            bar.addView(barButton("\u2715", new View.OnClickListener() {
                @Override public void onClick(View v) { finish(); }
            }));

            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            bp.setMargins(dp(12), 0, dp(12), dp(24));
            root.addView(bar, bp);

            // Taps toggle the bar only on non-TV layouts, where bar exists.
            root.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (bar.getVisibility() == View.VISIBLE) {
                        handler.removeCallbacks(hideInfo);
                        hideInfo.run();
                    } else {
                        showInfo();
                    }
                }
            });
        }

        // Self-healing notice: shown when a channel drops and we reconnect automatically.
        // Kept at the TOP so it never covers the bottom button bar.
        notice = new TextView(this);
        notice.setTextColor(Color.WHITE);
        notice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(dp(20), dp(12), dp(20), dp(12));
        GradientDrawable nb = new GradientDrawable();
        nb.setColor(Color.argb(235, 224, 36, 60));
        nb.setCornerRadius(dp(12));
        notice.setBackground(nb);
        notice.setVisibility(View.GONE);
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        np.setMargins(dp(16), dp(110), dp(16), 0);
        root.addView(notice, np);

        // Subtitle line, pinned low-center (above the on-screen button bar on
        // tablet). Shown only while the viewer has a subtitle language enabled.
        subView = new TextView(this);
        subView.setTextColor(Color.WHITE);
        // TV layouts use larger subtitle text and a smaller bottom margin, since no button bar
        // sits below it.
        subView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tv ? 26 : 19);
        subView.setTypeface(Typeface.DEFAULT_BOLD);
        subView.setGravity(Gravity.CENTER);
        subView.setShadowLayer(6f, 0f, 2f, Color.BLACK);
        subView.setPadding(dp(14), dp(6), dp(14), dp(6));
        subView.setBackgroundColor(Color.argb(110, 0, 0, 0));
        subView.setVisibility(View.GONE);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sp.setMargins(dp(40), 0, dp(40), dp(tv ? 56 : 96));
        root.addView(subView, sp);

        setContentView(root);
        // Hardware volume keys then adjust the music stream, matching volume().
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Order matters here. formatLocked is set before anything can fail, so later errors retry
        // this URL instead of swapping format. current is set before applyMute(), which does
        // nothing without it. The resume seek comes before start(). noPicture() runs last because
        // checkAudio() first hides the notice and would otherwise hide the VLC offer.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // This runs once per load with a new MediaPlayer, so everything tied to the player,
            // such as mute, subtitles and checks, is set up again here.
            @Override public void onPrepared(MediaPlayer mp) {
                handler.removeCallbacks(watchdog);
                spinner.setVisibility(View.GONE);
                notice.setVisibility(View.GONE);
                retries = 0;
                // prepared once: later errors retry this URL instead of swapping format
                formatLocked = true;
                current = mp;
                picture = false;
                handler.removeCallbacks(pictureCheck);
                // VOD gets 10 s and live 8 s to report a video size before pictureCheck steps in.
                handler.postDelayed(pictureCheck, vod ? 10000 : 8000);
                applyMute();
                if (vod && resumeAt > 0) {
                    video.seekTo(resumeAt);   // back from VLC / mid-video
                    resumeAt = 0;
                }
                // Playback starts after the resume seek is issued, so a resumed video does not
                // first play from the beginning.
                video.start();
                checkAudio(mp);
                findSubtitles(mp);
                // a video codec with no decoder here gives sound without picture
                // and no error: offer VLC right away
                String vm = videoMime(mp);
                // swapAllowed is false here, so a known undecodable codec goes straight to the VLC
                // offer without a container swap.
                if (vm != null && !canDecode(vm)) noPicture(vm, false);
            }
        });
        video.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start shows the spinner; buffering end or the first rendered frame
                // hides it.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) spinner.setVisibility(View.VISIBLE);
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                        || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) spinner.setVisibility(View.GONE);
                // The first rendered frame confirms the picture and cancels pictureCheck.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) pictureOk();
                // Returning false reports the info event as not handled.
                return false;
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                // current is cleared first so the health, picture and seek paths treat the player
                // as gone.
                current = null;
                recover();
                // Returning true marks the error as handled, so the player shows no error dialog
                // of its own.
                return true;
            }
        });
        // VOD and live endings are handled differently, since a live stream has no natural end.
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {
                if (vod) {
                    // a VOD stream that ends more than a minute before its
                    // duration was cut off: reconnect instead of moving on
                    int dur = 0;
                    try { dur = mp.getDuration(); } catch (Exception ignored) {}
                    // A VOD is treated as cut off when it ended more than a minute early. Example:
                    // with dur 3,600,000 and lastPos 3,000,000, lastPos is below 3,540,000, so it
                    // reconnects. An unknown duration or position ends the video normally.
                    if (dur > 0 && lastPos > 0 && lastPos < dur - 60000) {
                        current = null;
                        recover();
                        return;
                    }
                    // A finished video's saved position is removed so it opens from the start next
                    // time.
                    clearPosition(playing);
                    // The next entry plays if there is one; after the last entry the activity
                    // closes.
                    if (index < urls.length - 1) open(index + 1);
                    else finish();
                } else {
                    // recover() may swap container, retry or show the error, exactly as for a
                    // failed load.
                    recover();   // a live stream should not end; reconnect
                }
            }
        });

        // reopen our own stream once the VLC player has stopped
        afterPlayerStops(handler, new Runnable() {
            @Override public void run() {
                if (!isFinishing()) open(index);
            }
        });

        // The health loop starts here and keeps reposting every 4 s until stopTimers() removes it.
        handler.postDelayed(health, 4000);
    }

    /** Try the alternate format, then retry with back-off, then show the error. */
    private void recover() {
        // The watchdog is cancelled first so it cannot start a second recovery for the same
        // failure.
        handler.removeCallbacks(watchdog);
        // A queued channel change will replace this stream anyway, so nothing is retried; the same
        // applies once the activity is finishing.
        if (zapPending || isFinishing()) return;
        // The other container is tried only for live streams, only before this URL has ever
        // prepared, and only if we are not already on the alternate; load() does not reset
        // retries, so the alternate shares the retry budget.
        if (!vod && !formatLocked && !onAlt) {
            String alt = altUrl(playing);
            if (alt != null) {
                onAlt = true;
                load(alt);
                return;
            }
        }
        // Retries back off linearly at retries * 1500 ms, so a live stream waits 1.5, 3, 4.5 and 6
        // s and a VOD waits 1.5 and 3 s before the error box. retries returns to 0 on a successful
        // prepare, a zap or an episode change.
        if (retries < (vod ? 2 : 4)) {
            retries++;
            // A VOD retry resumes from the last known position, which load() keeps for VOD.
            if (vod && lastPos > 0) resumeAt = lastPos;
            spinner.setVisibility(View.VISIBLE);
            notice.setText("Reconnecting\u2026");
            notice.setVisibility(View.VISIBLE);
            handler.removeCallbacks(retryNow);
            // Example: the first retry waits 1500 ms and the fourth 6000 ms; any earlier pending
            // retry is replaced, not stacked.
            handler.postDelayed(retryNow, retries * 1500);
        } else {
            // Once the retry budget is used up, the error box replaces the reconnect notice and no
            // more retries are scheduled.
            showError();
        }
    }

    private void showError() {
        spinner.setVisibility(View.GONE);
        notice.setVisibility(View.GONE);
        // After the error, OK opens VLC until a zap or load clears the flag.
        offerVlc = true;
        if (vod) {
            error.setText(tv
                    ? "This video can't be played right now.\nPress OK to try it in VLC, or BACK to return."
                    : "This video can't be played right now.\nTap the screen and choose VLC, or Close.");
        } else {
            error.setText(tv
                    ? "This channel is not available right now.\nPress OK to try it in VLC, \u25b2 \u25bc for another channel, or BACK."
                    : "This channel is not available right now.\nTap the screen and choose Prev or Next, or Close.");
        }
        error.setVisibility(View.VISIBLE);
    }

    /** Show the info panel (and the button bar) for a few seconds. */
    private void showInfo() {
        // The text is filled first so the panel never shows stale content when it becomes visible.
        info.setText(infoText());
        info.setVisibility(View.VISIBLE);
        handler.removeCallbacks(tickInfo);
        // Only VOD needs the per-second refresh, since live text holds no position.
        if (vod) handler.postDelayed(tickInfo, 1000);
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
            // While the spinner is showing, the button reads as pause, because playback will start
            // on prepare.
            if (pauseBtn != null) pauseBtn.setText(video.isPlaying() || spinner.getVisibility() == View.VISIBLE ? "\u275a\u275a" : "\u25b6");
        }
        handler.removeCallbacks(hideInfo);
        // Every call restarts the 5 s hide timer. tickInfo refreshes the VOD position each second
        // until the panel is hidden.
        handler.postDelayed(hideInfo, 5000);
    }

    private static String clock(int ms) {
        // Example: 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05". Negative input shows
        // 0:00.
        int s = Math.max(0, ms / 1000);
        // Example: s = 3725 gives h = 1, m = 2, sec = 5.
        int h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                     : String.format(Locale.US, "%d:%02d", m, sec);
    }

    private String infoText() {
        // "Video" is used when names is shorter than urls.
        String name = index < names.length ? names[index] : "Video";
        if (!vod) {
            String keys = tv
                    ? (urls.length > 1 ? "\n\u25b2 \u25bc change channel   \u2022   BACK to list" : "\nBACK to return")
                      + (subTracks.isEmpty() ? "" : "   \u2022   MENU subtitles")
                    : "";
            // Example: entry 3 of 12 reads "3 / 12   <name>", followed by key hints on TV; a
            // single entry shows only the name.
            return (urls.length > 1 ? (index + 1) + " / " + urls.length + "   " : "") + name + keys;
        }
        String position = "";
        try {
            // Duration and position reads are wrapped because they can throw before the player is
            // ready; the panel then shows only the name and keys.
            int dur = video.getDuration();
            // A pending seek target is shown so repeated seek presses show where playback will
            // land.
            int now = seekTarget >= 0 ? seekTarget : video.getCurrentPosition();
            position = "\n" + clock(now) + (dur > 0 ? " / " + clock(dur) : "");
        } catch (Exception ignored) {}
        String keys = "";
        if (tv) {
            keys = "\n\u25c0 \u25b6 10 seconds   \u2022   OK pause"
                 + (urls.length > 1 ? "   \u2022   CH +/\u2212 episode" : "")
                 + (subTracks.isEmpty() ? "" : "   \u2022   \u25b2 subtitles")
                 + "   \u2022   BACK";
        }
        String sub = subPos >= 0 ? "\nSubtitles: " + subNames.get(subPos) : "";
        // The subtitle line is appended below the key hints only while a track is selected.
        return name + position + (subPos >= 0 ? keys + sub : keys);
    }

    /**
     * Builds a flat, transparent, bold bar button with the given label and click action.
     */
    private Button barButton(String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Both minimums are cleared so short labels are not widened to the theme's minimum button
        // width.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setPadding(dp(10), dp(8), dp(10), dp(8));
        b.setOnClickListener(click);
        return b;
    }

    private void applyMute() {
        // Without a prepared player only the button label is updated; onPrepared calls this again
        // so the choice takes effect.
        if (current != null) {
            // This sets the player's own volume, not the system volume. It is reapplied on every
            // prepare because each load brings a new MediaPlayer.
            try { current.setVolume(muted ? 0f : 1f, muted ? 0f : 1f); } catch (Exception ignored) {}
        }
        if (muteBtn != null) muteBtn.setText(muted ? "Unmute" : "Mute");
    }

    /** Step the system volume, showing the system volume UI. */
    private void volume(int direction) {
        // FLAG_SHOW_UI shows the system volume slider for each step.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // direction is passed straight through, since ADJUST_RAISE is 1 and ADJUST_LOWER is -1.
        if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                direction, AudioManager.FLAG_SHOW_UI);
        // volume up undoes a mute
        if (muted && direction == 1) { muted = false; applyMute(); }
        showInfo();
    }

    /**
     * Hand the playing URL (and, for VOD, the current position) over to the
     * external VLC app - a way out when this stream defeats the native player.
     */
    private void openInVlc() {
        // playing may be the alternate-format URL, which is what the native player last used.
        String url = playing != null ? playing : urls[index];
        // Only numeric .m3u8 URLs, with or without a query, are rewritten; other URLs go to VLC
        // unchanged.
        if (url.matches(".*/\\d+\\.m3u8(\\?.*)?")) {
            String ts = altUrl(url);
            if (ts != null) url = ts;   // VLC gets the .ts form
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Restricting the intent to VLC's package makes startActivity throw
        // ActivityNotFoundException when VLC is missing, which leads to the store fallback below.
        i.setPackage("org.videolan.vlc");
        i.setDataAndType(Uri.parse(url), "video/*");
        // The entry name becomes the title, with a fixed fallback when names has no entry at this
        // index.
        i.putExtra("title", index < names.length ? names[index] : "Area 51 IPTV");
        if (vod) {
            // "from_start" as a boolean, "position" as a long in milliseconds
            try {
                i.putExtra("from_start", false);
                // The position is sent as a long, as the comment above describes; a failed read
                // only drops these extras.
                i.putExtra("position", (long) video.getCurrentPosition());
            } catch (Exception ignored) {}
        }
        try {
            // This player pauses before VLC starts.
            video.pause();   // never two players on one stream
            // onPause then saves the VOD position, and onStop stops this player while VLC is in
            // front.
            startActivity(i);
        } catch (ActivityNotFoundException notInstalled) {
            // VLC is not installed: open its store page, the Amazon store first on Amazon devices
            String[] stores = "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
                    ? new String[]{"amzn://apps/android?p=org.videolan.vlc",
                                   "market://details?id=org.videolan.vlc"}
                    : new String[]{"market://details?id=org.videolan.vlc",
                                   "https://play.google.com/store/apps/details?id=org.videolan.vlc"};
            // The first store link that resolves is opened; if none does, the viewer is told in
            // text.
            boolean done = false;
            // Store links are tried in order, and the loop stops at the first that starts.
            for (String s : stores) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
                    done = true;
                    break;
                } catch (ActivityNotFoundException ignored) {}
            }
            if (!done) {
                notice.setText("Please install the free VLC app from the app store, then try again.");
                notice.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Queue a seek relative to the pending target (or current position), clamped to the video. */
    private void seekBy(int delta) {
        // Seeking needs a prepared player; without one the panel is still shown.
        if (current == null) return;
        try {
            int dur = video.getDuration();
            // Presses add up from the pending target instead of the current position. Example: at
            // 50,000 ms, three quick presses of +10,000 give one seek to 80,000.
            int target = (seekTarget >= 0 ? seekTarget : video.getCurrentPosition()) + delta;
            // A forward seek is clamped to one second before the end; the later max(0) also covers
            // videos shorter than a second and seeks before the start.
            if (dur > 0) target = Math.min(dur - 1000, target);
            seekTarget = Math.max(0, target);
            handler.removeCallbacks(doSeek);
            // Each press restarts the 450 ms timer, so a held key produces one seek once presses
            // stop.
            handler.postDelayed(doSeek, 450);
        } catch (Exception ignored) {}
        showInfo();
    }

    /** Move up (-1) or down (+1) the list, wrapping around, and tune in. */
    private void zap(int direction) {
        // total is never 0, since onCreate closes the activity when urls is empty.
        int total = urls.length;
        // Pending reloads of the previous channel are cancelled so they cannot reload it after the
        // index has moved.
        handler.removeCallbacks(watchdog);
        handler.removeCallbacks(retryNow);
        // Java's % keeps the dividend's sign, so total is added before the second %. Example:
        // index 0, direction -1, total 5 gives (-1 % 5 + 5) % 5 = 4.
        index = ((index + direction) % total + total) % total;
        retries = 0;
        offerVlc = false;
        zapPending = true;
        // The old channel's error and notices are cleared at once, while the spinner and panel
        // show the new target during the delay.
        error.setVisibility(View.GONE);
        notice.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        showInfo();
        // Each press restarts the 450 ms delay, so a run of quick presses opens only the last
        // channel. zapPending keeps recover() from reloading the old stream meanwhile.
        handler.removeCallbacks(openNow);
        handler.postDelayed(openNow, 450); // quick presses only open the last channel
    }

    private void episode(int direction) {
        // For example, with 3 entries, index 2 and direction +1 give target 3, which is ignored.
        int target = index + direction;
        // Unlike channel zapping, episodes do not wrap; presses past either end are ignored.
        if (target < 0 || target >= urls.length) return;
        // The retry budget starts over for the new episode; open() handles resuming its saved
        // position.
        retries = 0;
        open(target);
    }

    /** Open the entry at the given position (wrapping), resuming a saved VOD position. */
    private void open(int position) {
        // total is at least 1, as guaranteed by the check in onCreate.
        int total = urls.length;
        // Same wrap as zap(); for example, position == total opens entry 0.
        index = (position % total + total) % total;
        // The format state is per entry, so every newly opened entry gets one fresh
        // alternate-format attempt.
        onAlt = false;
        formatLocked = false;
        pictureAltTried = false;
        lastPos = -1;
        // start is the URL actually loaded: the listed URL, or for live its other container when
        // swapFormat prefers it.
        String url = urls[index];
        String start = url;
        // VOD always starts from the listed URL; only live entries follow the preferred container.
        if (!vod && swapFormat) {
            String alt = altUrl(url);
            if (alt != null) start = alt;
        }
        // A positive resumeAt, set by recover() or kept from onStop, takes priority over the saved
        // position.
        if (vod && resumeAt <= 0) {
            // The saved position is looked up under the URL actually loaded, which is the same key
            // savePosition() writes under playing.
            long saved = positions().getLong(resumeKey(start), 0);
            // The upper bound guards the cast to int below.
            if (saved > 0 && saved < Integer.MAX_VALUE) {
                final int from = (int) saved;
                resumeAt = from;
                // The notice is posted 300 ms later because load() hides the notice synchronously;
                // shown directly, it would vanish at once.
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        notice.setText("Continuing from " + clock(from)
                                + (tv ? "   \u2022   \u25c0 to go back" : ""));
                        notice.setVisibility(View.VISIBLE);
                        handler.removeCallbacks(hideNotice);
                        handler.postDelayed(hideNotice, 5000);
                    }
                }, 300);
            }
        }
        // load() does the actual reset and URI change; open() only decides which URL and where to
        // resume.
        load(start);
    }

    /** Reset the playback state and start loading the given URL. */
    private void load(String url) {
        // Every pending action for the previous stream is cancelled so none can act on the new
        // one.
        handler.removeCallbacks(watchdog);
        handler.removeCallbacks(retryNow);
        handler.removeCallbacks(openNow);
        handler.removeCallbacks(doSeek);
        // zapPending is cleared because this load is the channel the zap asked for.
        zapPending = false;
        handler.removeCallbacks(pictureCheck);
        picture = false;
        offerVlc = false;
        seekTarget = -1;
        // For VOD, lastPos survives a reload so recover() can resume from it and the completion
        // check can spot an early end. For live streams it is cleared so the stall check first
        // takes a new reference position.
        if (!vod) lastPos = -1;
        moved = false;
        frozen = 0;
        playing = url;
        error.setVisibility(View.GONE);
        notice.setVisibility(View.GONE);
        // current stays null until onPrepared, which keeps seeks, saves and subtitle selection
        // from touching the new player early.
        current = null;
        subTracks.clear();
        subNames.clear();
        subPos = -1;
        if (subView != null) subView.setVisibility(View.GONE);
        if (subBtn != null) subBtn.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        // showInfo() also resets the pause button, which reads as pause while the spinner is
        // showing.
        showInfo();
        // The previous stream is stopped before the new URI is set, so two players never run at
        // once.
        video.stopPlayback();
        Map<String, String> headers = new HashMap<>();
        // Every request for this stream carries a fixed User-Agent header.
        headers.put("User-Agent", "VLC/3.0.20 LibVLC/3.0.20");
        video.setVideoURI(Uri.parse(url), headers);
        // Focus goes to the video so key events reach this activity's handling.
        video.requestFocus();
        // If onPrepared has not set current within 30 s (VOD) or 20 s (live), the watchdog starts
        // recovery.
        handler.postDelayed(watchdog, vod ? 30000 : 20000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (vod) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // When VLC is offered, OK opens it instead of toggling pause.
                    if (offerVlc) { openInVlc(); break; }   // unplayable -> VLC
                    // OK toggles between pause and play and shows the panel so the new state is
                    // visible.
                    if (video.isPlaying()) video.pause(); else video.start();
                    showInfo();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_SPACE:
                    // Play/pause and space toggle without the VLC check, so they never leave the
                    // app.
                    if (video.isPlaying()) video.pause(); else video.start();
                    showInfo();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    video.start();
                    showInfo();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    video.pause();
                    showInfo();
                    break;
                // Left and right seek 10 s; rewind and fast-forward below use 30 s, all through
                // the same seek debounce.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    seekBy(-10000);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    seekBy(10000);
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    seekBy(-30000);
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    seekBy(30000);
                    break;
                // Channel up and previous-track move to the previous episode, and down and next to
                // the following one; episode() ignores moves past either end.
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    episode(-1);
                    break;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    episode(1);
                    break;
                // In VOD, up cycles subtitles, while in live mode up and down change channel.
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_CAPTIONS:
                    nextSubtitle();   // MENU / UP cycle the subtitle language
                    showInfo();
                    break;
                // Down and INFO only show the panel in VOD.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_INFO:
                    showInfo();
                    break;
                default:
                    // Unhandled keys, such as BACK, fall through to the default handling; every
                    // handled key is consumed.
                    return super.onKeyDown(keyCode, event);
            }
            return true;
        }
        // Live mode: the up and down keys change channel, wrapping at both ends, and only MENU or
        // CAPTIONS cycle subtitles.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // OK opens VLC only while the offer is active; otherwise it shows the panel.
                if (offerVlc) openInVlc();
                else showInfo();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                zap(1);
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_DPAD_UP:
                zap(-1);
                break;
            // Left and right have no seek in live mode, so they only show the panel.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_INFO:
                showInfo();
                break;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_CAPTIONS:
                nextSubtitle();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * The "positions" file holds one entry per URL, written by savePosition() and removed by
     * clearPosition().
     */
    private SharedPreferences positions() {
        return getSharedPreferences("positions", MODE_PRIVATE);
    }

    /** The key a video's position is kept under in "positions": one per URL. */
    static String resumeKey(String url) {
        // The whole URL, query included, forms the key, so the same video under a different query
        // has its own saved position.
        return "pos:" + url;
    }

    /** Runs then on the handler, so the entry opens once the caller (onCreate) has returned. */
    static void afterPlayerStops(Handler handler, Runnable then) {
        // handler.post() queues the runnable, which runs on the main thread after the current
        // message finishes.
        handler.post(then);
    }

    /** Remember where this video stopped so reopening it continues there. */
    private void savePosition() {
        // Only VOD with a prepared player and a known URL is saved.
        if (!vod || current == null || playing == null) return;
        // The timestamp is taken before any early return, so a failed or skipped save still waits
        // 10 s before the next try.
        lastSave = SystemClock.elapsedRealtime();
        try {
            int now = video.getCurrentPosition();
            int dur = video.getDuration();
            // Positions under 10 s are not saved. lastSave is still updated above, which spaces
            // out the health loop's save attempts.
            if (now < 10000) return;
            // Example: with dur 3,600,000, any position past 3,540,000 clears the saved entry so
            // the next open starts from the beginning.
            if (dur > 0 && now > dur - 60000) {   // finished (or nearly): start over next time
                clearPosition(playing);
                return;
            }
            // The position is stored under the URL being played, which open() reads back through
            // resumeKey(start).
            positions().edit().putLong(resumeKey(playing), now).apply();
        } catch (Exception ignored) {}
    }

    private void clearPosition(String url) {
        // A null URL, such as before the first load, leaves the file untouched.
        if (url != null) positions().edit().remove(resumeKey(url)).apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here also covers leaving for VLC, since starting another activity pauses this
        // one.
        savePosition();
    }

    @Override
    protected void onStop() {
        super.onStop();
        savePosition();
        // stopTimers() also cancels health, which otherwise reposts itself every 4 s forever.
        stopTimers();   // no zombie watchdog from a backgrounded player
        if (video != null) {
            // drop the stream while in the background; the position survives for onRestart
            if (vod) {
                // The position is read before stopPlayback(), while the player can still report
                // it.
                try { resumeAt = video.getCurrentPosition(); } catch (Exception ignored) { resumeAt = 0; }
            }
            // The stream is stopped in the background so it does not keep downloading or playing.
            video.stopPlayback();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (video != null) {
            // open() reads resumeAt only when it is <= 0, and it may overwrite it; the value
            // captured in onStop() is restored afterwards.
            int keep = resumeAt;   // open() may replace it with the saved position
            // open() reloads the current entry from scratch, since onStop stopped its player.
            open(index);
            // Restoring keep after open() affects only the coming prepare, because load() has
            // already run and onPrepared reads resumeAt later.
            resumeAt = keep;
            // stopTimers() in onStop() removed the health loop, so it is restarted here.
            handler.postDelayed(health, 4000);
        }
    }

    /**
     * Cancels every playback and loading timer; the display timers for the panel and notice are
     * left for onDestroy.
     */
    private void stopTimers() {
        handler.removeCallbacks(openNow);
        handler.removeCallbacks(retryNow);
        handler.removeCallbacks(watchdog);
        handler.removeCallbacks(doSeek);
        handler.removeCallbacks(health);
        handler.removeCallbacks(pictureCheck);
        // openNow was just removed, so no pending zap remains to clear this flag.
        zapPending = false;
    }

    @Override
    protected void onDestroy() {
        // The display runnables are not in stopTimers() and must be removed separately here.
        handler.removeCallbacks(hideInfo);
        handler.removeCallbacks(tickInfo);
        handler.removeCallbacks(hideNotice);
        // stopTimers() also ends the health loop and any pending retry, so nothing runs after the
        // activity is gone.
        stopTimers();
        super.onDestroy();
    }
}
