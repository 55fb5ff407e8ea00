/*
 * Plays a bundled sound resource through the Mobile Media API and keeps the last player, so the
 * same sound can restart without loading again. play resolves a supported content type, frees the
 * old player when the resource changes and starts a thread. That thread's run either creates,
 * realizes and starts a new player or restarts the cached one. Errors are printed and the failed
 * player is closed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {
  /**
   * loadedName and loadedMimeType describe the player currently held, and releasePlayer clears
   * them whenever it closes that player.
   */
  private String loadedName = "";
  private String loadedMimeType = "";
  private String resourceName = "";
  private String mimeType = "audio/x-wav";
  private boolean preloadPending = false;
  private boolean gcAfterRelease = true;
  private Player player = null;
  private Thread playerThread = null;

  public final boolean play(String resource, String requestedType) {
    String supportedType = findSupportedMimeType(requestedType);
    if (supportedType != null) {
      this.resourceName = resource;
      this.mimeType = supportedType;
      // Passing false keeps the existing player when the same resource is requested again, so run
      // can restart it.
      this.releasePlayer(false);
      this.playerThread = new Thread(this);
      this.playerThread.start();
      return true;
    } else {
      System.out.println(new StringBuffer().append("Unsupported mime-type: ").append(requestedType).toString());
      return false;
    }
  }

  public final void run() {
    try {
      if (this.preloadPending) {
        if (!this.resourceName.equals(this.loadedName)) {
          this.createPlayer();
          this.player.realize();
          this.player.prefetch();
        }

        this.preloadPending = false;
      } else if (this.resourceName.equals(this.loadedName)) {
        if (this.loadedMimeType.equals("audio/midi") || this.loadedMimeType.equals("audio/mid")) {
          try {
            // A negative media time is clipped to zero, so this rewinds a MIDI player before it
            // restarts; a failed seek is ignored.
            this.player.setMediaTime(-1L);
          } catch (Exception ignored) {
          }
        }

        this.player.start();
      } else {
        // For a new resource, the player is created, realized and started. createPlayer leaves
        // player null on failure, so realize then throws into the catch below.
        this.createPlayer();
        this.player.realize();
        this.player.start();
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("SoundManager.run(): ").append(e.toString()).toString());
      if (this.player != null) {
        try {
          this.player.stop();
        } catch (MediaException ignored) {
        }

        this.player.deallocate();
        this.player.close();
        this.player = null;
        if (this.gcAfterRelease) {
          System.gc();
        }
      }
    }
  }

  private void createPlayer() {
    try {
      this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.resourceName), this.mimeType);
      // A loop count of 1 plays the sound once per start.
      this.player.setLoopCount(1);
      this.loadedName = this.resourceName;
      this.loadedMimeType = this.mimeType;
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("SoundManager.createPlayer(): ").append(e.toString()).toString());
      if (this.player != null) {
        try {
          this.player.stop();
        } catch (MediaException ignored) {
        }

        this.player.deallocate();
        this.player.close();
        this.player = null;
        if (this.gcAfterRelease) {
          System.gc();
        }
      }
    }
  }

  private void releasePlayer(boolean force) {
    try {
      // Releases only when the requested resource differs from the loaded one, unless force is
      // set.
      if (this.player != null && (!this.resourceName.equals(this.loadedName) || force)) {
        try {
          this.player.stop();
        } catch (MediaException ignored) {
        }

        this.player.deallocate();
        this.player.close();
        this.player = null;
        this.loadedName = "";
        this.loadedMimeType = "";
        if (this.gcAfterRelease) {
          System.gc();
        }
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("SoundManager.releasePlayer(): ").append(e.toString()).toString());
    }
  }

  // Returns the device's name for the requested type, trying known aliases when there is no exact match.
  private static String findSupportedMimeType(String requestedType) {
    // The request is lowercased and trimmed before matching, and getSupportedContentTypes(null)
    // lists every type the device supports for any protocol.
    String type = requestedType.toLowerCase().trim();
    String[] supported = Manager.getSupportedContentTypes(null);

    int i;
    for (i = 0; i < supported.length; ++i) {
      if (type.equals(supported[i])) {
        return supported[i];
      }
    }

    // This alias pass runs only when there is no exact match. For example, a request for
    // audio/midi on a device listing only audio/x-midi returns audio/x-midi; the first alias in
    // the device's list order wins.
    for (i = 0; i < supported.length; ++i) {
      if (type.equals("audio/mpeg")) {
        if (supported[i].equals("audio/mp3") || supported[i].equals("audio/mpeg3") || supported[i].equals("audio/x-mpeg")) {
          return supported[i];
        }
      } else if (type.equals("audio/x-wav")) {
        if (supported[i].equals("audio/wav")) {
          return supported[i];
        }
      } else if (type.equals("audio/midi")) {
        if (supported[i].equals("audio/mid") || supported[i].equals("audio/x-midi")) {
          return supported[i];
        }
      } else if (type.equals("audio/x-smaf")) {
        if (supported[i].equals("audio/mmf") || supported[i].equals("audio/x-mmf") || supported[i].equals("application/x-smaf") || supported[i].equals("application/x-smaf-audio")) {
          return supported[i];
        }
      } else if ((type.equals("application/x-smaf-audio") || type.equals("application/x-smaf-phrase")) && (supported[i].equals("audio/mmf") || supported[i].equals("audio/x-mmf") || supported[i].equals("audio/x-smaf"))) {
        return supported[i];
      }
    }

    // play treats null as unsupported and returns false.
    return null;
  }
}
