// Stand-in for Minecraft's Activity: the named phases a brain can be in.
package net.minecraft.world.entity.schedule;
public class Activity {
    /**
     * Only a subset of real activities.
     */
    public static final Activity f_37978_ = new Activity("core"), f_37979_ = new Activity("idle"), f_37980_ = new Activity("work"), f_37981_ = new Activity("play"), f_37982_ = new Activity("rest"), f_37983_ = new Activity("meet"), f_37984_ = new Activity("panic");
    private final String f_37994_;
    private Activity(String name) { f_37994_ = name; }
    @Override public String toString() { return f_37994_; }
}
