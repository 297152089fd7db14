package ca.evvavik.project;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL host. No GL thread or GPU runs under Robolectric, so the surface view hands
 * the renderer its surface calls in setRenderer and one frame on each requestRender, on a GL10 that
 * draws nothing; the app's own 20 ms loop then drives the game frame by frame.
 */
@Implements(GLSurfaceView.class)
public class GLStandIn extends ShadowSurfaceView {
    /**
     * Every call returns null, so a GL10 method with a primitive return type would throw a
     * NullPointerException when unboxed here.
     */
    static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

    private GLSurfaceView.Renderer renderer;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        renderer.onSurfaceCreated(NO_GL, null);
        // The size is read from MainActivity's statics when setRenderer runs, so it is whatever
        // they hold at that moment.
        renderer.onSurfaceChanged(NO_GL, MainActivity.screenWidth, MainActivity.screenHeight);
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        // This needs setRenderer to have run first, or renderer is still null.
        renderer.onDrawFrame(NO_GL);
    }
}
