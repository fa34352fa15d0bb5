/*
 * Stand-in for the Wear support library's CanvasWatchFaceService (not served): the host side is not
 * rebuilt. The engine draws on a bitmap-backed surface: invalidate() posts one onDraw on the main
 * looper, as the host's frame callback would. attach() is what the host does to show a face.
 */
package android.support.wearable.watchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    public abstract Engine onCreateEngine();

    public class Engine extends WatchFaceService.Engine {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final BitmapSurface surface = new BitmapSurface();
        private boolean drawPending;

        /** Creates the face on a width x height screen, sizes it, gives it its insets and shows it. */
        public void attach(int width, int height) {
            surface.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            onCreate(surface);
            onSurfaceChanged(surface, PixelFormat.RGBA_8888, width, height);
            onApplyWindowInsets(new WindowInsets.Builder().build());
            onVisibilityChanged(true);
        }

        public Bitmap getSurfaceBitmap() {
            return surface.bitmap;
        }

        public void invalidate() {
            synchronized (surface) {
                if (drawPending) return;
                drawPending = true;
            }
            handler.post(() -> {
                synchronized (surface) {
                    drawPending = false;
                }
                Canvas canvas = surface.lockCanvas();
                if (canvas != null) {
                    onDraw(canvas, surface.getSurfaceFrame());
                    surface.unlockCanvasAndPost(canvas);
                }
            });
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }

    private static final class BitmapSurface implements SurfaceHolder {
        Bitmap bitmap;

        @Override
        public Canvas lockCanvas() {
            return bitmap == null ? null : new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
