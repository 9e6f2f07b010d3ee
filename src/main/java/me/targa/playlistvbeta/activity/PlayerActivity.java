/*
 * Plays one channel stream either on the local GiraffePlayer or on a Cast receiver, and switches
 * between the two as Cast sessions start, resume, fail or end. onCreate picks the stream from a
 * VIEW intent URI, from intent extras, or from the custom data of the media the receiver is
 * already playing. When a category is known, it fills a side drawer with channels from the
 * database, page by page. playCurrent, onStreamLoaded and onStreamError build a MediaInfo and then
 * play locally or load remotely, depending on playbackMode. currentUrl, channelName, logoUrl,
 * category, subcategory and playlistId are shared state read by buildCustomData, saveRecent and
 * reportChannelOffline. currentPosition and duration are stored into Recent rows so a later visit
 * can offer to resume.
 */
package me.targa.playlistvbeta.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.AppVisibilityListener;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.google.android.gms.common.images.WebImage;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.orm.query.Condition;
import com.orm.query.Select;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import me.targa.playlistvbeta.R;
import me.targa.playlistvbeta.adapter.ChannelAdapter;
import me.targa.playlistvbeta.model.Channel;
import me.targa.playlistvbeta.model.Playlist;
import me.targa.playlistvbeta.model.Recent;
import me.targa.playlistvbeta.resolver.UrlResolveTask;
import me.targa.playlistvbeta.utils.ApiClient;
import me.targa.playlistvbeta.utils.EndlessScrollListener;
import me.targa.playlistvbeta.utils.PlaybackCallback;
import me.targa.playlistvbeta.utils.UrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tcking.github.com.giraffeplayer.GiraffePlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Implements PlaybackCallback so a UrlResolveTask started from playCurrent can report back through
 * onStreamLoaded or onStreamError.
 */
public class PlayerActivity extends AppCompatActivity implements PlaybackCallback {

  private GiraffePlayer player;
  private String currentUrl;
  private String channelName;
  private String logoUrl;
  private String category;
  private String subcategory;
  private DrawerLayout drawerLayout;
  private Playlist playlist;
  private int playlistId;

  private List<Channel> channels;
  private ChannelAdapter channelAdapter;
  /**
   * Becomes true once a page returns fewer than 60 rows, and from then on the scroll listener asks
   * for no more pages.
   */
  private boolean endReached = false;
  /**
   * Set to true only when the info callback reports that video rendering has started. saveRecent
   * is called on back press and on a drawer switch only while this is true, so a stream that never
   * rendered is not recorded.
   */
  private Boolean mediaPrepared = false;
  /**
   * Stream position in milliseconds. PositionTask writes it in REMOTE mode and saveRecent
   * refreshes it in LOCAL mode. loadRemote and detachSession also rewrite it when playback moves
   * between devices.
   */
  private int currentPosition = 0;
  /**
   * Stream duration in milliseconds, written by PositionTask in REMOTE mode and by saveRecent in
   * LOCAL mode.
   */
  private int duration = 0;

  /**
   * Handed to the UI controller as its post listener, so receiver status changes refresh
   * subtitleView.
   */
  private final RemoteMediaClient.Listener remoteClientListener = new RemoteClientListener();
  /**
   * Cached by getStreamDuration after its first successful lookup and cleared by detachSession.
   */
  private RemoteMediaClient remoteMediaClient;
  private CastContext castContext;
  private CastStateObserver castStateListener;
  private CastSessionListener sessionListener;
  private AppVisibilityObserver appVisibilityListener;
  private CastSession castSession;
  private MediaInfo mediaInfo;
  private UIMediaController mediaController;
  private TextView subtitleView;
  private Timer positionTimer;
  private PositionTask positionTask;
  /**
   * 1,000 ms between position polls of the receiver.
   */
  private static final long UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(1);

  private List<Recent> recents;
  private LinearLayout localContainer;
  private RelativeLayout castContainer;
  /**
   * Decides whether playCurrent, onStreamLoaded and onStreamError hand the URL to the local player
   * or to loadRemote.
   */
  private PlaybackMode playbackMode;
  private MediaRouteButton mediaRouteButton;
  private MediaRouteButton secondaryRouteButton;
  /**
   * Holds a CastState constant; only NO_DEVICES_AVAILABLE hides the two route buttons.
   */
  private int castState;

  /**
   * Yields a client only for a session that exists and is connected, so every caller must handle
   * null.
   */
  private RemoteMediaClient getRemoteClient() {
    return (this.castSession != null) && this.castSession.isConnected() ? this.castSession.getRemoteMediaClient() : null;
  }

  /**
   * Set when the activity starts with neither a VIEW action nor extras. checkResume is then
   * skipped, because the receiver is already playing the stream.
   */
  private boolean resumedFromCast = false;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The window flags and the no-title feature are requested before setContentView, which is the
    // point after which window features can no longer be requested.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.activity_player);

    localContainer = (LinearLayout) findViewById(R.id.player);
    castContainer = (RelativeLayout) findViewById(R.id.chromecast);

    this.castStateListener = new CastStateObserver();
    this.sessionListener = new CastSessionListener();
    this.castContext = CastContext.getSharedInstance(this.getApplicationContext());

