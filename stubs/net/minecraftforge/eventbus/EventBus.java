// Stand-in for Forge's EventBus: listeners in priority order; a lambda's event type, when not given, is learnt from the cast its glue code makes.
package net.minecraftforge.eventbus;
import java.lang.reflect.*;
import java.util.*;
import java.util.function.Consumer;
import java.util.regex.*;
import net.minecraftforge.eventbus.api.*;
public class EventBus implements IEventBus {
    private static final Pattern CAST = Pattern.compile("cannot be cast to class (\\S+)");
    private static final class Listener {
        final Object owner; final EventPriority priority; final boolean receiveCanceled; Class<?> type; final Consumer<Event> call;
        Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call) {
            this.owner = owner; this.priority = priority; this.receiveCanceled = receiveCanceled; this.type = type; this.call = call;
        }
    }
    private final List<Listener> listeners = new ArrayList<>();
    private volatile Listener[] sorted = new Listener[0];
    private synchronized void add(Listener l) {
        listeners.add(l);
        List<Listener> s = new ArrayList<>(listeners);
        s.sort(Comparator.comparing(x -> x.priority));
        sorted = s.toArray(new Listener[0]);
    }
    @Override public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> c = isClass ? (Class<?>) target : target.getClass();
        for (Class<?> k = c; k != null && k != Object.class; k = isClass ? null : k.getSuperclass())
            for (Method m : k.getDeclaredMethods()) {
                SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
                if (s == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
                m.setAccessible(true);
                Object self = isClass ? null : target;
                add(new Listener(target, s.priority(), s.receiveCanceled(), m.getParameterTypes()[0], e -> invoke(m, self, e)));
            }
    }
    private static void invoke(Method m, Object self, Event e) {
        try { m.invoke(self, e); }
        catch (InvocationTargetException x) { throw EventBus.<RuntimeException>sneaky(x.getCause()); }
        catch (IllegalAccessException x) { throw new IllegalStateException(x); }
    }
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> X sneaky(Throwable t) throws X { throw (X) t; }
    @Override public <T extends Event> void addListener(Consumer<T> consumer) { addListener(EventPriority.NORMAL, false, null, consumer); }
    @Override public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) { addListener(priority, false, null, consumer); }
    @Override public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) { addListener(priority, receiveCancelled, null, consumer); }
    @SuppressWarnings("unchecked")
    @Override public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(consumer, priority, receiveCancelled, eventType, (Consumer<Event>) consumer));
    }
    @Override public synchronized void unregister(Object object) {
        if (listeners.removeIf(l -> l.owner == object)) sorted = sorted.length == 0 ? sorted
                : Arrays.stream(sorted).filter(l -> l.owner != object).toArray(Listener[]::new);
    }
    @Override public boolean post(Event event) {
        for (Listener l : sorted) {
            if (l.type != null && !l.type.isInstance(event)) continue;
            if (event.isCanceled() && !l.receiveCanceled) continue;
            event.setPhase(l.priority);
            if (l.type != null) { l.call.accept(event); continue; }
            // A listener added without an event type gets every event until it fails: a
            // ClassCastException raised by the call itself, not inside the listener, is swallowed
            // and the class named in its message becomes the listener's type, so that first
            // mismatched event is skipped for it. Forge instead works the type out from the
            // lambda's generic signature when the listener is added. An exception thrown inside
            // the listener is rethrown.
            try { l.call.accept(event); }
            catch (ClassCastException x) {
                StackTraceElement[] st = x.getStackTrace();
                if (st.length == 0 || !st[0].getClassName().equals(EventBus.class.getName())) throw x;
                Matcher m = CAST.matcher(String.valueOf(x.getMessage()));
                if (m.find()) try { l.type = Class.forName(m.group(1), false, l.owner.getClass().getClassLoader()); } catch (ClassNotFoundException ignored) {}
            }
        }
        return event.isCancelable() && event.isCanceled();
    }
}
