/*
 * Plays one looping MIDI track at a time through a single shared Player. playCurrent builds and
 * starts a player for the current track when none exists, only reapplies the volume when one does,
 * and tears the player down when volume is 0. restartTrack discards the player so that the next
 * playCurrent loads the track afresh, and setTrack records a new track and raises trackChanged for
 * callers to read and clear.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
   public static byte track = 1;
   /**
    * Music level, where 0 means off. The player gets volume * 12, so a volume of 5 gives a
    * VolumeControl level of 60.
    */
   public static byte volume = 0;
   private static Player player = null;
   public static boolean trackChanged = false;
   /**
    * Pauses the player when the audio device is taken and resumes it when the device returns, but
    * only while music is on; failures are ignored.
    */
   private static PlayerListener playerListener = new PlayerListener() {
      public final void playerUpdate(Player source, String event, Object eventData) {
         if (MidiPlayer.volume != 0) {
            if (event == PlayerListener.DEVICE_UNAVAILABLE) {
               try {
                  source.stop();
               } catch (Exception e) {
               }

            } else if (event == PlayerListener.DEVICE_AVAILABLE) {
               try {
                  source.start();
               } catch (Exception e) {
               }

            }
         }
      }
   };

   public static void playCurrent() {
      playTrack(track);
   }

   public static void setTrack(byte newTrack) {
      trackChanged = true;
      track = newTrack;
   }

   /**
    * Only closes the player. Nothing plays again until playCurrent is called, which then reloads
    * the track from its resource.
    */
   public static void restartTrack() {
      if (volume != 0) {
         stopPlayer();
      }
   }

   private static void playTrack(byte newTrack) {
      track = newTrack;
      if (volume == 0) {
         stopPlayer();
      } else if (player == null) {
         InputStream stream = null;
         try {
            String path;
            // The resource name embeds the track number, so each track is a separate MIDI file.
            stream = (path = new StringBuffer().append("/j/").append(track).append("m.mid").toString()).getClass().getResourceAsStream(path);
            player = Manager.createPlayer(stream, "audio/midi");
            player.addPlayerListener(playerListener);
            player.realize();
            player.prefetch();
            setVolume(volume * 12);
            // A loop count of -1 repeats the track indefinitely.
            player.setLoopCount(-1);
            player.start();
            stream.close();
         } catch (Exception e) {
            // On any failure, closes the stream and drops a player that did not start, so that
            // the next playCurrent() builds a new one; falls back to track 1 and raises
            // trackChanged.
            if (player != null && player.getState() != Player.STARTED) {
               player.close();
               player = null;
            }
            try {
               stream.close();
            } catch (Exception e2) {
            }
            setTrack((byte)1);
         }
      } else {
         setVolume(volume * 12);
      }

   }

   /**
    * Does nothing when there is no player or the player exposes no VolumeControl; errors are
    * swallowed.
    */
   private static void setVolume(int level) {
      try {
         if (player != null) {
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            if (control != null) {
               control.setLevel(level);
               control.setMute(false);
            }

         }
      } catch (Exception e) {
      }
   }

   private static void stopPlayer() {
      if (player != null) {
         try {
            // A started player is muted before stopping.
            if (player.getState() == Player.STARTED) {
               setVolume(0);
            }

            player.stop();
            player.removePlayerListener(playerListener);
            player.close();
            player = null;
         } catch (Exception e) {
         }
      }

   }
}