    // Registers Cast lifecycle callbacks for platform versions older than Ice Cream Sandwich. The
    // visibility observer added next tracks whether the app is in the foreground.
    this.castContext.registerLifecycleCallbacksBeforeIceCreamSandwich(this, savedInstanceState);
    this.appVisibilityListener = new AppVisibilityObserver();
    this.castContext.addAppVisibilityListener(this.appVisibilityListener);

    mediaRouteButton = (MediaRouteButton) findViewById(R.id.mediaRouteButton);
    secondaryRouteButton = (MediaRouteButton) findViewById(R.id.mediaRouteButton2);
    CastButtonFactory.setUpMediaRouteButton(this, mediaRouteButton);
    CastButtonFactory.setUpMediaRouteButton(this, secondaryRouteButton);

    // The route buttons stay hidden until onResume or the state listener reports a real state.
    castState = CastState.NO_DEVICES_AVAILABLE;

    // Picks up a Cast session that is already running, so the activity can open straight into
    // REMOTE mode.
    if (this.castSession == null) {
      this.castSession =
          this.castContext.getSessionManager().getCurrentCastSession();
    }

    // The controller must exist before bindAllControls, because every bind method wires its views
    // through this.mediaController.
    this.mediaController = new UIMediaController(this);
    this.mediaController.setPostRemoteMediaClientListener(this.remoteClientListener);
    bindAllControls();

    if (this.castSession != null && this.castSession.isConnected()) {
      setPlaybackMode(PlaybackMode.REMOTE);
    } else {
      setPlaybackMode(PlaybackMode.LOCAL);
    }

    Intent i = getIntent();
    // The VIEW branch runs only when there is no saved state, so recreating the activity does not
    // parse the URI again.
    if (Intent.ACTION_VIEW.equals(i.getAction()) && savedInstanceState == null) {
      String uri = i.getData().toString().trim();

      if (uri.toLowerCase().startsWith("live")) {
        resolveLiveLinks(uri.replaceFirst("live", "http"));
      } else if (uri.toLowerCase().startsWith("pltv")) {
        byte[] data = Base64.decode(uri.replaceFirst("pltv://", ""), Base64.DEFAULT);
        try {
          currentUrl = new String(data, "UTF-8");
          channelName = URLUtil.guessFileName(currentUrl, null, null);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      } else {
        currentUrl = uri;
        channelName = URLUtil.guessFileName(currentUrl, null, null);
      }
    } else if (i.getExtras() != null) {
      if (i.hasExtra("url")) {
        currentUrl = i.getStringExtra("url");
        recents = Select.from(Recent.class)
            .where(Condition.prop("url").eq(currentUrl))
            .orderBy("datetime DESC")
            .list();
      }
      if (i.hasExtra("logo")) logoUrl = i.getStringExtra("logo");
      channelName = Html.fromHtml(i.getStringExtra("title")).toString();
      playlistId = i.getIntExtra("listID", 1);
      playlist = Playlist.findById(Playlist.class, (long) playlistId);
      if (i.hasExtra("category")) category = i.getStringExtra("category");
      if (i.hasExtra("subcategory")) subcategory = i.getStringExtra("subcategory");
    } else {
      // Coming back from chromecast
      resumedFromCast = true;
      playbackMode = PlaybackMode.REMOTE;
      RemoteMediaClient remoteMediaClient = getRemoteClient();
      // A client exists only while the session is connected. Without one, or without loaded media,
      // the activity opens with no stream set.
      if (remoteMediaClient != null && remoteMediaClient.getMediaInfo() != null) {
        // The position timer starts at once, so currentPosition follows the receiver for
        // saveRecent.
        startPositionTimer();
        MediaInfo info = remoteMediaClient.getMediaInfo();
        // The custom data is the JSON that buildCustomData attached when the media was loaded, so
        // the same keys are read back here.
        JSONObject media = info.getCustomData();
        Log.d("###########", media.toString());
        currentUrl = info.getContentId();
        if (currentUrl != null) {
          // Removes the proxy prefix that buildMediaInfo adds to .m3u8 URLs, so the Recent lookup
          // compares against the URL as it was stored.
          currentUrl = currentUrl.replace("https://crossorigin.me/", "");
          recents = Select.from(Recent.class)
              .where(Condition.prop("url").eq(currentUrl))
              .orderBy("datetime DESC")
              .list();
        }
        try {
          if (media.has("logo")) logoUrl = media.getString("logo");
          if (media.has("title")) channelName = Html.fromHtml(media.getString("title")).toString();
          if (media.has("listID")) {
            playlistId = media.getInt("listID");
            playlist = Playlist.findById(Playlist.class, (long) playlistId);
          }
          if (media.has("category")) category = media.getString("category");
          if (media.has("subcategory")) subcategory = media.getString("subcategory");
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    // A transparent scrim keeps the video visible behind the open drawer.
    drawerLayout.setScrimColor(Color.TRANSPARENT);

    // The adapter shares this list, and loadChannelPage appends each page to it before calling
    // notifyDataSetChanged.
    channels = new ArrayList<>();
    channelAdapter = new ChannelAdapter(this, channels, false);

    ListView drawerList = (ListView) findViewById(R.id.left_drawer);
    drawerList.setAdapter(channelAdapter);
    drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Channel channel = channelAdapter.getChannel(i);
        // Clicks are ignored for channels with an empty URL, for magnet links and for the channel
        // already playing. Before switching, the current stream's position is saved if it has
        // rendered.
        if (!UrlUtils.isEmpty(channel.getUrl())
            && !channel.getUrl().startsWith("magnet:")
            && !currentUrl.equals(channel.getUrl())) {
          if (mediaPrepared) saveRecent();
          currentUrl = channel.getUrl();
          recents = Select.from(Recent.class)
              .where(Condition.prop("url").eq(currentUrl))
              .orderBy("datetime DESC")
              .list();
          logoUrl = channel.getLogo();
          channelName = Html.fromHtml(channel.getName()).toString();

          playCurrent();
        }
      }
    });

    // The drawer is paged only when a category is known. Page 0 loads right away and later pages
    // load as the list scrolls, until endReached makes onLoadMore return false.
    if (category != null) {
      drawerList.setOnScrollListener(new EndlessScrollListener() {
        @Override public boolean onLoadMore(int page, int totalItemsCount) {
          return !endReached && loadChannelPage(page);
        }
      });
      loadChannelPage(0);
    }

    // The player is created after the stream fields are set, because checkResume and playCurrent
    // both use it.
    setupPlayer();
    if (!resumedFromCast) checkResume();
  }

