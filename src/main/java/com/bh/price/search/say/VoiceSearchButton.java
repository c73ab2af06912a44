/*
 * Turns touches on an ImageView into voice-record callbacks. A DOWN reports a press once until it
 * is released, and an UP or CANCEL reports a cancel and allows the next press.
 */
package com.bh.price.search.say;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class VoiceSearchButton extends ImageView implements View.OnTouchListener {
  /**
   * Stops repeat pressed callbacks until an UP or CANCEL clears it; it stays false while no
   * listener is set.
   */
  private boolean searching = false;
  private OnVoiceRecordListener mVoiceRecordListener = null;

  public VoiceSearchButton(Context context) {
    super(context);
    init();
  }

  public VoiceSearchButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public VoiceSearchButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public void setOnVoiceRecordListener(OnVoiceRecordListener l) {
    mVoiceRecordListener = l;
  }

  private void init() {
    // The view listens to its own touches, so calling setOnTouchListener elsewhere would replace
    // this and stop all callbacks.
    setOnTouchListener(this);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // DOWN starts a press; UP, or a CANCEL when a parent takes the gesture, ends it.
    if (event.getAction() == MotionEvent.ACTION_DOWN) return handleActionDown();
    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) return handleActionCancel();
    // Other actions, such as MOVE, are not consumed.
    return false;
  }

  private boolean handleActionDown() {
    if (!searching && mVoiceRecordListener != null) {
      mVoiceRecordListener.onVoiceButtonPressed();
      searching = true;
    }
    // Returning true, even with no listener, consumes the DOWN so the view still receives the
    // later UP or CANCEL.
    return true;
  }

  private boolean handleActionCancel() {
    if (mVoiceRecordListener != null) {
      // Called on every UP or CANCEL, even when no press was reported.
      mVoiceRecordListener.onVoiceButtonCancel();
      searching = false;
    }
    return true;
  }

  public static interface OnVoiceRecordListener {
    public void onVoiceButtonPressed();

    public void onVoiceButtonCancel();
  }
}
