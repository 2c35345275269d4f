/*
 * Plays a media URL on a screen. open() resets the screen, shows a download label and image, and
 * starts run() on a background thread. run() creates and realizes a javax.microedition.media
 * Player and checks its content type. It then places the time and volume panel at the bottom, with
 * either an af component built from the player or a themed Audio label in the centre, prefetches,
 * and schedules a timer that refreshes the position text every 500 ms. handleCommand clears
 * playPending for any command other than pause, and run() rechecks it before slow steps so a
 * screen closed mid-load stops. finish() cancels the timer and deallocates the player through
 * releasePlayer().
 */
package com.galririo.media;

import com.MobileApplication;
import com.galririo.common.MessageBundle;
import com.galririo.ui.ScriptRunner;
import com.galririo.vm.lwuiview.BaseScreen;
import com.sun.lwuit.ae;
import com.sun.lwuit.af;
import com.sun.lwuit.al;
import com.sun.lwuit.i;
import com.sun.lwuit.layouts.e;
import com.sun.lwuit.plaf.c;
import com.sun.lwuit.r;
import com.sun.lwuit.v;
import com.sun.lwuit.x;
import com.sun.lwuit.y;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MediaPlayerScreen extends BaseScreen
    implements PlayerListener, Runnable {
  private String mediaUrl = null;
  private Player player = null;
  private VolumeControl volumeControl = null;
  private af videoDisplay = null;
  /**
   * Level from 0 to 100, starting at 60 and stepped by 10 in the key handler, so it stays a
   * multiple of ten.
   */
  private int volume = 60;
  private v volumeLabel = null;
  private v timeLabel = null;
  private v audioLabel = null;
  private com.sun.lwuit.b controlsPanel = null;
  private al pauseCommand = null;
  private Timer timer = null;
  private TimerTask positionTask = null;
  private String durationText = null;
  /**
   * Script position handed to continueWith when the player cannot be created.
   */
  private int returnCode;
  private Thread playerThread = null;
  /**
   * True from open() until a close; run() checks it before creating, prefetching and starting, and
   * finishes early when it is false.
   */
  private boolean playPending = false;

  private y playIcon = null;
  private y pauseIcon = null;
  private y replayIcon = null;
  /**
   * True only when all three theme buttons loaded; updateButton then shows them instead of the
   * words Play, Pause and Replay.
   */
  private boolean iconsAvailable = false;

  private r downloadLabel = null;
  private ae downloadProgress = null;

  public MediaPlayerScreen(ScriptRunner appContext, y downloadImage) {
    super(appContext);

    b("Media Player");
    a(new com.sun.lwuit.layouts.a());
    d(false);
    
    try {
      playIcon = MobileApplication.loadTheme("theme").c("playBtn");
      pauseIcon = MobileApplication.loadTheme("theme").c("pauseBtn");
      replayIcon = MobileApplication.loadTheme("theme").c("replayBtn");
      iconsAvailable = true;
    } catch (Exception ex) {
      pauseCommand = new al("Pause");
      iconsAvailable = false;
    }

    downloadLabel = new r("Downloading media ...");
    downloadLabel.aS().a((c) null);
    downloadLabel.j(false);

    downloadProgress = new ae(downloadImage);
    downloadProgress.aS().a((c) null);
    downloadProgress.aS().e(0);
    downloadProgress.j(false);
    // centered horizontally and vertically
    downloadProgress.f(4);
    downloadProgress.o(4);

    timeLabel = new v("Time");
    volumeLabel = new v("Volume(" + volume + ")");
    // right aligned
    volumeLabel.f(3);

    controlsPanel = new com.sun.lwuit.b();
    controlsPanel.a(new e(1, 2));
    controlsPanel.b(timeLabel);
    controlsPanel.b(volumeLabel);

    Q();
    
    pauseCommand = new al("", pauseIcon);
    f(pauseCommand);

    f(menuCommand);
    f(exitCommand);

    playPending = false;
  }

  public boolean handleCommand(al cmd) {
    // Returns false after handling the pause command, and true after closing for any other
    // command; if toggling throws, message 835 is shown and the screen finishes.
    if (cmd == pauseCommand) {
      try {
        if (player == null) return false;
        // Only PREFETCHED and STARTED are handled, so a press while the player is still loading or
        // already closed does nothing.
        switch (player.getState()) {
          case Player.PREFETCHED:
            if (videoDisplay != null) videoDisplay.a();
            else player.start();
            break;
          case Player.STARTED:
            if (videoDisplay != null) videoDisplay.b();
            else player.stop();
            break;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        x.a(MessageBundle.getMessage(830), 
            MessageBundle.getMessage(835), "Ok", null);

        finish();
      }

      return false;
    } else {
      // Clearing the flag before finish lets a run() that is still loading stop at its next check.
      playPending = false;
      finish();

      return true;
    }
  }

  /*
   * Reset the panel so we can use it again to open other movies.
   */
  private void reset() {
    contentPanel.z();

    player = null;
    timer = null;
    positionTask = null;

    playPending = false;

    updateButton("pause");
  }

  public void open(String url, String title) {
    reset();
    b(title);

    mediaUrl = url;

    contentPanel.a("North", downloadLabel);
    contentPanel.a("Center", downloadProgress);
    contentPanel.ae();

    // While an earlier loader thread is alive, no new one starts; reset() has just cleared
    // playPending, so that thread stops at its next check.
    if (playerThread != null && playerThread.isAlive()) return;
    playPending = true;
    playerThread = new Thread(this);
    playerThread.start();
  }
  
  public void setReturnCode(int code) {
    returnCode = code;
  }
  
  public void run() {
    // A new Timer and task are built for each load because a cancelled java.util.Timer cannot
    // schedule again.
    durationText = "";

    timer = new Timer();
    positionTask = new TimerTask() {
      public void run() {
        updateTime();
      }
    };

    ScriptRunner scriptRunner = appContext;

    if (!playPending) {
      finish();
      return;
    }

    try {
      // Each creation failure shows its own message: 834 for I/O, 831 with the supported list for
      // media errors, and 833 for a denied permission. It then releases, animates out and resumes
      // the script at returnCode.
      player = Manager.createPlayer(mediaUrl);
    } catch (IOException ex) {
      x.a(MessageBundle.getMessage(830),
          MessageBundle.getMessage(834), "Ok", null);
      finish();
      animateOut();
      scriptRunner.continueWith(returnCode);
      return;
    } catch (MediaException ex) {
      x.a(MessageBundle.getMessage(830),
          MessageBundle.getMessage(831) + ".\r\nOnly the followings are supported: " + supportedContentTypeList(),
          "Ok", null);
      finish();
      animateOut();
      scriptRunner.continueWith(returnCode);
      return;
    } catch (SecurityException ex) {
      x.a(MessageBundle.getMessage(830),
          MessageBundle.getMessage(833), "Ok", null);
      finish();
      animateOut();
      scriptRunner.continueWith(returnCode);
      return;
    }

    try {
      if (!playPending) {
        finish();
        return;
      }

      // realize() must come before getContentType(), which a player rejects while unrealized; a
      // type counts as media when it contains "audio" or "video", e.g. "video/3gpp".
      player.realize();
      String contentType = player.getContentType();
      boolean isAudio = false;
      boolean isVideo = false;
      if (contentType != null) {
        isAudio = contentType.indexOf("audio") >= 0;
        isVideo = contentType.indexOf("video") >= 0;
      }
      if (isAudio || isVideo) {
        // The type must also match, ignoring case, one of the types Manager lists for the http
        // protocol.
        if (isContentTypeSupported(contentType)) {
          player.addPlayerListener(this);

          contentPanel.g(false);
          contentPanel.z();
          contentPanel.ae();

          // Set initial volume
          volumeControl = (VolumeControl) 
              player.getControl("VolumeControl");
          // Without a VolumeControl the up and down keys change nothing, because the key handler
          // checks for it.
          if (volumeControl != null) volumeControl.setLevel(volume);

          contentPanel.a("South", controlsPanel);

          if (isVideo) {
            videoDisplay = new af(player);
            contentPanel.a("Center", videoDisplay);
            // Rechecked just before prefetch, which can block while the media downloads.
            if (!playPending) {
              finish();
              return;
            }
            
            player.prefetch();
            videoDisplay.a();
          } else {
            try {
              audioLabel = new v(MobileApplication.loadTheme("theme").c("Audio"));
              audioLabel.f(4);
              audioLabel.o(4);
              contentPanel.a("Center", audioLabel);
            } catch (IOException ex) {
              ex.printStackTrace();
            }

            if (!playPending) {
              finish();
              return;
            }
            
            player.prefetch();
            player.start();
          }
        } else {
          // Closed here, so finish() sees CLOSED, skips removing the listener and deallocating,
          // and only drops references.
          player.deallocate();
          player.close();
  
          // In this branch one of the flags is true, so the message lists the supported types.
          String msg = MessageBundle.getMessage(831) +
              (isAudio || isVideo ? 
                  ".\r\nOnly the followings are supported: " + supportedContentTypeList() :
                  ".\r\nNot supported content type " + contentType);
  
          x.a(MessageBundle.getMessage(830), msg, "Ok", null);
  
          finish();
  
          return;
        }
      } else {
        player.deallocate();
        player.close();

        // Here neither flag is set, so the message names the rejected type, e.g. "Not supported
        // content type text/html", or "null" when the player reported none.
        String msg = MessageBundle.getMessage(831) +
        (isAudio || isVideo ? 
            ".\r\nOnly the followings are supported: " + supportedContentTypeList() :
            ".\r\nNot supported content type " + contentType);

       x.a(MessageBundle.getMessage(830), msg, "Ok", null);

       finish();

       return;
      }
    } catch (MediaException e) {
      finish();
      return;
    } catch (Exception ex) {
      finish();
      return;
    }

    // Refresh starts 100 ms after setup and repeats every 500 ms until releasePlayer cancels the
    // timer.
    timer.scheduleAtFixedRate(positionTask, 100, 500);
    contentPanel.ae();
    contentPanel.g(true);
  }

  // update time
  private void updateTime() {
    // Runs on the timer thread and reads the duration on every tick, so a duration first reported
    // as TIME_UNKNOWN ("--:--") appears once the player knows it.
    durationText = formatTime(player.getDuration());
    timeLabel.a(formatTime(player.getMediaTime()) + "/" + durationText);
  }

  // time format
  private static String formatTime(long microsec) {
    if (microsec == Player.TIME_UNKNOWN) {
      return "--:--";
    }
    // round to nearest second
    int seconds = (int) ((microsec + 500000) / 1000000);
    int hours = seconds / 3600;
    int minutes = (seconds - (hours * 3600)) / 60;
    seconds = seconds - (hours * 3600) - (minutes * 60);

    // format the output
    String formattedTime = "";
    if (hours > 0) {
      formattedTime = hours < 10 ? "0" + hours + ":" : hours + ":";
    }
    formattedTime += minutes < 10 ? "0" + minutes + ":" : minutes + ":";
    formattedTime += seconds < 10 ? "0" + seconds : "" + seconds;

    return formattedTime;
  }

  // event handler
  public void playerUpdate(Player player, String event, Object eventData) {
    // Events are compared by reference, so they match only when the player passes the same string
    // constants.
    if (event == PlayerListener.END_OF_MEDIA) {
      updateButton("replay");
    } else if (event == PlayerListener.STARTED) {
      updateButton("pause");
    } else if (event == "stoppedAtTime" || // PlayerListener.STOPPED_AT_TIME
        event == PlayerListener.STOPPED) {
      updateButton("play");
    }
  }

  // update button
  private void updateButton(String state) {
    if (pauseCommand == null) return;

    if (state.equals("replay")) {
      if (iconsAvailable) {
        b(0).a(replayIcon);
      } else {
        b(0).a("Replay");
      }
    } else if (state.equals("play")) {
      if (iconsAvailable) {
        b(0).a(playIcon);
      } else {
        b(0).a("Play");
      }
    } else if (state.equals("pause")) {
      if (iconsAvailable) {
        b(0).a(pauseIcon);
      } else {
        b(0).a("Pause");
      }
    }
  }

  // adjust volume
  public void a(int keyCode) {
    // Acts only once a player exists. The UP and DOWN game actions change the volume; e.g. three
    // DOWN presses from 60 give 30 and the label "Volume(30)". Every other key goes to the
    // superclass handler.
    if (player == null) return;

    int keyAction = i.a().e(keyCode);
    
    // volume down (game action down)
    if (keyAction == Canvas.DOWN && volumeControl != null) {
      if (volume <= 0) return;
      
      volume -= 10;
      volumeControl.setLevel(volume);
      volumeLabel.a("Volume(" + volume + ")");
      return;
    }

    // volume up (game action up)
    if (keyAction == Canvas.UP && volumeControl != null) {
      if (volume >= 100) return;
      
      volume += 10;
      volumeControl.setLevel(volume);
      volumeLabel.a("Volume(" + volume + ")");
      return;
    }
    
    super.a(keyCode);
  }

  public void d(int keyCode) {
  }
  
  private void finish() {
    releasePlayer();
    
    i.a().a(false);
  }
  
  /**
   * Later calls do nothing more, because the timer and player fields are nulled after release.
   */
  public void releasePlayer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }

    if (player != null) {
      if (player.getState() != Player.CLOSED) {
        player.removePlayerListener(this);
        player.deallocate();
      }

      player = null;

      videoDisplay = null;
    }
  }
  
  private static String supportedContentTypeList() {
    // Lists the types Manager reports for the http protocol, joined by ", ", e.g. "audio/mpeg,
    // video/3gpp"; the list is empty when Manager returns null.
    String[] contentTypes = Manager.getSupportedContentTypes("http");
    StringBuffer types = new StringBuffer();
    if (contentTypes != null) {
      for (int i = 0; i < contentTypes.length; i++) {
        types.append(contentTypes[i]);
        if (i < contentTypes.length - 1) {
          types.append(", ");
        }
      }
    }

    return types.toString();
  }
  
  /**
   * contentType must not be null. run() calls this only after its null check.
   */
  private static boolean isContentTypeSupported(String contentType) {
    // Compares lower-cased strings, so "VIDEO/MP4" matches a listed "video/mp4".
    String[] supportedTypes = Manager.getSupportedContentTypes("http");
    if (supportedTypes != null) {
      for (int i = 0; i < supportedTypes.length; i++) {
        if (supportedTypes[i].toLowerCase().
            equals(contentType.toLowerCase())) return true;
      }
    }
    
    return false;
  }
}
