package unnamed;

public final class ProxyLayer extends ScriptCommand {
    
    private ScriptCommand target;
    
    public ProxyLayer(ScriptRunner sr, ScriptCommand target) {
        this.target = target;
    }
    
    public final void run2(boolean noTrans) {
        // The finished flag is cleared only here. After that it is only ever set, copied from the
        // target.
        running = noTrans;
        finished = false;
        target.run2(noTrans);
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
