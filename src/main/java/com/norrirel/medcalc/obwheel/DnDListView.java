/*
 * A ListView that lets a row be dragged by touching near its left edge, within 1.25 times the
 * width of the dragImage view. On ACTION_DOWN it snapshots the touched row into a floating
 * ImageView added through the WindowManager, moves that image with the finger, and on release
 * removes it and reports the start and end positions to the ItemMoveListener. The ItemDragListener
 * is told when a drag image appears and when it goes away. Touches that start elsewhere get normal
 * ListView handling.
 */
package com.norrirel.medcalc.obwheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class DnDListView extends ListView {
    ImageView dragView;
    int dragPosition;
    int dropPosition;
    int touchOffset;
    boolean handleTouched;
    ItemMoveListener dropListener;
    ListMarker removeListener;
    ItemDragListener dragListener;

    public DnDListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the image's top at the same distance from the finger as when the drag began, using the
     * offset computed on ACTION_DOWN.
     */
    private void updateDragViewPosition(final int y) {
        // Nothing to move when no drag image was created
        if (dragView == null) return;

        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) dragView.getLayoutParams();
        layoutParams.x = 0;
        layoutParams.y = y - touchOffset;

        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(dragView, layoutParams);
    }

    /**
     * Takes a child index relative to the first visible row, not an adapter position.
     */
    private void removeDragView(final int position) {
        if(dragView != null) {
            if (dragListener != null) dragListener.onSecondaryAction(getChildAt(position));
            dragView.setVisibility(GONE);
            final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        // handleTouched stays set for the whole gesture, so later MOVE and UP events are handled
        // here even after the finger leaves the handle area.
        if(action == MotionEvent.ACTION_DOWN && x < findViewById(R.id.dragImage).getWidth() * 1.25) handleTouched = true;

        if(!handleTouched) return super.onTouchEvent(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragPosition = pointToPosition(0, y);

                if(dragPosition == INVALID_POSITION) return true;

                final int currentPosition = dragPosition - getFirstVisiblePosition();

                // touchOffset combines the finger's distance below the row top with the list's
                // on-screen offset (rawY - y), so y - touchOffset is the row top in screen
                // coordinates: with the list 100px down the screen, a touch at y 250 and a row top
                // at 220 give 30 - 100 = -70, and the image is placed at 320.
                touchOffset = y - getChildAt(currentPosition).getTop();
                touchOffset -= ((int) ev.getRawY()) - y;

                // Clears any drag image left from an earlier gesture before a new one is made.
                removeDragView(currentPosition);

                View current = getChildAt(currentPosition);
                if (current == null) break;

                current.setDrawingCacheEnabled(true);
                // The listener runs before the drawing cache is read, so the snapshot is taken
                // after its changes to the row.
                if(dragListener != null) dragListener.onPrimaryAction(current);
                final Bitmap bitmap = Bitmap.createBitmap(current.getDrawingCache());

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

                layoutParams.gravity = Gravity.TOP;
                layoutParams.x = 0;
                layoutParams.y = y - touchOffset;

                layoutParams.height = LayoutParams.WRAP_CONTENT;
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                // The image window takes no focus or touches, so the gesture keeps arriving at
                // this list, and it may be placed anywhere on screen.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                layoutParams.format = PixelFormat.TRANSLUCENT;
                layoutParams.windowAnimations = 0;

                ImageView v = new ImageView(getContext());
                v.setImageBitmap(bitmap);

                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.addView(v, layoutParams);

                dragView = v;

                break;
            case MotionEvent.ACTION_MOVE:
                break;

            // Any action other than DOWN and MOVE, including cancel, ends the drag.
            case MotionEvent.ACTION_UP:
            default:
                handleTouched = false;

                dropPosition = pointToPosition(0, y);

                removeDragView(dragPosition - getFirstVisiblePosition());
                // The move is reported only when both the start point and the release point landed
                // on a row.
                if((dropListener != null) && (dragPosition != INVALID_POSITION) && (dropPosition != INVALID_POSITION)) dropListener.moveItem(dragPosition, dropPosition);

                return true;
        }

        updateDragViewPosition(y);
        return true;
    }

    public void setDragListener(ItemDragListener newInterface) {
        dragListener = newInterface;
    }

    public void setDropListener(ItemMoveListener newInterface) {
        dropListener = newInterface;
    }

    public void setRemoveListener(ListMarker newInterface) {
        removeListener = newInterface;
    }
}
