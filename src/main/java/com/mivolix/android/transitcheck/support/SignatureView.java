/*
 * A vertical LinearLayout holding one full-size drawing view that records finger strokes into a
 * single Path. Each touch-down starts a new subpath, and moves append line segments, including
 * points batched in the event history. Only the area just drawn is invalidated. clear resets the
 * path, hasSignature reports whether any touch-down happened since then, and getSignature renders
 * the view into a bitmap.
 */
package com.mivolix.android.transitcheck.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class SignatureView extends LinearLayout {

    private final SignatureCanvas canvas;

    public SignatureView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        canvas = new SignatureCanvas(context);
        addView(canvas);
    }

    public void clear() {
        canvas.clearCanvas();
    }

    public Boolean hasSignature() {
        return canvas.hasDrawn();
    }

    public Bitmap getSignature() {
        return canvas.toBitmap();
    }

    private class SignatureCanvas extends View {

        private final Paint paint;
        private final Path path;
        private final RectF dirtyRect;
        private float lastX, lastY;
        /**
         * Set on touch-down, so a tap without movement already counts as a signature.
         */
        private boolean hasStrokes = false;

        public SignatureCanvas(Context context) {
            super(context);
            paint = new Paint();
            path = new Path();
            dirtyRect = new RectF();

            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The 1.75 padding used in onTouchEvent is half this width, so both edges of a new
            // segment fall inside the redrawn area.
            paint.setStrokeWidth(3.5f);

            setBackgroundColor(Color.WHITE);
            setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            ));
        }

        private void clearCanvas() {
            hasStrokes = false;
            path.reset();
            invalidate();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float eventX = event.getX();
            float eventY = event.getY();
            // Uses getAction rather than the masked action, so extra-pointer events land in
            // default and are not consumed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    hasStrokes = true;
                    path.moveTo(eventX, eventY);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Calls performClick for accessibility, since this view handles touches
                    // itself.
                    performClick();
                    // Seeds the dirty rectangle with the previous point and the current point,
                    // then grows it with each historical point. Example: last (10,10), current
                    // (30,20) and history (5,25) give left 5, top 10, right 30, bottom 25, which
                    // invalidates (3, 8, 31, 26) after the int casts truncate.
                    resetDirty(eventX, eventY);
                    int historySize = event.getHistorySize();
                    for (int i = 0; i < historySize; i++) {
                        float histX = event.getHistoricalX(i);
                        float histY = event.getHistoricalY(i);
                        expandDirty(histX, histY);
                        path.lineTo(histX, histY);
                    }
                    path.lineTo(eventX, eventY);
                    invalidate(
                        (int) (dirtyRect.left - 1.75f),
                        (int) (dirtyRect.top - 1.75f),
                        (int) (dirtyRect.right + 1.75f),
                        (int) (dirtyRect.bottom + 1.75f)
                    );
                    break;
                default:
                    // Returning false for other actions lets them pass to other handlers.
                    return false;
            }
            // The down event also stores its point, so the first move's dirty rectangle starts
            // where the stroke began.
            lastX = eventX;
            lastY = eventY;
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * An else-if is enough because the rectangle already spans the last and current points, so
         * a point cannot fall beyond both sides at once.
         */
        private void expandDirty(float x, float y) {
            if (x < dirtyRect.left) {
                dirtyRect.left = x;
            } else if (x > dirtyRect.right) {
                dirtyRect.right = x;
            }
            if (y < dirtyRect.top) {
                dirtyRect.top = y;
            } else if (y > dirtyRect.bottom) {
                dirtyRect.bottom = y;
            }
        }

        private void resetDirty(float x, float y) {
            dirtyRect.left = Math.min(lastX, x);
            dirtyRect.right = Math.max(lastX, x);
            dirtyRect.top = Math.min(lastY, y);
            dirtyRect.bottom = Math.max(lastY, y);
        }

        boolean hasDrawn() {
            return hasStrokes;
        }

        /**
         * Sized to the current view, so the view must be laid out first; zero width or height
         * makes createBitmap throw. draw includes the white background, so the signature comes out
         * black on white in RGB_565, which has no alpha.
         */
        Bitmap toBitmap() {
            Bitmap output = Bitmap.createBitmap(
                getWidth(), getHeight(), Bitmap.Config.RGB_565
            );
            Canvas canvas = new Canvas(output);
            draw(canvas);
            return output;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Redraws the whole path each time; the rectangle passed to invalidate only limits
            // which pixels are refreshed.
            canvas.drawPath(path, paint);
        }
    }

}
