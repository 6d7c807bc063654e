/*
 * Stand-in (see Manager): a MIDP Player for MIDI data on Java Sound's sequencer and synthesizer,
 * with the VolumeControl it hands out. It keeps the MIDP states the game checks: REALIZED after
 * realize(), STARTED after start(), PREFETCHED after stop() and at the end of the track, which it
 * tells its listeners as END_OF_MEDIA, ready to start again from the beginning; CLOSED after close().
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

import org.microemu.MIDletBridge;

final class MidiPlayer implements Player, VolumeControl, MetaEventListener {
    private final Sequence sequence;
    private final Vector listeners = new Vector();
    private Sequencer sequencer;
    private Synthesizer synthesizer;
    private int state = UNREALIZED;
    private int level = 100;

    MidiPlayer(InputStream stream) throws IOException, MediaException {
        try {
            sequence = MidiSystem.getSequence(stream);
        } catch (InvalidMidiDataException exception) {
            throw new MediaException(exception.toString());
        }
        // The host closes a MIDlet's players when the MIDlet is destroyed.
        MIDletBridge.addMediaPlayer(this);
    }

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            try {
                sequencer = MidiSystem.getSequencer(false);
                synthesizer = MidiSystem.getSynthesizer();
                sequencer.open();
                synthesizer.open();
                sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
                sequencer.setSequence(sequence);
            } catch (MidiUnavailableException exception) {
                throw new MediaException(exception.toString());
            } catch (InvalidMidiDataException exception) {
                throw new MediaException(exception.toString());
            }
            sequencer.addMetaEventListener(this);
            applyLevel();
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            sequencer.start();
            state = STARTED;
        }
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            sequencer.stop();
            state = PREFETCHED;
        }
    }

    /**
     * Does nothing, so the state and the open sequencer stay, where the MMAPI deallocate releases
     * prefetched resources and returns to REALIZED.
     */
    public void deallocate() {
    }

    public synchronized void close() {
        if (state != CLOSED) {
            if (sequencer != null) {
                sequencer.close();
                synthesizer.close();
            }
            state = CLOSED;
            MIDletBridge.removeMediaPlayer(this);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("setMediaTime is not supported");
    }

    public synchronized long getMediaTime() {
        return sequencer == null ? TIME_UNKNOWN : sequencer.getMicrosecondPosition();
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return sequence.getMicrosecondLength();
    }

    public String getContentType() {
        return "audio/midi";
    }

    /**
     * The count is ignored: the track plays once per start and returns to PREFETCHED at its end,
     * where the MMAPI player plays it the set number of times.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        return type.endsWith("VolumeControl") ? this : null;
    }

    /**
     * Muting is ignored and isMuted always answers false, where the MMAPI player silences its
     * output and reports it.
     */
    public void setMute(boolean mute) {
    }

    public boolean isMuted() {
        return false;
    }

    /** Keeps the level within 0 to 100 and sets it as every channel's main volume (controller 7). */
    public synchronized int setLevel(int newLevel) {
        level = Math.max(0, Math.min(100, newLevel));
        applyLevel();
        return level;
    }

    public synchronized int getLevel() {
        return level;
    }

    private void applyLevel() {
        if (synthesizer != null) {
            MidiChannel[] channels = synthesizer.getChannels();
            for (int i = 0; i < channels.length; i++) {
                if (channels[i] != null) {
                    channels[i].controlChange(7, level * 127 / 100);
                }
            }
        }
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
    }

    /**
     * The sequencer tells the end of the sequence, once it has stopped there, as an end of track
     * (meta type 47); it does not pass on the tracks' own.
     */
    public void meta(MetaMessage message) {
        synchronized (this) {
            if (message.getType() != 47 || state != STARTED) {
                return;
            }
            sequencer.setTickPosition(0);
            state = PREFETCHED;
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(getDuration()));
        }
    }
}
