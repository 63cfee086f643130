// Stand-in for Forge's ParallelDispatchEvent: a setup event whose enqueued work runs on the main thread right after the event.
package net.minecraftforge.fml.event.lifecycle;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.event.IModBusEvent;
public class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final ModContainer container;
    private final List<Runnable> work = new ArrayList<>();
    public ParallelDispatchEvent(ModContainer container) { this.container = container; }
    public ModContainer getContainer() { return container; }
    public CompletableFuture<Void> enqueueWork(Runnable work) { return enqueueWork(() -> { work.run(); return null; }); }
    /**
     * Work runs only when runEnqueuedWork is called; Forge hands it to its own deferred work
     * queue, which the loader runs.
     */
    public <T> CompletableFuture<T> enqueueWork(Supplier<T> work) {
        CompletableFuture<T> f = new CompletableFuture<>();
        this.work.add(() -> { try { f.complete(work.get()); } catch (RuntimeException e) { f.completeExceptionally(e); throw e; } });
        return f;
    }
    public void runEnqueuedWork() { List<Runnable> w = new ArrayList<>(work); work.clear(); w.forEach(Runnable::run); }
}
