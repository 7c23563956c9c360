/*
 * Shows the current Cast session's status line, the device name, a stop control and a disconnect
 * (recast) control, routing every click through one ClickHandler. setCastContext must be called
 * before any click or updateStatus call, and setCastVideoPlayerListener before the disconnect
 * control is tapped, because both fields are read without null checks. updateStatus compares the
 * caller's playback info with the one stored in the receiver's media custom data and shows either
 * the status text or the recast control.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import app.util.AppLog;

import app.hls.LicenseMetadata;

import org.json.JSONObject;

import com.ralronia.aegis.R;

/*
 * Shows the cast connection status and the name of the connected device.
 */
public class CastConnectView extends FrameLayout {

  /**
   * listener to handle click on ui item.
   */

  private final class ClickHandler implements OnClickListener {

    /**
     * Dispatches by view identity. The root view also gets this handler but matches no branch, so
     * a tap outside the child views does nothing.
     */
    @Override
    public void onClick(View view) {
      if (view == stopView) {
        stopCasting();
      } else if (view == disconnectView) {
        handleDisconnect();
      } else if (view == deviceNameText || view == container) {
        try {
          // Any break in this chain, such as no session, no media info, no custom data or no
          // "meta" key, throws and is caught below. The expanded controls therefore open only
          // while media carrying license metadata is loaded.
          JSONObject jsonObject = castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getCustomData();
          new LicenseMetadata(jsonObject.getString("meta"));
          Intent controllers = new Intent(context, CustomExpandedControlsActivity.class);
          context.startActivity(controllers);
        } catch (Exception e) {
          // nothing to do here
        }
      }
    }
  }
  private final Context context;
  private CastContext castContext;

  private CastVideoPlayerListener castVideoPlayerListener;

  private final LinearLayout container;
  private final View stopView;
  private final View disconnectView;
  private final TextView statusText;

  private final TextView deviceNameText;

  public CastConnectView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Inflates cast_connect into this view itself. The status text, device name and container are
   * made visible here whatever the layout declares.
   */
  public CastConnectView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    ClickHandler clickHandler = new ClickHandler();

    LayoutInflater.from(context).inflate(R.layout.cast_connect, this);

    container = findViewById(R.id.container);
    container.setVisibility(VISIBLE);
    container.setOnClickListener(clickHandler);

    disconnectView = findViewById(R.id.disconnectView);
    disconnectView.setOnClickListener(clickHandler);

    stopView = findViewById(R.id.stopView);
    stopView.setOnClickListener(clickHandler);
    statusText = findViewById(R.id.statusText);
    statusText.setVisibility(VISIBLE);
    deviceNameText = findViewById(R.id.deviceNameText);
    deviceNameText.setVisibility(VISIBLE);
    deviceNameText.setOnClickListener(clickHandler);

    setOnClickListener(clickHandler);

    this.context = context;
  }

  private void stopCasting() {
    castContext.getSessionManager().endCurrentSession(true);
  }

  private void showDeviceStatus(CastSession castSession, String statusString) {
    statusText.setText(statusString);
    statusText.setVisibility(VISIBLE);
    disconnectView.setVisibility(GONE);
    setDeviceInfo(castSession);
  }

  private void handleDisconnect() {
    // The listener is asked to recast only when a current session exists and is connected.
    if (castContext.getSessionManager().getCurrentCastSession() != null) {
      if (castContext.getSessionManager().getCurrentCastSession().isConnected()) {
        castVideoPlayerListener.onCastRequested();
      }
    }
  }

  public void setCastContext(@NonNull CastContext castContext) {
    this.castContext = castContext;
  }

  public void setCastVideoPlayerListener(@NonNull CastVideoPlayerListener listener) {
    this.castVideoPlayerListener = listener;
  }

  /**
   * Overwrites the device name only when a device is known, so a null session or device keeps the
   * previous text. The label and the friendly name are joined with no separator added.
   */
  private void setDeviceInfo(CastSession castSession) {
    CastDevice device;
    if (castSession != null) {
      device = castSession.getCastDevice();
    } else {
      device = null;
    }
    if (device != null) {
      String castingOn = context.getResources().getString(R.string.castingOn);
      deviceNameText.setText(String.format("%s%s", castingOn, device.getFriendlyName()));
    }
  }

  public void updateStatus(boolean remoteMediaLoaded, String playbackInfo,
      MutableLiveData<String> statusCallback) {
    // Visibility follows remoteMediaLoaded before any session check, so it changes even when the
    // method returns early or fails.
    container.setVisibility(remoteMediaLoaded ? VISIBLE : GONE);
    CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
    try {
      if ((castSession == null) || (castSession.getRemoteMediaClient() == null) || (castSession.getRemoteMediaClient().getMediaInfo() == null)) {
        if (statusCallback == null) {
          return;
        }
        // Registered with observeForever, so every posted status is shown through showDeviceStatus
        // with the session captured now, independent of any lifecycle. Each call on this path adds
        // one more observer.
        statusCallback.observeForever(status -> showDeviceStatus(castSession, status));
        return;
      }
      JSONObject customData = castSession.getRemoteMediaClient().getMediaInfo().getCustomData();
      String playbackInfoMetadata = null;
      String lMetadata = null;

      // When customData is null both values stay null, playbackInfo.equals(null) is false, and the
      // disconnect control is shown.
      if (customData != null) {
        // optString gives an empty string for a missing key, so custom data without "playbackInfo"
        // never matches a non-empty playbackInfo.
        playbackInfoMetadata = customData.optString("playbackInfo");
        lMetadata = customData.optString("meta");
      }
      final LicenseMetadata player_metadata = new LicenseMetadata(lMetadata);
      statusText.setText(player_metadata.getStatusText());

      // A null playbackInfo throws here; the exception is caught and logged below.
      boolean equals = playbackInfo.equals(playbackInfoMetadata);
      // A match shows the status and hides recast. For example, "a1" against a stored "a1" shows
      // the status, while "a1" against "b2" shows the recast control.
      statusText.setVisibility(equals ? VISIBLE : GONE);
      disconnectView.setVisibility(equals ? GONE : VISIBLE);

      // display device info
      setDeviceInfo(castContext.getSessionManager().getCurrentCastSession());
    } catch (Exception e) {
      AppLog.error("CastConnectView", Log.getStackTraceString(e));
    }
  }

  public interface CastVideoPlayerListener {

    void onCastRequested();
  }
}
