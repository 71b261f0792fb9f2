/*
 * Plays one audio asset at a time through a single MediaPlayer and shows it in a slide-down panel
 * with back, play/pause and forward buttons and a seek bar. setAudio prepares the player, and the
 * button and seek listeners act only once an audio is set. While playing, a Handler loop of
 * REFRESH messages moves the seek bar and time label about once a second; updatePausePlay starts
 * it and queueNextRefresh continues it only while the player plays. One shared instance is built
 * by createInstance and read back by getInstance.
 */
package cn.edu.evmenex.thu100guide;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * A singleton media player view.
 * 
 */
public class AudioController extends LinearLayout {
  /**
   * Vertical distance, in pixels, the panel slides when shown or hidden.
   */
  private static final int CONTENT_HEIGHT = 99;
  private static final int ANIM_DURATION = 1000;
  /**
   * Milliseconds skipped by the back and forward buttons.
   */
  private static final int SEEK_TIME = 20000;
  /**
   * Seek bar range; progress is the position scaled to 0..1000 of the duration, so 50000 ms of a
   * 200000 ms track gives 250.
   */
  private static final int SEEK_MAX = 1000;

  private static final int REFRESH = 0;

  /**
   * Stays null until createInstance runs, so getInstance returns null before then.
   */
  private static AudioController INSTANCE = null;

  private final MediaPlayer mplayer = new MediaPlayer();
  private int duration = 0;
  /**
   * Asset name now loaded, or null when none is ready; each control checks it first.
   */
  private String currentAudio = null;

  private ImageView pauseButton;
  private ImageView previousButton;
  private ImageView nextButton;

  private SeekBar seekBar;
  private TextView currentTime;
  private TextView endTime;

  private View content;
  private ImageView audioButton;
  private Animation showAnim;
  private Animation hideAnim;
  private Animation currentAnim;

  // listener object to notify of player updates
  public interface OnPlaybackListener {
    void OnPlayback(boolean playing);
  }

  private OnPlaybackListener onPlaybackListener = null;

