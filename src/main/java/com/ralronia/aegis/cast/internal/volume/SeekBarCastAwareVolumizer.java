/*
 * Keeps a SeekBar and the volume in sync, sending the volume to the Cast session when one exists
 * and to local volume otherwise. The current VolumeStrategy reports changes through
 * onVolumeChanged, which redraws the bar, and user drags reach the strategy through
 * onProgressChanged. Session start and end swap the strategy. The lifecycle callbacks start and
 * stop the strategy, the bar listener and the session listener, so the object must be added as a
 * lifecycle observer to do anything.
 */
package com.ralronia.aegis.cast.internal.volume;

import android.content.Context;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

import volumecontrol.LocalVolumeMode;
import volumecontrol.RemoteVolumeMode;
import volumecontrol.SessionListener;
import volumecontrol.VolumeStrategy;

public final class SeekBarCastAwareVolumizer
    implements SessionListener<CastSession>, SeekBar.OnSeekBarChangeListener, DefaultLifecycleObserver,
    VolumeStrategy.Listener {

  private final Context context;
  private final SessionManager sessionManager;
  private final SeekBar seekBar;

  private VolumeStrategy volumeMode;

  public SeekBarCastAwareVolumizer(
      @NonNull Context context, @NonNull SessionManager castSessionManager,
      @NonNull SeekBar seekBar) {
    this.context = context;
    this.sessionManager = castSessionManager;
    this.seekBar = seekBar;

    // disable view state saving for seekbar
    seekBar.setSaveEnabled(false);

    // The initial mode is picked once here and not started until onStart. Session events arrive
    // only between onStart and onStop, so the mode changes only within that window.
    this.volumeMode = (castSessionManager.getCurrentCastSession() != null) ?
        new RemoteVolumeMode(castSessionManager.getCurrentCastSession(), this) :
        new LocalVolumeMode(context, this);
  }

  // VolumeMode listener implementation
  @Override
  public void onVolumeChanged(int value, int max) {
    updateSeekBar(value, max);
  }

  // SessionListener implementation
  @Override
  public void onSessionStarted(@NonNull CastSession session, @NonNull String sessionId) {
    // A started session replaces the active mode with a remote one bound to that session; an ended
    // session falls back to local volume.
    switchVolumeMode(new RemoteVolumeMode(session, this));
  }

  @Override
  public void onSessionEnded(@NonNull CastSession session, int error) {
    switchVolumeMode(new LocalVolumeMode(context, this));
  }

  @Override
  public void onSessionResumeFailed(CastSession session, int error) {
    // The remaining session callbacks forward to SessionListener.DefaultImpls and do not switch
    // the volume mode here.
    SessionListener.DefaultImpls.onSessionResumeFailed(this, session, error);
  }

  @Override
  public void onSessionStartFailed(CastSession session, int error) {
    SessionListener.DefaultImpls.onSessionStartFailed(this, session, error);
  }

  @Override
  public void onSessionStarting(CastSession session) {
    SessionListener.DefaultImpls.onSessionStarting(this, session);
  }

  @Override
  public void onSessionResuming(CastSession session, String sessionId) {
    SessionListener.DefaultImpls.onSessionResuming(this, session, sessionId);
  }

  @Override
  public void onSessionResumed(CastSession session, boolean wasSuspended) {
    SessionListener.DefaultImpls.onSessionResumed(this, session, wasSuspended);
  }

  @Override
  public void onSessionEnding(CastSession session) {
    SessionListener.DefaultImpls.onSessionEnding(this, session);
  }

  @Override
  public void onSessionSuspended(CastSession session, int error) {
    SessionListener.DefaultImpls.onSessionSuspended(this, session, error);
  }

  // OnSeekBarChangeListener implementation
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Every change is forwarded regardless of fromUser. Programmatic updates skip this path
    // because updateSeekBar detaches the listener first.
    volumeMode.setVolume(progress);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {

  }

  // DefaultLifecycleObserver implementation
  @Override
  public void onStart(@NonNull LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onStart(owner);

    // The mode starts before the bar listener and session registration; onStop() undoes these steps in
    // the same order.
    volumeMode.start();
    seekBar.setOnSeekBarChangeListener(this);
    sessionManager.addSessionManagerListener(this, CastSession.class);
  }

  @Override
  public void onStop(@NonNull LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onStop(owner);

    volumeMode.stop();
    seekBar.setOnSeekBarChangeListener(null);
    // This must mirror the registration in onStart(), with the same listener and class, so no session
    // events arrive after stop.
    sessionManager.removeSessionManagerListener(this, CastSession.class);
  }

  /**
   * The old mode stops before the new one starts, so only one strategy is reporting to
   * onVolumeChanged at a time.
   */
  private void switchVolumeMode(@NonNull VolumeStrategy mode) {
    volumeMode.stop();
    this.volumeMode = mode;
    volumeMode.start();
  }

  /**
   * Detaching prevents the update from being echoed back as setVolume. setMax runs before
   * setProgress so the progress is not clamped by the old maximum: with an old max of 10, a report
   * of 15 of 20 would otherwise leave the bar at 10.
   */
  private void updateSeekBar(int progress, int maximum) {
    seekBar.setOnSeekBarChangeListener(null);
    seekBar.setMax(maximum);
    seekBar.setProgress(progress);
    seekBar.setOnSeekBarChangeListener(this);
  }
}
