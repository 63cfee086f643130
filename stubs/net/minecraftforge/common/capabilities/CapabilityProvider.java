// Stand-in for Forge's CapabilityProvider: base of entities and block entities; offers no capability unless a subclass does (no attached capabilities).
package net.minecraftforge.common.capabilities;
import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;
public abstract class CapabilityProvider<B extends ICapabilityProviderImpl<B>> implements ICapabilityProviderImpl<B> {
    private boolean valid = true;
    /**
     * Unlike Forge, the base class and laziness flag are ignored here.
     */
    protected CapabilityProvider(Class<B> baseClass) {}
    protected CapabilityProvider(Class<B> baseClass, boolean isLazy) {}
    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return LazyOptional.empty(); }
    @Override public void invalidateCaps() { valid = false; }
    @Override public void reviveCaps() { valid = true; }
    protected boolean isCapsValid() { return valid; }
}