  private MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(MediaPlayer mp) {
      // The player has stopped here, so this sets the play icon and ends the refresh loop; the
      // rewind readies the track for the next start.
      updatePausePlay();
      mplayer.seekTo(0);
    }
  };

  private View.OnClickListener audioListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (content.getVisibility() == View.GONE) {
        showContent();
      } else {
        hideContent();
      }
    }
  };

  private View.OnClickListener previousListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (currentAudio != null) {
        int pos = mplayer.getCurrentPosition();
        mplayer.seekTo(pos - SEEK_TIME);
        refreshProgress();
      }
    }
  };

  private View.OnClickListener pauseListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (currentAudio != null) {
        if (mplayer.isPlaying()) {
          mplayer.pause();
        } else {
          mplayer.start();
        }
        updatePausePlay();
        if (onPlaybackListener != null) {
          onPlaybackListener.OnPlayback(mplayer.isPlaying());
        }
      }
    }
  };

  private View.OnClickListener nextListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (currentAudio != null) {
        int pos = mplayer.getCurrentPosition();
        mplayer.seekTo(pos + SEEK_TIME);
        refreshProgress();
      }
    }
  };

  private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onStartTrackingTouch(SeekBar bar) {
      if (currentAudio != null) {
        // Stops periodic updates so they do not move the thumb while the user drags it.
        handler.removeMessages(REFRESH);
      }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
      if (!fromuser || currentAudio == null) {
        return;
      }

      // The product is taken in long because duration times progress can pass the int range: a
      // one-hour track gives 3600000 * 1000.
      long newpos = ((long) duration * progress) / SEEK_MAX;
      mplayer.seekTo((int) newpos);
      currentTime.setText(stringForTime((int) newpos));
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
      if (currentAudio != null) {
        // Restarts the refresh loop; if paused, the loop runs once and then stops because
        // queueNextRefresh sees no playback.
        handler.sendEmptyMessage(REFRESH);
      }
    }
  };

  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case REFRESH:
          // refreshProgress returns the milliseconds to the next whole second, which becomes the
          // delay for the next message.
          int delay = refreshProgress();
          queueNextRefresh(delay);
          break;
      }
    }
  };

  public static AudioController getInstance() {
    return INSTANCE;
  }

  public static AudioController createInstance(Context ctx) {
    // Only the first call builds the instance; later contexts are ignored.
    if (INSTANCE == null) {
      INSTANCE = new AudioController(ctx);
    }
    return INSTANCE;
  }

  private AudioController(Context ctx) {
    super(ctx);

    setOrientation(LinearLayout.VERTICAL);
    setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

    // inflating this inside ourself
    LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The layout must be inflated into this view before initMPlayerView, whose findViewById
    // lookups depend on it.
    inflater.inflate(R.layout.audio_controller, this);

    // initialize audio view
    initMPlayerView();
  }

  private void initMPlayerView() {
    previousButton = (ImageView) findViewById(R.id.previous);
    previousButton.setOnClickListener(previousListener);

    pauseButton = (ImageView) findViewById(R.id.pause);
    pauseButton.setOnClickListener(pauseListener);

    nextButton = (ImageView) findViewById(R.id.next);
    nextButton.setOnClickListener(nextListener);

    currentTime = (TextView) findViewById(R.id.current_time);
    endTime = (TextView) findViewById(R.id.end_time);

    seekBar = (SeekBar) findViewById(R.id.seek);
    seekBar.setMax(SEEK_MAX);
    seekBar.setOnSeekBarChangeListener(seekListener);

    // Animation bits
    audioButton = (ImageView) findViewById(R.id.audio);
    audioButton.setOnClickListener(audioListener);

    content = findViewById(R.id.audio_content);
    showAnim = new TranslateAnimation(0, 0, -CONTENT_HEIGHT, 0);
    showAnim.setDuration(ANIM_DURATION);
    hideAnim = new TranslateAnimation(0, 0, 0, -CONTENT_HEIGHT);
    hideAnim.setDuration(ANIM_DURATION);

    mplayer.setOnCompletionListener(listener);
  }

  public String getAudio() {
    return currentAudio;
  }

  public void setAudio(String audio) {
    // Setting the same asset again keeps the current playback position; a different one needs
    // reset before MediaPlayer accepts a new data source.
    if (currentAudio != null) {
      if (currentAudio.equals(audio)) {
        // Already set
        return;
      }

      mplayer.reset();
    }

    try {
      String name = MapApplication.getResourceFolderInAssets();
      name += audio;
      AssetFileDescriptor afd = getResources().getAssets().openFd(name);
      mplayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
      // prepare() blocks until the file is ready, after which the duration is known and the labels
      // can be filled.
      mplayer.prepare();
      currentAudio = audio;
      duration = mplayer.getDuration();
      currentTime.setText("00:00");
      endTime.setText(stringForTime(duration));
      seekBar.setProgress(0);
      updatePausePlay();
    } catch (IOException e) {
      // On failure currentAudio stays null, so every control ignores input, and the player is
      // reset so that it accepts the next data source.
      mplayer.reset();
      currentAudio = null; // just set to null...silently
    } catch (IllegalStateException e) {
      Log.e("AudioController", "Failed to set audio", e);
      mplayer.reset();
      currentAudio = null;
    }
  }

  public void seekTo(int minutes, int seconds) {
    if (currentAudio == null) {
      return;
    }

    // For example 2 minutes and 30 seconds gives 150 seconds, then 150000 ms.
    long msecs = minutes * 60 + seconds;
    msecs *= 1000;
    mplayer.seekTo((int) msecs);
    if (!mplayer.isPlaying()) {
      mplayer.start();
      updatePausePlay();
    }
  }

  public void release() {
    // currentAudio is cleared first so the guarded controls ignore input once the player is
    // released.
    currentAudio = null;
    mplayer.reset();
    mplayer.release();
    handler.removeMessages(REFRESH);
  }

  public void toggle() {
    // Goes through the pause button's listener, so the playback listener is told of the new state.
    pauseButton.performClick();
  }

  public void setOnPlaybackListener(OnPlaybackListener listener) {
    this.onPlaybackListener = listener;
  }

  public void play() {
    // Unlike toggle, this does not notify the playback listener.
    if (currentAudio != null) {
      pauseButton.setImageResource(R.drawable.audiopause);
      mplayer.start();
      updatePausePlay();
    }
  }

  public void pause() {
    // No refresh message is removed here; a pending one runs once more and then is not requeued
    // since the player has paused.
    if (currentAudio != null) {
      pauseButton.setImageResource(R.drawable.audioplay);
      if (mplayer.isPlaying()) {
        mplayer.pause();
      }
    }
  }

  public void close() {
    content.setVisibility(View.GONE);
  }

  private void showContent() {
    content.setVisibility(View.VISIBLE);
    // The panel is made visible before sliding in; hiding waits for onAnimationEnd to set it gone
    // so the slide-out stays visible.
    startAnimation(showAnim);
    currentAnim = showAnim;
  }

  private void hideContent() {
    startAnimation(hideAnim);
    currentAnim = hideAnim;
  }

  @Override
  protected void onAnimationEnd() {
    super.onAnimationEnd();
    // currentAnim tells which animation just ended, so only the hide animation leaves the panel
    // gone.
    if (currentAnim == hideAnim) {
      content.setVisibility(View.GONE);
    }

  }

  private int refreshProgress() {
    int pos = mplayer.getCurrentPosition();
    // Time left to the next whole second: at 12345 ms this is 655, so the label changes on the
    // second.
    int remaining = 1000 - (pos % 1000);

    if (duration > 0) {
      seekBar.setProgress((int) ((long) SEEK_MAX * pos / duration));
      currentTime.setText(stringForTime(pos));
    }

    return remaining;
  }

  private String stringForTime(int msec) {
    int sec = msec / 1000;
    int seconds = sec % 60;
    // Minutes wrap at 60, so 65:10 of audio shows as 05:10.
    int minutes = (sec / 60) % 60;
    return String.format("%02d:%02d", minutes, seconds);
  }

  private void updatePausePlay() {
    // Removing pending refreshes first keeps a single refresh chain running.
    handler.removeMessages(REFRESH);
    if (mplayer.isPlaying()) {
      pauseButton.setImageResource(R.drawable.audiopause);
      handler.sendEmptyMessage(REFRESH);
    } else {
      pauseButton.setImageResource(R.drawable.audioplay);
    }
  }

  private void queueNextRefresh(long delay) {
    if (mplayer.isPlaying()) {
      // The obtained message is not yet queued, so removeMessages clears only older ones before it
      // is sent.
      Message msg = handler.obtainMessage(REFRESH);
      handler.removeMessages(REFRESH);
      handler.sendMessageDelayed(msg, delay);
    }
  }

  public boolean isPlaying() {
    return mplayer.isPlaying();
  }

  public void setAudioButtonVisible(boolean flag) {
    if (flag) {
      audioButton.setVisibility(View.VISIBLE);
    } else {
      audioButton.setVisibility(View.GONE);
    }
  }
}
