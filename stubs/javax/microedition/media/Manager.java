/*
 * Stand-in for the phone's MIDP media player (the MMAPI Manager), built in front of MicroEmulator
 * 2.0.4's own. That one's MIDI player answers 0 to every VolumeControl.setLevel and closes itself
 * at the end of a track, where a phone's player stays PREFETCHED and can start again, so the game
 * could neither set its volume nor loop its music. Only what the game calls is here:
 * createPlayer(InputStream, "audio/midi"), played through Java Sound (see MidiPlayer).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        // Only audio/midi plays here; the MMAPI Manager accepts whatever types the device
        // supports.
        if (!"audio/midi".equals(type)) {
            throw new MediaException("unsupported content type " + type);
        }
        return new MidiPlayer(stream);
    }
}
