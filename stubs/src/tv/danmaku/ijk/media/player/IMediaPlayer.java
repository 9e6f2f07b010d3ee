// Stand-in for the ijkplayer library's IMediaPlayer (not served here): the members PlayerActivity uses.
package tv.danmaku.ijk.media.player;

/**
 * Exposes only the video size, unlike ijkplayer's much larger interface.
 */
public interface IMediaPlayer {

    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_NETWORK_BANDWIDTH = 703;

    int getVideoWidth();

    int getVideoHeight();
}
