// Stand-in for Mixin's CallbackInfo: lets a cancellable injection cancel its target.
package org.spongepowered.asm.mixin.injection.callback;
public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;
    public CallbackInfo(String name, boolean cancellable) { this.name = name; this.cancellable = cancellable; }
    public String getId() { return name; }
    public boolean isCancellable() { return cancellable; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() {
        // Mixin throws its own CancellationException here, but this stub throws
        // IllegalStateException.
        if (!cancellable) throw new IllegalStateException("The call " + name + " is not cancellable.");
        cancelled = true;
    }
}
