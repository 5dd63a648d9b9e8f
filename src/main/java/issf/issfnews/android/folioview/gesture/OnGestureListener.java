/*
 * Defines the listener contract for a custom gesture detector. It has tap, press, fling and
 * up/down callbacks modelled on Android's GestureDetector, plus a three-step scroll negotiation
 * (canScroll, allowScroll, doScroll) that passes integer 2D vectors. Vector2D is an
 * android.graphics.Point used for directions and deltas, and ScrollDescriptor pairs a requested
 * delta with the part already consumed. SimpleOnGestureListener supplies inert defaults for every
 * callback and also implements the platform double-tap interface.
 */
package issf.issfnews.android.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener {

    class Vector2D extends Point {
        public Vector2D(int x, int y) {
            super(x, y);
        }

        /**
         * Copies the coordinates into a new instance, so later changes to either vector do not
         * affect the other.
         */
        public Vector2D(Vector2D copy) {
            super(copy.x, copy.y);
        }
    }

    class ScrollDescriptor {
        /**
         * Both vectors start at (0, 0), and each descriptor gets its own instances because the
         * initializers run once per object.
         */
        public Vector2D delta = new Vector2D(0, 0);
        public Vector2D consumed = new Vector2D(0, 0);
    }

    ScrollDescriptor canScroll(Vector2D direction);

    Vector2D allowScroll(Vector2D direction);

    Vector2D doScroll(Vector2D direction, Vector2D delta, ScrollDescriptor descriptor);


    class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {

        @Override
        public ScrollDescriptor canScroll(Vector2D direction) {
            return null;
        }

        @Override
        public Vector2D allowScroll(Vector2D direction) {
            return direction;
        }

        @Override
        public Vector2D doScroll(Vector2D direction, Vector2D delta, ScrollDescriptor descriptor) {
            return null;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onUp(MotionEvent event) {
            return false;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return false;
        }
    }

    boolean onDown(MotionEvent event);

    boolean onUp(MotionEvent event);

    void onCancel();

    void onShowPress(MotionEvent event);

    boolean onSingleTapUp(MotionEvent event);

    void onLongPress(MotionEvent event);

    boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY);

}
