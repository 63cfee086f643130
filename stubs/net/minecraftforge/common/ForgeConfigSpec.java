// Stand-in for Forge's ForgeConfigSpec: typed values over a night-config config; missing or invalid entries are corrected to their defaults, out-of-range numbers clamped to the range, unknown ones removed.
package net.minecraftforge.common;
import com.electronwill.nightconfig.core.*;
import com.electronwill.nightconfig.core.file.FileConfig;
import java.util.*;
import java.util.function.*;
import net.minecraftforge.fml.config.IConfigSpec;
public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final Config spec;
    private final Map<List<String>, String> levelComments;
    private final List<ConfigValue<?>> values;
    private CommentedConfig childConfig;
    private ForgeConfigSpec(Config spec, Map<List<String>, String> levelComments, List<ConfigValue<?>> values) {
        this.spec = spec; this.levelComments = levelComments; this.values = values;
    }
    public UnmodifiableConfig getSpec() { return spec.unmodifiable(); }
    public boolean isLoaded() { return childConfig != null; }
    public void setConfig(CommentedConfig config) {
        childConfig = config;
        // Unlike Forge, which logs a warning naming the file and each corrected entry, this
        // corrects the config silently.
        if (config != null && !isCorrect(config)) { correct(config); if (config instanceof FileConfig f) f.save(); }
        afterReload();
    }
    @Override public void acceptConfig(CommentedConfig data) { setConfig(data); }
    @Override public void afterReload() { values.forEach(ConfigValue::clearCache); }
    /**
     * With no config loaded this does nothing, while Forge fails with a null check.
     */
    public void save() { if (childConfig instanceof FileConfig f) f.save(); }
    @Override public boolean isCorrect(CommentedConfig config) { return correct(spec, config, new ArrayList<>(), true) == 0; }
    @Override public int correct(CommentedConfig config) { return correct(spec, config, new ArrayList<>(), false); }
    /**
     * Ignores all whitespace and treats null as empty text, whereas Forge only evens out line
     * endings, so there comments differing only in spacing count as changed.
     */
    private static boolean same(String a, String b) {
        return (a == null ? "" : a.replaceAll("\\s", "")).equals(b == null ? "" : b.replaceAll("\\s", ""));
    }
    private int correct(UnmodifiableConfig spec, CommentedConfig config, List<String> path, boolean dry) {
        int n = 0;
        Map<String, Object> have = config.valueMap();
        for (Map.Entry<String, Object> e : spec.valueMap().entrySet()) {
            String key = e.getKey();
            Object want = e.getValue(), value = have.get(key);
            path.add(key);
            String comment;
            if (want instanceof UnmodifiableConfig sub) {
                if (value instanceof CommentedConfig c) n += correct(sub, c, path, dry);
                else {
                    if (dry) return 1;
                    CommentedConfig c = config.createSubConfig();
                    have.put(key, c);
                    // The values filled in inside the new section are not added to the count here;
                    // Forge adds them to the one for the section.
                    correct(sub, c, path, false);
                    n++;
                }
                comment = levelComments.get(path);
            } else {
                ValueSpec vs = (ValueSpec) want;
                if (!vs.test(value)) {
                    if (dry) return 1;
                    have.put(key, vs.correct(value));
                    n++;
                }
                comment = vs.comment;
            }
            if (comment != null && !same(comment, config.getComment(key))) {
                if (dry) return 1;
                config.setComment(key, comment);
            }
            path.remove(path.size() - 1);
        }
        for (Iterator<String> it = have.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (spec.valueMap().containsKey(key)) continue;
            if (dry) return 1;
            it.remove();
            config.removeComment(key);
            n++;
        }
        return n;
    }
    public static class ValueSpec {
        final String comment;
        private final Supplier<?> def;
        private final Predicate<Object> validator;
        private final Function<Object, Object> corrector;
        ValueSpec(String comment, Supplier<?> def, Predicate<Object> validator, Function<Object, Object> corrector) {
            this.comment = comment; this.def = def; this.validator = validator; this.corrector = corrector;
        }
        public String getComment() { return comment; }
        public Object getDefault() { return def.get(); }
        public boolean test(Object value) { return validator.test(value); }
        public Object correct(Object value) { return corrector == null ? def.get() : corrector.apply(value); }
    }
    public static class Builder {
        private final Config spec = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;
        private List<String> split(String path) { return Arrays.asList(path.split("\\.")); }
        private List<String> full(List<String> path) { List<String> l = new ArrayList<>(currentPath); l.addAll(path); return l; }
        private <V extends ConfigValue<?>> V add(List<String> path, ValueSpec vs, V value) {
            if (spec.contains(path)) throw new IllegalArgumentException("Config value " + path + " defined twice");
            spec.set(path, vs);
            values.add(value);
            comment = null;
            return value;
        }
        private ValueSpec vs(Supplier<?> def, Predicate<Object> validator) { return new ValueSpec(comment, def, validator, null); }
        /**
         * Both overloads replace any earlier comment here; in Forge repeated calls add further
         * lines, and a null line is rejected.
         */
        public Builder comment(String comment) { this.comment = comment; return this; }
        public Builder comment(String... comment) { this.comment = String.join("\n", comment); return this; }
        /**
         * Ignored here; Forge stores the translation key for the next value or section.
         */
        public Builder translation(String translationKey) { return this; }
        /**
         * Ignored here; Forge marks the next value as needing a world restart.
         */
        public Builder worldRestart() { return this; }
        public Builder push(String path) { return push(split(path)); }
        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment != null) { levelComments.put(new ArrayList<>(currentPath), comment); comment = null; }
            return this;
        }
        public Builder pop() { return pop(1); }
        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + currentPath.size() + " exist");
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }
        public <T> ConfigValue<T> define(String path, T defaultValue) { return define(split(path), defaultValue); }
        public <T> ConfigValue<T> define(List<String> path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isAssignableFrom(o.getClass()));
        }
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) { return define(split(path), defaultValue, validator); }
        public <T> ConfigValue<T> define(List<String> path, T defaultValue, Predicate<Object> validator) { return define(path, () -> defaultValue, validator); }
        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) { return define(split(path), defaultSupplier, validator); }
        public <T> ConfigValue<T> define(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            List<String> p = full(path);
            return add(p, vs(defaultSupplier, validator), new ConfigValue<>(p, defaultSupplier));
        }
        public BooleanValue define(String path, boolean defaultValue) { return define(split(path), defaultValue); }
        public BooleanValue define(List<String> path, boolean defaultValue) {
            List<String> p = full(path);
            // Only the exact lowercase strings "true" and "false" pass here; Forge accepts those
            // strings in any case.
            return add(p, vs(() -> defaultValue, o -> o instanceof Boolean || "true".equals(o) || "false".equals(o)), new BooleanValue(p, () -> defaultValue));
        }
        private static <N extends Comparable<? super N>> Predicate<Object> range(Class<N> c, N min, N max) {
            return o -> c.isInstance(o) && c.cast(o).compareTo(min) >= 0 && c.cast(o).compareTo(max) <= 0;
        }
        private static <N extends Comparable<? super N>> Function<Object, Object> clamp(Class<N> c, N min, N max, N def) {
            return o -> { if (c == Long.class && o instanceof Integer i) o = i.longValue(); if (!c.isInstance(o)) return def; N v = c.cast(o); return v.compareTo(min) < 0 ? min : v.compareTo(max) > 0 ? max : v; };
        }
        private ValueSpec vs(Supplier<?> def, Predicate<Object> validator, Function<Object, Object> fix) { return new ValueSpec(comment, def, validator, fix); }
        public IntValue defineInRange(String path, int defaultValue, int min, int max) { return defineInRange(split(path), defaultValue, min, max); }
        public IntValue defineInRange(List<String> path, int defaultValue, int min, int max) {
            List<String> p = full(path);
            return add(p, vs(() -> defaultValue, range(Integer.class, min, max), clamp(Integer.class, min, max, defaultValue)), new IntValue(p, () -> defaultValue));
        }
        public LongValue defineInRange(String path, long defaultValue, long min, long max) { return defineInRange(split(path), defaultValue, min, max); }
        public LongValue defineInRange(List<String> path, long defaultValue, long min, long max) {
            List<String> p = full(path);
            Predicate<Object> r = range(Long.class, min, max);
            return add(p, vs(() -> defaultValue, o -> r.test(o instanceof Integer i ? (Object) i.longValue() : o), clamp(Long.class, min, max, defaultValue)), new LongValue(p, () -> defaultValue));
        }
        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) { return defineInRange(split(path), defaultValue, min, max); }
        public DoubleValue defineInRange(List<String> path, double defaultValue, double min, double max) {
            List<String> p = full(path);
            return add(p, vs(() -> defaultValue, range(Double.class, min, max), clamp(Double.class, min, max, defaultValue)), new DoubleValue(p, () -> defaultValue));
        }
        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) { return defineEnum(split(path), defaultValue, defaultValue.getDeclaringClass().getEnumConstants()); }
        @SafeVarargs public final <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue, V... acceptableValues) { return defineEnum(split(path), defaultValue, acceptableValues); }
        public <V extends Enum<V>> EnumValue<V> defineEnum(List<String> path, V defaultValue, V[] acceptableValues) {
            List<String> p = full(path);
            Class<V> clazz = defaultValue.getDeclaringClass();
            List<V> ok = Arrays.asList(acceptableValues);
            Predicate<Object> valid = o -> o instanceof Enum<?> e ? ok.contains(e)
                    : o instanceof String s && ok.stream().anyMatch(v -> v.name().equalsIgnoreCase(s));
            return add(p, new ValueSpec(comment, () -> defaultValue.name(), valid, null), new EnumValue<>(p, () -> defaultValue, clazz));
        }
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) { return defineList(split(path), () -> defaultValue, elementValidator, false); }
        public <T> ConfigValue<List<? extends T>> defineList(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator) { return defineList(path, () -> defaultValue, elementValidator, false); }
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) { return defineList(split(path), () -> defaultValue, elementValidator, true); }
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) { return defineList(path, defaultSupplier, elementValidator, true); }
        private <T> ConfigValue<List<? extends T>> defineList(List<String> path, Supplier<List<? extends T>> def, Predicate<Object> element, boolean allowEmpty) {
            List<String> p = full(path);
            Predicate<Object> valid = o -> o instanceof List<?> l && (allowEmpty || !l.isEmpty()) && l.stream().allMatch(element);
            Function<Object, Object> fix = o -> {
                if (!(o instanceof List<?> l)) return def.get();
                List<Object> kept = new ArrayList<>(l);
                kept.removeIf(element.negate());
                return kept.isEmpty() && !allowEmpty ? def.get() : kept;
            };
            return add(p, new ValueSpec(comment, def, valid, fix), new ConfigValue<>(p, def));
        }
        /**
         * A comment set after the last value or section is dropped silently here; Forge throws on
         * such leftover builder state.
         */
        public ForgeConfigSpec build() {
            ForgeConfigSpec s = new ForgeConfigSpec(spec, levelComments, values);
            values.forEach(v -> v.spec = s);
            return s;
        }
    }
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private T cached;
        ForgeConfigSpec spec;
        ConfigValue(List<String> path, Supplier<T> defaultSupplier) { this.path = path; this.defaultSupplier = defaultSupplier; }
        public List<String> getPath() { return new ArrayList<>(path); }
        @Override public T get() {
            if (spec == null || spec.childConfig == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            if (cached == null) cached = getRaw(spec.childConfig, path, defaultSupplier);
            return cached;
        }
        protected T getRaw(Config config, List<String> path, Supplier<T> defaultSupplier) {
            T v = config.get(path);
            return v == null ? defaultSupplier.get() : v;
        }
        public T getDefault() { return defaultSupplier.get(); }
        public void save() { spec.save(); }
        public void set(T value) {
            if (spec == null || spec.childConfig == null) throw new IllegalStateException("Cannot set config value before config is loaded.");
            spec.childConfig.set(path, value instanceof Enum<?> e ? e.name() : value);
            cached = value;
        }
        public void clearCache() { cached = null; }
    }
    public static class ComparableValue<T extends Comparable<? super T>> extends ConfigValue<T> {
        ComparableValue(List<String> path, Supplier<T> def) { super(path, def); }
    }
    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> def) { super(path, def); }
        @Override protected Boolean getRaw(Config c, List<String> p, Supplier<Boolean> d) {
            Object v = c.get(p);
            return v instanceof Boolean b ? b : v instanceof String s ? Boolean.valueOf(s) : d.get();
        }
    }
    public static class IntValue extends ComparableValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> def) { super(path, def); }
        @Override protected Integer getRaw(Config c, List<String> p, Supplier<Integer> d) { return c.get(p) instanceof Number n ? n.intValue() : d.get(); }
    }
    public static class LongValue extends ComparableValue<Long> {
        LongValue(List<String> path, Supplier<Long> def) { super(path, def); }
        @Override protected Long getRaw(Config c, List<String> p, Supplier<Long> d) { return c.get(p) instanceof Number n ? n.longValue() : d.get(); }
    }
    public static class DoubleValue extends ComparableValue<Double> {
        DoubleValue(List<String> path, Supplier<Double> def) { super(path, def); }
        @Override protected Double getRaw(Config c, List<String> p, Supplier<Double> d) { return c.get(p) instanceof Number n ? n.doubleValue() : d.get(); }
    }
    public static class EnumValue<T extends Enum<T>> extends ComparableValue<T> {
        private final Class<T> clazz;
        EnumValue(List<String> path, Supplier<T> def, Class<T> clazz) { super(path, def); this.clazz = clazz; }
        @Override protected T getRaw(Config c, List<String> p, Supplier<T> d) {
            Object v = c.get(p);
            if (clazz.isInstance(v)) return clazz.cast(v);
            for (T t : clazz.getEnumConstants()) if (t.name().equalsIgnoreCase(String.valueOf(v))) return t;
            return d.get();
        }
    }
}
