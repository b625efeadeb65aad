/*
 * A board view that redraws itself once per display frame and turns vertical swipes into
 * board-flip requests. A frame callback is posted when the board is ready or the touch listener is
 * attached. Each doFrame re-posts itself and requests an invalidate while the inherited
 * inputLocked flag is false, and clearInputLock removes any pending callback. Every touch goes
 * first to a gesture handler and then to the base view's normal dispatch.
 */
package com.brarato.musca.chess.boardcomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;

import com.brarato.musca.chess.boardcomponent.events.BeforeFlipBoardEvent;

import app.chess.view.BoardView;

import gesture.GestureListener;
import gesture.GestureHandler;

import app.util.AppUtils;

/**
 * Board view redrawn on every frame through the choreographer.
 **/
public class JellyBeanBoardComponentView extends BoardView implements Choreographer.FrameCallback {
    private GestureHandler gestureHandler;

    public JellyBeanBoardComponentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setUpTouchListener() {
        // A fresh handler is created on each call, replacing any earlier one.
        gestureHandler = new GestureHandler();

        gestureHandler.setListener(new GestureListener() {
            @Override
            public boolean onSwipeUp(MotionEvent event) {
                // A swipe up and a swipe down post the same event; returning false
                // leaves the touch unconsumed.
                AppUtils.postEvent(new BeforeFlipBoardEvent());

                return false;
            }

            @Override
            public boolean onSwipeDown(MotionEvent event) {
                AppUtils.postEvent(new BeforeFlipBoardEvent());

                return false;
            }
        });
    }

    @Override
    protected void clearInputLock() {
        super.clearInputLock();

        // Errors from the removal are swallowed, so clearing the lock still completes.
        try {
            Choreographer.getInstance().removeFrameCallback(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onBoardReady() {
        Choreographer.getInstance().postFrameCallback(JellyBeanBoardComponentView.this);
    }

    @Override
    protected void attachTouchListener() {
        // - choreographer is used to redraw the view on every frame
        Choreographer.getInstance().postFrameCallback(JellyBeanBoardComponentView.this);

        // - init here touch listener
        super.attachTouchListener();
        // The gesture handler exists only after this runs; touches that arrive earlier reach
        // dispatchTouchEvent with a null handler.
        setUpTouchListener();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            gestureHandler.handleTouchEvent(event);
        } catch (Exception e) {
            // A null handler makes the call above throw, and the handler is then created here. The
            // current touch is not replayed, and any other exception from the handler is ignored.
            if (gestureHandler == null) {
                // - not initialized yet - try again
                setUpTouchListener();
            }
        }

        // The base view always receives the event, whatever the gesture handler did with it.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!inputLocked) {
            // Each posted frame callback runs only once, so re-posting here keeps the redraw loop
            // going. The loop stops on the first frame that finds input locked.
            Choreographer.getInstance().postFrameCallback(this);
            // -- trigger redraw board
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.drawBoard(canvas);
    }
}
