/**
 * Plays one MIDI resource track at a time through the Mobile Media API, with all state held in
 * static fields. scheduleTrack records a requested track and a start time, and update, called
 * repeatedly, starts that track once the time is reached and no player is running, after closing
 * the previous on-demand track. preloadTracks creates and realizes players for tracks not flagged
 * for on-demand creation. stop closes the running player and disarms any scheduled start. Volume
 * is set from a fixed level table each time a player starts.
 */
public final class MidiSoundManager {

    // Niveles de volumen
    private static int [] volumeLevels = { 0, 90};

    // Índice del nivel de volumen en uso
    private static int volumeIndex = volumeLevels.length - 1;

    /**
     * The array index is the track number used by scheduleTrack, currentTrack and players.
     */
    private static String [] trackPaths = {
        "/beatles.mid",
        "/agua.mid",
        "/explosion.mid"
    };
    // Bit 1: la pista se crea al reproducirla y se libera al cambiar de pista
    private static int [] trackFlags = {
        1,
        1,
        1
    };
    public static boolean enabled = true;
    private static boolean pending;
    private static int trackCount = trackPaths.length;
    // -1: ninguna pista
    private static byte currentTrack = -1;
    private static byte requestedTrack = -1;
    private static boolean repeat;
    private static boolean requestedRepeat;
    /**
     * Long.MAX_VALUE means nothing is scheduled, because the time test in update cannot pass until
     * scheduleTrack sets a real time.
     */
    private static long startTime = Long.MAX_VALUE;
    /**
     * One slot per track; a null slot means the player must be created before it can start.
     */
    private static javax.microedition.media.Player[] players
            = new javax.microedition.media.Player[ trackCount ];


    //<editor-fold defaultstate="collapsed" desc=" MIDI Methods ">

    /**
     * Precarga las pistas que no se crean bajo demanda.
     */
    static void preloadTracks() {
        for (int i = 0; i < trackCount; ++i) {
            // Only tracks without flag value 1 are created and realized here, and any failure is
            // ignored. With all three flags set to 1, every slot is cleared and nothing is
            // preloaded.
            if ((trackFlags[i] & 1) == 0) {
                try {
                    players[i] = javax.microedition.media.Manager.createPlayer(Seawar.ms_vMIDlet.getClass().getResourceAsStream(trackPaths[i]), "audio/midi");
                    players[i].realize();
                } catch (java.lang.Exception ex) {
                }
            } else {
                players[i] = null;
                // This also disarms any scheduled start.
                startTime = Long.MAX_VALUE;
            }
        }
        pending = false;
    }

    /**
     * Inicia la pista solicitada cuando llega su momento.
     */    
    static void update() {
        if (System.currentTimeMillis() >= startTime) {
            // A start is attempted only when enabled, something is pending or repeating, and no
            // player is in the STARTED state.
            if (enabled && (pending || repeat) && (currentTrack == -1 || players[currentTrack] == null || players[currentTrack].getState() != javax.microedition.media.Player.STARTED)) {
                if (pending) {
                    // An on-demand current track is closed and its slot nulled before switching,
                    // while preloaded players are kept for reuse.
                    if (currentTrack != -1 && (trackFlags[currentTrack] & 1) != 0) {
                        try {
                            players[currentTrack].close();
                        } catch (java.lang.Exception ex) {
                            ex.printStackTrace();
                        }
                        players[currentTrack] = null;
                    }
                    currentTrack = requestedTrack;
                    repeat = requestedRepeat;
                }
                // This creates on-demand tracks, and preloaded ones whose creation failed, from
                // the track's resource.
                if (players[currentTrack] == null) {
                    try {
                        players[currentTrack] = 
                                javax.microedition.media.Manager.createPlayer(
                                Seawar.ms_vMIDlet.getClass().getResourceAsStream(trackPaths[currentTrack]), 
                                "audio/midi");
                    } catch (java.lang.Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // If realize throws, the old player is closed and replaced by a fresh one, and
                // realize is tried once more.
                if (players[currentTrack] != null && players[currentTrack].getState() != javax.microedition.media.Player.REALIZED) {                    
                    try {
                        players[currentTrack].realize();
                    } catch (java.lang.Exception ex) {
                        try {
                            players[currentTrack].close();
                            players[currentTrack] = 
                                javax.microedition.media.Manager.createPlayer(
                                    Seawar.ms_vMIDlet.getClass().getResourceAsStream(trackPaths[currentTrack]), 
                                    "audio/midi");
                            players[currentTrack].realize();                            
                        } catch( java.lang.Exception ex2 ){
                            ex2.printStackTrace();
                        }
                    }                   
                }
                try {
                    javax.microedition.media.control.VolumeControl volume = (javax.microedition.media.control.VolumeControl)players[currentTrack]
                            .getControl("VolumeControl");
                    if (volume != null) {
                        // volumeIndex starts at the last table entry, so with {0, 90} the level is
                        // 90. A player without VolumeControl keeps its default level.
                        volume.setLevel( volumeLevels[volumeIndex] );
                    }
                    players[currentTrack].start();
                } catch (java.lang.Exception ex) {
                    ex.printStackTrace();
                }
            }
            // This is cleared whenever the start time has passed, whether or not a track started,
            // so a request that found a player still running is not retried.
            pending = false;
        }
    }

    /**
     * Programa una pista para que empiece tras un retardo.
     * 
     * @param track
     * @param repeatFlag no se usa; la pista nunca se repite
     * @param startTimeDelta retardo en milisegundos
     */
    static void scheduleTrack(byte track, boolean repeatFlag, int startTimeDelta) {
        if (enabled) {
            // repeatFlag is ignored, so after this call update never repeats a track.
            requestedRepeat = false;
            // For example, a delta of 500 ms at time T gives a startTime of T+500, and update
            // calls before then do nothing. While disabled, nothing changes.
            startTime = System.currentTimeMillis() + startTimeDelta;
            requestedTrack = track;
            pending = true;
        }
    }

    /**
     * Detiene la pista en curso.
     */    
    static void stop() {
        if (currentTrack != -1) {
            pending = false;
            // Only a player not in REALIZED state is closed. The finally block nulls an on-demand
            // slot even if close throws, so the next start recreates it.
            if (players[currentTrack] != null && players[currentTrack].getState() != javax.microedition.media.Player.REALIZED) {
                try {
                    players[currentTrack].close();
                } finally {
                    if ((trackFlags[currentTrack] & 1) != 0) {
                        players[currentTrack] = null;
                    }
                }
            }            
            requestedRepeat = false;
            repeat = false;
            // Resetting startTime disarms update. currentTrack keeps its value, so the next switch
            // still handles that track.
            startTime = Long.MAX_VALUE;
            
        }
    }

    //</editor-fold>

}// MidiSoundManager
