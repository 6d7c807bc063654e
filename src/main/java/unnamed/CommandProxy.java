/*
 * Wraps another ScriptCommand and passes setRunning, poll and onKey on to it. After each passed
 * call it copies the target's finished flag onto itself, so callers can watch the proxy as they
 * would watch the target.
 */
package unnamed;

public final class CommandProxy extends ScriptCommand {
    
    private ScriptCommand target;
    
    public CommandProxy(ScriptRunner sr, ScriptCommand target) {
        this.target = target;
    }
    
    public final void setRunning(boolean running) {
        // The finished flag is cleared only here. After that it is only ever set, copied from the
        // target.
        this.running = running;
        finished = false;
        target.setRunning(running);
        syncFlags();
    }

    public final void poll() {
        target.poll();
        syncFlags();
    }
    
    public final void onKey(int skey) {
        target.onKey(skey); 
        syncFlags();
    }
    
    private void syncFlags() {
        if (target.finished) finished = true;
    }
}
