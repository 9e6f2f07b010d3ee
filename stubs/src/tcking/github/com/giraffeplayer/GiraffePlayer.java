// Stand-in for the GiraffePlayer video player (not served here): the members PlayerActivity calls, under
// the names it calls. Playback is handed to android.media.MediaPlayer; the screen is plain: the title,
// the link being played, and word buttons for the player's own controls (channels, report).
package tcking.github.com.giraffeplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Builds a plain row of title, link, channels and report buttons into the activity's view named
 * player, and plays each link through android.media.MediaPlayer, where the real GiraffePlayer
 * plays through ijkplayer. A seek asked for before the stream is prepared is kept in pendingSeek
 * and applied when preparation finishes.
 */
public class GiraffePlayer {

    /** Info listener: what, extra as IMediaPlayer reports them. */
    public interface c {
        void a(IMediaPlayer mp, int what, int extra);
    }

    /** The channels control was pressed. */
    public interface d {
        void a();
    }

    /** Listener registered with the report control; it is told nothing. */
    public interface e {
    }

    /** The report control was pressed. */
    public interface f {
        void a();
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final TextView title;
    private final TextView link;
    private final Button report;
    private c infoListener;
    private d channelsListener;
    private f reportListener;
    private boolean prepared;
    private int pendingSeek = -1;

    public GiraffePlayer(Activity activity) {
        int id = activity.getResources().getIdentifier("player", "id", activity.getPackageName());
        ViewGroup box = (ViewGroup) activity.findViewById(id);
        LinearLayout bar = new LinearLayout(activity);
        title = new TextView(activity);
        title.setTag("title");
        link = new TextView(activity);
        link.setTag("link");
        Button channels = new Button(activity);
        channels.setText("Channels");
        channels.setTag("channels");
        channels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (channelsListener != null) channelsListener.a();
            }
        });
        report = new Button(activity);
        report.setText("Report");
        report.setTag("report");
        report.setVisibility(View.GONE);
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportListener != null) reportListener.a();
            }
        });
        bar.addView(channels);
        bar.addView(report);
        box.addView(title);
        box.addView(link);
        box.addView(bar);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pendingSeek >= 0) mp.seekTo(pendingSeek);
                pendingSeek = -1;
                mp.start();
                if (infoListener != null) {
                    // The listener hears one rendering-start event, with extra 0, after each
                    // prepare; the real player passes on the info events that ijkplayer reports.
                    infoListener.a(new IMediaPlayer() {
                        public int getVideoWidth() {
                            return mediaPlayer.getVideoWidth();
                        }

                        public int getVideoHeight() {
                            return mediaPlayer.getVideoHeight();
                        }
                    }, IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            }
        });
    }

    /** Plays the link. */
    public GiraffePlayer a(String url) {
        prepared = false;
        link.setText(url);
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /** Seeks to the position in ms, now or once the stream is prepared. */
    public void a(int position, boolean showControls) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        } else {
            pendingSeek = position;
        }
    }

    /** Sets the title. */
    public GiraffePlayer a(CharSequence text) {
        title.setText(text);
        return this;
    }

    /** Shows or hides the report control. */
    public GiraffePlayer a(boolean show) {
        report.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public GiraffePlayer a(c listener) {
        infoListener = listener;
        return this;
    }

    public GiraffePlayer a(d listener) {
        channelsListener = listener;
        return this;
    }

    public GiraffePlayer a(e listener) {
        return this;
    }

    public GiraffePlayer a(f listener) {
        reportListener = listener;
        return this;
    }

    /** Configuration changes: the stand-in's plain layout needs nothing. */
    public void a(Configuration newConfig) {
    }

    /** The logo's link: the stand-in draws no logo. */
    public GiraffePlayer c(String logoUrl) {
        return this;
    }

    /** Whether the logo shows: the stand-in draws no logo. */
    public GiraffePlayer c(boolean show) {
        return this;
    }

    /** Activity paused. */
    public void a() {
        d();
    }

    /** Activity resumed. */
    public void b() {
        if (prepared) mediaPlayer.start();
    }

    /** Activity destroyed. */
    public void c() {
        prepared = false;
        mediaPlayer.release();
    }

    /** Pauses playback. */
    public void d() {
        if (prepared) mediaPlayer.pause();
    }

    /** Current position in ms. */
    public int f() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** Duration in ms. */
    public int g() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }
}