  /**
   * Offers a resume only when the newest Recent for this URL has a duration above 0. A zero
   * duration, or no Recent at all, plays from the start. The channel name and logo are passed to
   * the player the same way playCurrent does, so they show behind the dialog.
   */
  private void checkResume() {
    if (recents != null && recents.size() > 0) {
      if (recents.get(0).getDuration() > 0) {
        player.a((CharSequence) channelName);
        mediaPrepared = false;
        if (logoUrl != null && !logoUrl.isEmpty()) {
          player.c(UrlUtils.buildLogoUrl(logoUrl, "500", "&t=fit"));
          player.c(true);
        } else {
          player.c(false);
        }

        showResumeDialog(recents.get(0));
      } else if (currentUrl != null) {
        playCurrent();
      }
    } else if (currentUrl != null) {
      playCurrent();
    }
  }

  /**
   * The offline-report callback is registered only when the playlist has a contact email that
   * passes isValidEmail. That also guarantees a non-null playlist inside reportChannelOffline.
   */
  private void setupPlayer() {
    player = new GiraffePlayer(this);
    if (playlist != null
        && playlist.getInfo_email() != null
        && !playlist.getInfo_email().isEmpty()
        && isValidEmail(playlist.getInfo_email())) {
      player.a(true);
      player.a(new GiraffePlayer.f() {
        @Override public void a() {
          reportChannelOffline();
        }
      });
      player.a(new GiraffePlayer.e() {});
    }

    // The callback registered here opens the channel drawer from the left edge.
    player.a(new GiraffePlayer.d() {
      @Override public void a() {
        drawerLayout.openDrawer(Gravity.START);
      }
    });

    // Bandwidth info is only logged. The rendering-start event is the only place mediaPrepared
    // becomes true; playCurrent and checkResume reset it to false.
    player.a(new GiraffePlayer.c() {
      @Override public void a(IMediaPlayer mp, int what, int extra) {
        switch (what) {
          case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
            Log.d("###########>>", String.valueOf(extra));
            break;
          case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            Log.d("###########", String.valueOf(mp.getVideoWidth()));
            Log.d("###########", String.valueOf(mp.getVideoHeight()));
            mediaPrepared = true;
            break;
        }
      }
    });
  }

