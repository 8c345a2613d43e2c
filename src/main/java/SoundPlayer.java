/*
 * Preloads three media players from resources, two AMR clips and one MIDI track, and plays at most
 * one of them at a time. play sets the playing flag. playerUpdate clears it, because this object
 * listens to every player. stopAll tears the players down and loads fresh ones.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener{
//////////////////////////////////////////////////////////////////////////
	public boolean enabled;

	public  Player[] players  = new Player[3];
	public  boolean playing   = false;

///////////////////////////////////////////////////////////////////////////////////////
	private void loadPlayer(String filename, String type, int number){
		try{
			InputStream is = this.getClass().getResourceAsStream(filename);
			players[number] = Manager.createPlayer(is, type);
			players[number].prefetch();
			players[number].addPlayerListener(this);
		}
		catch(Exception e){
		}
	}


	private void loadPlayers(){
		loadPlayer("/s1", "audio/AMR", 0);
		loadPlayer("/s2", "audio/AMR", 1);
		loadPlayer("/s3", "audio/midi", 2);
	}

	public SoundPlayer(GameCanvas canvas){
		loadPlayers();
	}


	public final void play(int sound){
		// Sounds are numbered from 1. Nothing plays while another sound is active, or until
		// enabled has been set true.
		if(playing || !enabled) return;
		try{
			playing = true;
			players[sound - 1].prefetch();
			players[sound - 1].setMediaTime(0);
			players[sound - 1].setLoopCount(1);
			players[sound - 1].start();
		}
		catch(Exception e){
			// Reset on failure so that later calls are not blocked.
			playing = false;
		}
	}


	public final void setVolume(int level){
		for(int i = 0; i < 3; i++){
			try{
				((VolumeControl)players[i].getControl("VolumeControl")).setLevel(level);
			}
			catch(Exception e){}
		}
	}


	public final void stopAll(){
		for(int i = 0; i < 3; i++){
			try{
				players[i].stop();
				players[i].deallocate();
			}
			catch(Exception e){}
		}
		// New players replace the deallocated ones, so play keeps working afterwards.
		loadPlayers();
	}


	public final void playerUpdate(Player player, String event, Object e){
		try{
			if(event == PlayerListener.END_OF_MEDIA ||
				event == PlayerListener.STOPPED ||
				event == PlayerListener.CLOSED ||
				event == PlayerListener.ERROR){
				try{
					player.stop();
				}
				catch(Exception ex){}
				playing = false;
				// Prefetching again keeps the player ready for the next play call.
				player.prefetch();
			}
		}
		catch(Exception ex){}
	}

}
