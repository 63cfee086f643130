// Stand-in for Forge's Capability: a named key for what a provider offers.
package net.minecraftforge.common.capabilities;
public final class Capability<T> {
    private final String name;
    Capability(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
