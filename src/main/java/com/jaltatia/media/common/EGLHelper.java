/*
 * Sets up and tears down EGL for one GLES 2 drawing thread. initEgl picks the display, an RGBA
 * 8888 ES 2 config and a context. createWindowSurface wraps a SurfaceTexture and binds it with the
 * context to the calling thread, swapBuffers presents, and destroySurface and deinitEgl release in
 * reverse order. Because eglMakeCurrent binds to the calling thread, these calls belong on the one
 * thread that draws.
 */
package com.jaltatia.media.common;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * EGL for a GL thread of its own: one display and GLES 2 context, and a window surface on a
 * SurfaceTexture that is made current.
 */
public class EGLHelper {
    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLConfig mEglConfig;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;

    public void initEgl() {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version goes into version[0] and the minor into version[1].
        EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);

        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config; that first one is the config used for both context
        // and surfaces.
        EGL14.eglChooseConfig(mEglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0);
        mEglConfig = configs[0];

        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (mEglContext == null || mEglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: " + EGL14.eglGetError());
        }
    }

    public void createWindowSurface(SurfaceTexture surfaceTexture) {
        // Drops any earlier surface first, so at most one window surface exists and a new
        // SurfaceTexture replaces the old one.
        destroySurface();
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, mEglConfig, surfaceTexture, surfaceAttribs, 0);
        EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
    }

    public void swapBuffers() {
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    public void destroySurface() {
        if (mEglSurface != EGL14.EGL_NO_SURFACE) {
            // The surface is unbound from the current thread before it is destroyed.
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    public void deinitEgl() {
        destroySurface();
        if (mEglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = EGL14.EGL_NO_CONTEXT;
        }
        // Runs after the surface and context are gone, leaving the helper ready for another
        // initEgl.
        EGL14.eglTerminate(mEglDisplay);
        mEglDisplay = EGL14.EGL_NO_DISPLAY;
    }
}
