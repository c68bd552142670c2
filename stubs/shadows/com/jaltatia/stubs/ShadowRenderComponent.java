package com.jaltatia.stubs;

import com.jaltatia.applibs.util.NativeMemory;
import com.jaltatia.media.rendercomponent.RenderComponent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in (stubs/) for TPMediaKit's native render adapter, which can't be had. Its pointer names
 * the RenderComponent in NativeMemory, so the engine stand-in reaches the component (for
 * onGetSyncInfo) through the pointer it is handed.
 */
@Implements(RenderComponent.class)
public class ShadowRenderComponent {
    @RealObject
    private RenderComponent mRealComponent;

    /** The RenderComponent behind a render adapter pointer, or null once it is deinitialised. */
    public static RenderComponent component(long renderAdapter) {
        Object object = NativeMemory.object(renderAdapter);
        return object instanceof RenderComponent ? (RenderComponent) object : null;
    }

    @Implementation
    protected long constructNative() {
        return NativeMemory.register(mRealComponent);
    }

    @Implementation
    protected void deinitNative(long nativePointer) {
        NativeMemory.free(nativePointer);
    }

    @Implementation
    protected void finalizeNative(long nativePointer) {
        NativeMemory.free(nativePointer);
    }
}
