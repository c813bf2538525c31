/*
 * Plays MIDI tracks through a polling loop: callers post a track index with setRequestedTrack, and
 * run checks every 50 ms, closes the current player, loads "<index>.mid" and starts it if sound is
 * enabled. One static player is shared by callers and the loop thread.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer implements Runnable {
	
	private static Player player = null;
	// -1 means no pending track request
	private static volatile int requestedTrack = -1;
	
	public static void playFirst() {
		loadTrack(0);
	}

	private static void loadTrack(int track) {
		try{
			// Cleared first, so a failed load leaves player null, which run checks before starting
			// playback.
			player = null;
			player = Manager.createPlayer( ResourceLoader.openStream( track + ".mid" ), "audio/midi" );
			player.realize();
			player.prefetch();
		} catch( Exception e ) {
			closePlayer();
			player = null;
		}
	}

	public void run() {
		while( true ) {
			if( requestedTrack != -1 ) {
				int track;
				// Taken and cleared together, so a request made while a track loads is kept.
				synchronized( MidiPlayer.class ) {
					track = requestedTrack;
					requestedTrack = -1;
				}
				// Other negative indexes are dropped here without closing the current track.
				if( track >= 0 ) {
					closePlayer();
					loadTrack( track );
					if( Settings.soundEnabled && player != null ) {
						try {
							player.setMediaTime( 0L );
						} catch( Exception e ) {
							System.out.println( "setMediaTime() error!" );
						}
						try {
							player.start();
						} catch( Exception e ) {
							System.out.println( "Player.start() error!" );
						}
					}
				}
			}
			try {
				Thread.sleep( 50 );
			} catch( Exception e ) { }
		}
	}

	public static synchronized void setRequestedTrack( int trackIndex ) {
		requestedTrack = trackIndex;
	}

	public static void startMusic() {
		setRequestedTrack( 0 );
	}

	public static void playSound( int track ) {
		setRequestedTrack( track );
	}

	public static void closePlayer() {
		try {
			// With no player loaded this throws inside the try and is ignored.
			player.close();
		} catch( Exception e ) { }
	}
}
