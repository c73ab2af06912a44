package com.bh.price.search.say;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class VoiceSearchButton extends ImageView implements View.OnTouchListener {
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
    setOnTouchListener(this);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Only DOWN and UP are handled; other actions, such as ACTION_CANCEL, return false and leave
    // searching set, so a gesture aborted by a parent never calls onVoiceButtonCancel.
    if (event.getAction() == MotionEvent.ACTION_DOWN) return handleActionDown();
    else if (event.getAction() == MotionEvent.ACTION_UP) return handleActionCancel();
    return false;
  }

  private boolean handleActionDown() {
    // The searching flag blocks a second onVoiceButtonPressed until an UP arrives; with no
    // listener set the flag stays false.
    if (!searching && mVoiceRecordListener != null) {
      mVoiceRecordListener.onVoiceButtonPressed();
      searching = true;
    }
    // Returning true consumes DOWN so this view keeps receiving the matching UP.
    return true;
  }

  private boolean handleActionCancel() {
    if (mVoiceRecordListener != null) {
      // Called on every UP, even when no press was reported.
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
