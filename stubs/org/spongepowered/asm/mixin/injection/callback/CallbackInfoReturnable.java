// Stand-in for Mixin's CallbackInfoReturnable: the return value an injection may read and replace.
package org.spongepowered.asm.mixin.injection.callback;
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;
    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) { super(name, cancellable); this.returnValue = returnValue; }
    public R getReturnValue() { return returnValue; }
    public void setReturnValue(R returnValue) { super.cancel(); this.returnValue = returnValue; }
}
