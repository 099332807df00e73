/*
 * Stand-in for the device's display surface: on a device a SurfaceView's holder always holds a
 * Surface object, while Robolectric's holder gives null. This shadow keeps Robolectric's holder and
 * hands out one Surface, not yet valid, until a caller reports it created.
 */
package standin;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class SurfaceStandIn extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface();

        @Override public Surface getSurface() {
            return surface;
        }
    };

    @Implementation @Override protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