  /**
   * Expects JSON of the form {"Result":"Success","Links":[...],"ChannelName":...}. Only the first
   * string link plays, and the logo is cleared. Array entries that are not strings are skipped. A
   * request failure, a parse error or an empty list leaves nothing playing.
   */
  private void resolveLiveLinks(String url) {
    ApiClient.get(url, new AsyncHttpResponseHandler() {
      @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String result = new String(responseBody);
        Log.d("###########", result);
        JSONObject json = null;
        try {
          json = new JSONObject(result);
          if (json.getString("Result").equals("Success")) {
            JSONArray links = json.getJSONArray("Links");
            int len = links.length();
            List<String> liveLinks = new ArrayList<>();
            for (int i = 0; i < len; i++) {
              try {
                liveLinks.add(links.getString(i));
              } catch (JSONException e) {
              }
            }

            if (liveLinks.size() > 0) {
              currentUrl = liveLinks.get(0);
              logoUrl = null;
              channelName = json.getString("ChannelName");
              playCurrent();
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
      }
    });
  }

  /**
   * Four filter cases are built. The all_channels string means no filter at that level: a category
   * of all_channels filters by playlist only, and a subcategory of all_channels filters by
   * playlist and category. Rows whose url matches "-" are always excluded. It returns true
   * whenever a category is set, even for an empty page.
   */
  private boolean loadChannelPage(int page) {
    if (category != null) {
      Select query = Select.from(Channel.class);

      if (subcategory == null || subcategory.isEmpty()) {
        if (category.equals(getString(R.string.all_channels))) {
          query.where(Condition.prop("list_iD").eq(playlistId),
              Condition.prop("url").notLike("-"));
        } else {
          query.where(Condition.prop("list_iD").eq(playlistId),
              Condition.prop("category").eq(category),
              Condition.prop("url").notLike("-"));
        }
      } else {
        if (subcategory.equals(getString(R.string.all_channels))) {
          query.where(Condition.prop("list_iD").eq(playlistId),
              Condition.prop("category").eq(category),
              Condition.prop("url").notLike("-"));
        } else {
          query.where(Condition.prop("list_iD").eq(playlistId),
              Condition.prop("category").eq(category),
              Condition.prop("subcategory").eq(subcategory),
              Condition.prop("url").notLike("-"));
        }
      }

      // The limit is "offset,count". For example, page 2 gives "120,60", which is rows 121 to 180
      // in category_iD order.
      List<Channel> results = query
          .limit(String.valueOf(page * 60) + "," + 60).orderBy("category_iD ASC")
          .list();

      if (results.size() < 60) {
        endReached = true;
      }

      channels.addAll(results);
      channelAdapter.notifyDataSetChanged();

      return true;
    }

    return false;
  }

  /**
   * Cast listeners are removed while paused; onResume adds them back.
   */
  @Override protected void onPause() {
    super.onPause();
    this.castContext.removeCastStateListener(this.castStateListener);
    this.castContext.getSessionManager().removeSessionManagerListener(this.sessionListener, CastSession.class);
    if (player != null) player.a();
  }

  @Override protected void onResume() {
    super.onResume();
    this.castContext.addCastStateListener(this.castStateListener);
    this.castContext.getSessionManager().addSessionManagerListener(this.sessionListener, CastSession.class);
    if (this.castSession == null) {
      this.castSession = this.castContext.getSessionManager().getCurrentCastSession();
    }

    // The cast state is recomputed and shown because changes made while paused were not observed.
    this.castState = (this.castSession == null) ? this.castContext.getCastState() :
        this.castSession.isConnecting() ? CastState.CONNECTING : this.castSession.isConnected() ?
            CastState.CONNECTED : CastState.NOT_CONNECTED;
    updateButtonVisibility();
    // The player is resumed only in LOCAL mode. In REMOTE mode the receiver plays and the local
    // view stays hidden.
    if (player != null && playbackMode != null && playbackMode == PlaybackMode.LOCAL) {
      player.b();
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    this.castContext.removeAppVisibilityListener(this.appVisibilityListener);
    // The timer thread keeps posting to the UI thread until it is cancelled, so it is stopped here
    // with the activity.
    cancelPositionTimer();
    if (player != null) player.c();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Configuration changes are forwarded to the player, so it can adjust its layout without the
    // activity being recreated.
    if (player != null) player.a(newConfig);
  }

  @Override public void onBackPressed() {
    // Records the last position before leaving, but only for a stream that has rendered.
    if (mediaPrepared) saveRecent();
    super.onBackPressed();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Re-applied on every focus gain, because dialogs and the system bars can clear immersive
    // flags.
    if (hasFocus) enterImmersiveMode();
  }

  /**
   * Each flag is added only on the API level that introduced it. Before Honeycomb, nothing is
   * changed.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB) private void enterImmersiveMode() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      int flags = getWindow().getDecorView().getSystemUiVisibility();
      // The flags are set on top of the current decor visibility, so every focus gain stays immersive.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

      getWindow().getDecorView().setSystemUiVisibility(flags);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) setImmersive(true);
    }
  }

  /**
   * Does nothing while currentUrl is null. URLs that need resolving go to a UrlResolveTask on the
   * thread pool, and playback continues in onStreamLoaded or onStreamError.
   */
  public void playCurrent() {
    if (currentUrl != null) {
      player.a((CharSequence) channelName);
      mediaPrepared = false;
      if (logoUrl != null && !logoUrl.isEmpty()) {
        player.c(UrlUtils.buildLogoUrl(logoUrl, "500", "&t=fit"));
        player.c(true);
      } else {
        player.c(false);
      }
      if (UrlUtils.needsResolving(currentUrl)) {
        new UrlResolveTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
            currentUrl);
      } else {
        try {
          // mediaInfo is built even in LOCAL mode, so attachSession can cast the current stream
          // when a session starts later. On a JSON error, the previous mediaInfo stays.
          mediaInfo = buildMediaInfo(currentUrl);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        if (playbackMode == PlaybackMode.LOCAL) {
          player.a(currentUrl);
        } else {
          // A fresh stream is loaded on the receiver from position 0 and starts playing on its
          // own.
          loadRemote(true, 0);
        }
      }
    }
  }

  public static boolean isValidEmail(String email) {
    final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
        "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",
        Pattern.CASE_INSENSITIVE);
    return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
  }

  /**
   * Updates the newest existing Recent, setting only its time and logo, or creates a new row from
   * the current fields. In LOCAL mode, currentPosition and duration are refreshed from player.f()
   * and player.g(). In REMOTE mode, the values last written by PositionTask are stored.
   */
  private void saveRecent() {
    Recent dbRecent;
    if (recents != null && recents.size() > 0) {
      dbRecent = recents.get(0);
      dbRecent.setDatetime(System.currentTimeMillis());
      dbRecent.setLogo(logoUrl);
    } else {
      dbRecent = new Recent(channelName, currentUrl, System.currentTimeMillis(), category,
          logoUrl, playlistId);
    }
    if (playbackMode == PlaybackMode.LOCAL) {
      currentPosition = player.f();
      duration = player.g();
    }
    dbRecent.setCurrentTime(currentPosition);
    dbRecent.setDuration(duration);
    dbRecent.save();
  }

  /**
   * The dialog cannot be cancelled, so playback starts only after the user picks Yes or No. Yes
   * calls playCurrent first, then passes the saved time to player.a.
   */
  private void showResumeDialog(final Recent recent) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
    alertDialog.setTitle(R.string.resume);
    alertDialog.setMessage(R.string.resumeVideo);
    alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        playCurrent();
        player.a(recent.getCurrentTime(), false);
        dialog.dismiss();
      }
    });
    alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        playCurrent();
      }
    });

    AlertDialog dialog = alertDialog.create();
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  /**
   * Example body: "Category: News\nChannel: X\nURL: ...\n\nIS OFFLINE! ...". The SubCategory line
   * appears only when one is set. Subject and body are URI-encoded into a mailto link. With no app
   * to handle it, the exception is swallowed and nothing happens.
   */
  private void reportChannelOffline() {
    String body =
        "Category: " + category + "\n" + (subcategory != null ? ("SubCategory: " + subcategory + "\n") : "") + "Channel: " + channelName +
            "\nURL: " + currentUrl + "\n\nIS OFFLINE! Please update this channel.";
    String url = "mailto:" + playlist.getInfo_email() + "?subject=" + "PlaylisTV Report: " +
        Uri.encode(channelName) +
        "&body=" + Uri.encode(body);
    Intent intent = new Intent(Intent.ACTION_SENDTO);
    intent.setData(Uri.parse(url));
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException ex) {
    }
  }

  /**
   * The resolved URL is used for playback and for mediaInfo, but currentUrl keeps the unresolved
   * one. Recent rows and the drawer's same-channel check therefore compare the original URL.
   */
  @Override public void onStreamLoaded(String url) {
    try {
      mediaInfo = buildMediaInfo(url);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (playbackMode == PlaybackMode.LOCAL) {
      player.a(url);
    } else {
      loadRemote(true, 0);
    }
  }

  /**
   * When resolving fails, the unresolved currentUrl is played as is.
   */
  @Override public void onStreamError(String error) {
    try {
      mediaInfo = buildMediaInfo(currentUrl);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (playbackMode == PlaybackMode.LOCAL) {
      player.a(currentUrl);
    } else {
      loadRemote(true, 0);
    }
  }

  private void updateButtonVisibility() {
    int visibility = castState == CastState.NO_DEVICES_AVAILABLE ? View.GONE : View.VISIBLE;
    mediaRouteButton.setVisibility(visibility);
    secondaryRouteButton.setVisibility(visibility);
  }

  /**
   * Does nothing without a session and a connected client. Otherwise it overwrites currentPosition
   * with the adjusted start and starts polling the receiver.
   */
  private void loadRemote(boolean autoPlay, int localPosition) {
    if (this.castSession != null) {
      RemoteMediaClient remoteMediaClient = getRemoteClient();
      if (remoteMediaClient != null) {
        currentPosition = localPosition;
        // The receiver starts 4 seconds before the local position, e.g. 65,000 ms gives 61,000 ms,
        // and 3,000 ms gives 0. A new stream passes 0, so it starts from the beginning.
        if (currentPosition > 4000) {
          currentPosition = currentPosition - 4000;
        } else {
          currentPosition = 0;
        }
        remoteMediaClient.load(mediaInfo, autoPlay, currentPosition);
        startPositionTimer();
      }
    }
  }

  /**
   * Writes the keys that onCreate reads back when the activity reopens on an active Cast session.
   * A playlistId of 0 is left out.
   */
  private JSONObject buildCustomData() throws JSONException {
    JSONObject json = new JSONObject();
    if (currentUrl != null) {
      json.put("url", currentUrl);
    }
    if (channelName != null) {
      json.put("title", channelName);
    }
    if (logoUrl != null) {
      json.put("logo", logoUrl);
    }
    if (playlistId != 0) {
      json.put("listID", playlistId);
    }
    if (category != null) {
      json.put("category", category);
    }
    if (subcategory != null) {
      json.put("subcategory", subcategory);
    }
    return json;
  }

  /**
   * channelName is HTML-decoded into the title, and the logo, if any, is added as the image. The
   * stream type is always BUFFERED.
   */
  private MediaInfo buildMediaInfo(String url) throws JSONException {
    MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
    String title = String.valueOf(Html.fromHtml(channelName));
    metadata.putString(MediaMetadata.KEY_TITLE, title);
    if (logoUrl != null) {
      metadata.addImage(new WebImage(Uri.parse(logoUrl)));
      metadata.addImage(new WebImage(Uri.parse(logoUrl)));
    }

    JSONObject customData = buildCustomData();

    String contentType;
    // url must be non-null here, since its methods are called directly.
    // The content type is chosen from the extension, including URLs with a query, e.g.
    // "a.m3u8?t=1". Only the .m3u8 case gets the proxy prefix. Unknown extensions get the HLS type
    // without the prefix.
    if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
      contentType = "application/x-mpegURL";
      url = "https://crossorigin.me/" + url;
    } else if (url.endsWith(".mp3") || url.contains(".mp3?")) {
      contentType = "audio/mp3";
    } else if (url.endsWith(".mp4") || url.contains(".mp4?")) {
      contentType = "video/mp4";
    } else {
      contentType = "application/x-mpegURL";
    }

    return new MediaInfo.Builder(url)
        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
        .setContentType(contentType)
        .setMetadata(metadata)
        .setCustomData(customData).build();
  }

  /**
   * Shows exactly one of the two containers. The cast container holds the controls bound through
   * mediaController.
   */
  private void setPlaybackMode(PlaybackMode mode) {
    playbackMode = mode;
    switch (playbackMode) {
      case LOCAL: {
        localContainer.setVisibility(View.VISIBLE);
        castContainer.setVisibility(View.GONE);
        break;
      }
      case REMOTE: {
        localContainer.setVisibility(View.GONE);
        castContainer.setVisibility(View.VISIBLE);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Every control is driven by mediaController, so it follows the receiver's status rather than
   * the local player.
   */
  private void bindAllControls() {
    bindBackgroundViews();

    bindSeekViews();

    bindButtons();
  }

  /**
   * The button is bound to the controller's skip-to-next action and given the ripple background.
   */
  private void bindSkipNext(ImageButton skipNext, boolean isDeviceConnected,
      UIMediaController mediaController) {
    applyRippleBackground(skipNext);

    Drawable drawable = isDeviceConnected ? getResources().getDrawable(R.drawable.skip_next_button) :
        getResources().getDrawable(R.drawable.skip_next_button);
    skipNext.setImageDrawable(drawable);

    mediaController.bindViewToSkipNext(skipNext, 0);
  }

  /**
   * The button is bound to the controller's skip-to-previous action and given the ripple
   * background.
   */
  private void bindSkipPrevious(ImageButton skipPrevious, boolean isDeviceConnected,
      UIMediaController mediaController) {
    applyRippleBackground(skipPrevious);

    Drawable drawable = isDeviceConnected ? getResources().getDrawable(R.drawable.skip_previous_button)
        : getResources().getDrawable(R.drawable.skip_previous_button);
    skipPrevious.setImageDrawable(drawable);

    mediaController.bindViewToSkipPrev(skipPrevious, 0);
  }

  /**
   * The play image is shown first. From then on the controller swaps between the play and pause
   * images to match the receiver.
   */
  private void bindPlayPauseButton(
      ImageButton playPause, boolean isDeviceConnected, UIMediaController mediaController) {
    applyRippleBackground(playPause);

    Drawable pause = isDeviceConnected ? getResources().getDrawable(R.drawable.ic_pause_circle_white_80dp)
        : getResources().getDrawable(R.drawable.ic_pause_circle_white_80dp);

    Drawable play = isDeviceConnected ? getResources().getDrawable(R.drawable.ic_play_circle_white_80dp)
        : getResources().getDrawable(R.drawable.ic_play_circle_white_80dp);

    playPause.setImageDrawable(play);
    mediaController.bindImageViewToPlayPauseToggle(playPause, play, pause, null, null, false);
  }

  /**
   * The controller decides from the loaded media whether the caption button can be used.
   */
  private void bindClosedCaption(
      ImageButton imageButton, boolean isDeviceConnected, UIMediaController mediaController) {
    applyRippleBackground(imageButton);

    Drawable cc = isDeviceConnected ? getResources().getDrawable(R.drawable.cc)
        : getResources().getDrawable(R.drawable.cc);

    imageButton.setImageDrawable(cc);
    mediaController.bindViewToClosedCaption(imageButton);
  }

  /**
   * Resolves the borderless ripple theme attribute to a resource id. If the theme lacks it, 0 is
   * returned and the background is cleared. The TypedArray must be recycled after the read.
   */
  private void applyRippleBackground(ImageButton button) {
    int[] attrs = new int[] { R.attr.selectableItemBackgroundBorderless };
    TypedArray ta = getTheme().obtainStyledAttributes(attrs);
    int backgroundResource = ta.getResourceId(0, 0);
    ta.recycle();
    button.setBackgroundResource(backgroundResource);
  }

  private void bindButtons() {
    bindClosedCaption((ImageButton) findViewById(R.id.button_image_view_1), false,
        this.mediaController);
    bindSkipPrevious((ImageButton) findViewById(R.id.button_image_view_2), false,
        this.mediaController);
    bindPlayPauseButton((ImageButton) findViewById(R.id.button_image_view_3), true,
        this.mediaController);
    bindSkipNext((ImageButton) findViewById(R.id.button_image_view_4), false,
        this.mediaController);

    // INVISIBLE rather than GONE, so the fifth slot still takes up space and the other four
    // buttons keep their positions.
    findViewById(R.id.button_image_view_5).setVisibility(View.INVISIBLE);
  }

  private void bindSeekViews() {
    TextView startText = (TextView) findViewById(R.id.start_text);
    TextView endText = (TextView) findViewById(R.id.end_text);
    SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);

    // The position text, duration text and seek bar all follow the remote stream.
    mediaController.bindTextViewToStreamPosition(startText, true);
    this.mediaController.bindTextViewToStreamDuration(endText);
    this.mediaController.bindSeekBar(seekBar);
  }

  private void bindBackgroundViews() {
    ImageView backgroundImage = (ImageView) findViewById(R.id.background_imageview);
    ProgressBar loadingProgress = (ProgressBar) findViewById(R.id.loading_indicator);
    // Kept in a field, because updateCastingLabel and RemoteClientListener write to it later.
    subtitleView = (TextView) findViewById(R.id.subtitle_textview);

    // The receiver's current item image fills the background, with ab_transparent_democast shown
    // until an image is available.
    mediaController.bindImageViewToImageOfCurrentItem(backgroundImage, -1,
        R.drawable.ab_transparent_democast);
    mediaController.bindViewToLoadingIndicator(loadingProgress);
  }

  /**
   * Shows "casting to" with the device's friendly name, or clears the label when there is no
   * session, device or name.
   */
  private void updateCastingLabel() {
    if (this.castSession != null) {
      CastDevice castDevice = this.castSession.getCastDevice();
      if (castDevice != null) {
        String deviceFriendlyName = castDevice.getFriendlyName();
        if (!TextUtils.isEmpty(deviceFriendlyName)) {
          subtitleView.setText(getResources().getString(R.string.cast_casting_to_device,
              deviceFriendlyName));
          return;
        }
      }
    }

    subtitleView.setText("");
  }

  /**
   * Stores each new state and updates the route buttons. They are visible in every state except
   * NO_DEVICES_AVAILABLE.
   */
  private final class CastStateObserver implements CastStateListener {

    public CastStateObserver() {
    }

    @Override public void onCastStateChanged(int newState) {
      Log.w("######>>", "######>>.onCastStateChanged() :: newState=" + newState);
      castState = newState;
      updateButtonVisibility();
    }
  }

  /**
   * Does for app-wide foreground and background what onResume and onPause do for this activity:
   * adds or removes the listeners and recomputes castState.
   */
  private final class AppVisibilityObserver implements AppVisibilityListener {

    public AppVisibilityObserver() {
    }

    @Override public void onAppEnteredForeground() {
      Log.w("######>>", "######>>.googleCastAppVisibilityListener.onAppEnteredForeground()");
      castContext.addCastStateListener(castStateListener);
      castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
      if (castSession == null) {
        castSession = castContext.getSessionManager().getCurrentCastSession();
      }
      // A connecting session gives CONNECTING, a connected one CONNECTED and any other session
      // NOT_CONNECTED. With no session, the context's own state is used.
      castState = (castSession == null) ? castContext.getCastState() :
          castSession.isConnecting() ? CastState.CONNECTING : castSession.isConnected() ?
              CastState.CONNECTED : CastState.NOT_CONNECTED;
      updateButtonVisibility();
    }

    @Override public void onAppEnteredBackground() {
      Log.w("######>>", "######>>.googleCastAppVisibilityListener.onAppEnteredBackground()");
      castContext.removeCastStateListener(castStateListener);
      castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
    }
  }

  /**
   * Casts each untyped Session callback to CastSession. Started and resumed sessions attach,
   * failed starts, failed resumes and ended sessions detach, and the rest only log.
   */
  private final class CastSessionListener implements SessionManagerListener {
    private CastSessionListener() {
    }

    @Override public void onSessionStarting(Session session) {
      onStarting((CastSession) session);
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
      onStarted((CastSession) session, sessionId);
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
      onStartFailed((CastSession) session, error);
    }

    @Override public void onSessionEnding(Session session) {
      onEnding((CastSession) session);
    }

    @Override
    public void onSessionEnded(Session session, int error) {
      onEnded((CastSession) session, error);
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
      onResuming((CastSession) session, sessionId);
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
      onResumed((CastSession) session, wasSuspended);
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
      onResumeFailed((CastSession) session, error);
    }

    @Override public void onSessionSuspended(Session session, int reason) {
      onSuspended((CastSession) session, reason);
    }

    /**
     * The view switches to the remote container as soon as a session begins starting, before it is
     * connected.
     */
    public void onStarting(CastSession session) {
      Log.d("######>>", "######>>.sessionManagerListener.onSessionStarting :: session=" + session);
      player.d();
      setPlaybackMode(PlaybackMode.REMOTE);
    }

    public void onStarted(CastSession session, String sessionId) {
      Log.d("######>>",
          "######>>.sessionManagerListener.onSessionStarted() :: castSession=" + session +
              " : sessionId=" + sessionId);
      this.attachSession(session);
    }

    public void onStartFailed(CastSession session, int error) {
      Log.d("######>>",
          "######>>.sessionManagerListener.onSessionStartFailed() :: castSession=" + session +
              " : error=" + error);
      this.detachSession();
    }

    public void onEnding(CastSession session) {
      Log.d("######>>",
          "######>>.sessionManagerListener.onSessionEnding() :: castSession=" + session);
    }

    /**
     * The field is cleared only when the ended session is the one held, so an unrelated session
     * end does not drop the current one.
     */
    public void onEnded(CastSession session, int error) {
      Log.d("######>>",
          "######>>.sessionManagerListener.onSessionEnded() :: castSession=" + session +
              " : error=" + error);
      this.detachSession();
      if (session == castSession) {
        castSession = null;
      }
    }

    public void onResuming(CastSession session, String sessionId) {
      Log.d("######>>",
          "######>>.sessionManagerListener.onSessionResuming() :: castSession=" + session +
              " : sessionId=" + sessionId);
    }

    public void onResumed(CastSession session, boolean wasSuspended) {
      Log.d("######>>",
          "######>>.sessionManagerListener.onSessionResumed() :: castSession=" + session +
              " : wasSuspended=" + wasSuspended);
      this.attachSession(session);
    }

    public void onResumeFailed(CastSession session, int error) {
      Log.d("######>>",
          "######>>.sessionManagerListener.onSessionResumeFailed() :: castSession=" + session +
              " : error=" + error);
      this.detachSession();
    }

    public void onSuspended(CastSession session, int reason) {
      Log.d("######>>",
          "######>>.sessionManagerListener.onSessionSuspended() :: castSession=" + session +
              " : reason=" + reason);
    }

    /**
     * castSession is set before loadRemote, which does nothing while the field is null. Media is
     * cast only if mediaInfo exists, starting from the local position player.f().
     */
    private void attachSession(CastSession session) {
      setPlaybackMode(PlaybackMode.REMOTE);
      castSession = session;
      if (mediaInfo != null) {
        loadRemote(true, player.f());
      }
    }

    /**
     * Moves playback back to the local player. The cached client is cleared, so getStreamDuration
     * looks it up again. The local start is rewound 2 s: 30,000 ms gives 28,000 ms, and 1,500 ms
     * gives 0.
     */
    private void detachSession() {
      setPlaybackMode(PlaybackMode.LOCAL);
      cancelPositionTimer();
      remoteMediaClient = null;
      if (currentPosition > 2000) {
        currentPosition = currentPosition - 2000;
      } else {
        currentPosition = 0;
      }
      // Plays currentUrl, which is the unresolved URL when a resolver was used.
      player.a(currentUrl);
      player.a(currentPosition, false);
    }
  }

  /**
   * Status updates refresh the casting label. A pending request shows the loading text until the
   * next status update replaces it.
   */
  private class RemoteClientListener implements RemoteMediaClient.Listener {
    @Override
    public void onStatusUpdated() {
      updateCastingLabel();
    }

    @Override
    public void onMetadataUpdated() {
      Log.d("###########", "onMetadataUpdated");
    }

    @Override
    public void onQueueStatusUpdated() {
    }

    @Override
    public void onPreloadStatusUpdated() {
    }

    @Override
    public void onSendingRemoteMediaRequest() {
      subtitleView.setText(getResources().getString(R.string.loading));
    }
  }

  public enum PlaybackMode {
    LOCAL, REMOTE
  }

  /**
   * The Timer's own thread hands each run to the UI thread, where the Cast calls must be made. It
   * writes duration and currentPosition, which saveRecent reads later, so REMOTE recents keep the
   * receiver position.
   */
  private class PositionTask extends TimerTask {
    @Override
    public void run() {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          // When the session is gone, the task stops its own timer from the UI thread.
          if (castSession != null && castSession.isConnected()) {
            duration = (int) getStreamDuration();
            // A duration of 0, as reported when no client is reachable, leaves currentPosition at
            // its last value.
            if (duration > 0) {
              setCurrentPosition((int) getStreamPosition());
            }
          } else {
            cancelPositionTimer();
          }
        }
      });
    }
  }

  /**
   * Can be called any number of times. Both fields are nulled because a cancelled Timer cannot
   * schedule again, so startPositionTimer always makes a new one.
   */
  private void cancelPositionTimer() {
    if (positionTask != null) {
      positionTask.cancel();
      positionTask = null;
    }
    if (positionTimer != null) {
      positionTimer.cancel();
      positionTimer = null;
    }
  }

  private void startPositionTimer() {
    // Cancel previous timer first
    cancelPositionTimer();
    positionTimer = new Timer();
    positionTask = new PositionTask();
    // First run after 100 ms, then at a fixed rate of every 1,000 ms.
    positionTimer.scheduleAtFixedRate(positionTask, 100, UPDATE_INTERVAL);
  }

  private void setCurrentPosition(int currentPosition) {
    this.currentPosition = currentPosition;
  }

  /**
   * Position in milliseconds, estimated by the client. Returns 0 when the session is not
   * connected.
   */
  public long getStreamPosition() {
    RemoteMediaClient remoteMediaClient = getRemoteClient();
    if (remoteMediaClient == null) {
      return 0;
    } else {
      return remoteMediaClient.getApproximateStreamPosition();
    }
  }

  public long getStreamDuration() {
    // After the first successful lookup, the client is kept in the field until the session detaches.
    if (remoteMediaClient == null) {
      remoteMediaClient = getRemoteClient();
    }

    // Returns 0 when no connected client exists.
    if (remoteMediaClient == null) {
      return 0;
    }
    return remoteMediaClient.getStreamDuration();
  }
}
