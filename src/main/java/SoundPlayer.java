/*
 * Plays sound number index through a MIDP Player that is cached per index in Rider.pending. On
 * first use the player is built from the Rider.events entry, which holds the bytes, the content
 * type and a Short volume, and is then realized and prefetched. A cached player that is still
 * playing is stopped first. Every successful path rewinds the player to 0 and starts it with the
 * given loop count. stop hands off to Rider.stopPlayer.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    public boolean enabled;

    public SoundPlayer() {
        this.enabled = true;
    }

    public void play(int index, int loops) {
        // Nothing plays when sound is disabled or Rider.hasPlayer(index) is false.
        if (!this.enabled || !Rider.hasPlayer(index)) {
            return;
        }
        Player player = null;
        try {
            player = (Player) Rider.pending.elementAt(index);
            if (player == null) {
                Object[] entry = (Object[]) Rider.events.elementAt(index);
                player = Manager.createPlayer(new ByteArrayInputStream((byte[]) entry[0]), (String) entry[1]);
                player.realize();
                VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
                if (volume != null) {
                    volume.setLevel(((Short) entry[2]).shortValue());
                }
                player.prefetch();
                Rider.pending.setElementAt(player, index);
            } else if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0);
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            // A player created in this call but not yet stored in pending is closed so it isn't
            // left open; a cached one stays for the next call.
            if (player != null && player != Rider.pending.elementAt(index)) {
                player.close();
            }
        }
    }

    public void stop(int index) {
        Rider.stopPlayer(index, this);
    }
}
