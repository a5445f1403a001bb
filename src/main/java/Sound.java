/*
 * Plays one MIDI track at a time from /mid/<track>.mid with a single shared Player. currentTrack
 * is -1 whenever no player is held. setVolume, pause, resume and release touch the player only
 * when one is held. play closes the old player before making a new one, and the stored volume is
 * applied to each new player.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sound {
   private static Player player;
   private static int currentTrack = -1;
   static int volume = 60;

   /**
    * Clamps to 0..100 before storing. Example: 150 becomes 100 and -5 becomes 0. With no track,
    * the level is only stored for the next play.
    */
   public static void setVolume(int level) {
      volume = level;
      volume = Math.max(0, volume);
      volume = Math.min(100, volume);
      if (currentTrack != -1) {
         VolumeControl control;
         (control = (VolumeControl)((Controllable)player).getControl("VolumeControl")).setLevel(volume);
      }

   }

   public static void play(int track, int loops) {
      // Nothing happens for track -1, for the track already loaded, or while volume is 0. Raising
      // the volume from 0 later does not start music until play is called again.
      if (track != -1 && track != currentTrack && volume != 0) {
         if (currentTrack != -1) {
            try {
               player.close();
            } catch (Exception e) {
            }
         }

         // currentTrack is set before creation and set back to -1 if the player cannot be made.
         currentTrack = track;
         InputStream resourceAsStream = "".getClass().getResourceAsStream("/mid/" + track + ".mid");

         try {
            (player = Manager.createPlayer(resourceAsStream, "audio/midi")).realize();
            player.prefetch();
            player.setLoopCount(loops);
         } catch (Exception e) {
            e.printStackTrace();
            currentTrack = -1;
            try {
               resourceAsStream.close();
            } catch (Exception ignored) {
            }
            return;
         }

         // Reapplies the stored volume to the new player before starting it; the track starts even
         // where the volume cannot be set.
         try {
            setVolume(volume);
         } catch (Exception e) {
         }
         try {
            player.start();
         } catch (Exception e) {
         }
      }

   }

   public static void release() {
      if (currentTrack != -1) {
         try {
            player.close();
            // currentTrack is cleared only when close succeeds.
            currentTrack = -1;
         } catch (Exception e) {
         }

      }
   }

   public static void pause() {
      if (currentTrack != -1) {
         try {
            player.stop();
         } catch (Exception e) {
         }

      }
   }

   public static void resume() {
      if (currentTrack != -1) {
         try {
            player.start();
         } catch (Exception e) {
         }

      }
   }
}
