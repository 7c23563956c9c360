/*
 * Builds the Cast framework options. These set the receiver application id, allow Android
 * receivers at launch, and add a media notification with skip, play/pause and stop actions. The
 * custom expanded controls activity serves as both the notification target and the expanded
 * controller, and an image picker chooses the artwork.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class VdoCastOptionsProvider implements OptionsProvider {
  @Override
  public CastOptions getCastOptions(@NonNull Context context) {
    List<String> buttonActions = new ArrayList<>();
    buttonActions.add(MediaIntentReceiver.ACTION_SKIP_NEXT);
    buttonActions.add(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK);
    buttonActions.add(MediaIntentReceiver.ACTION_STOP_CASTING);

    // Indices into buttonActions for the compact notification: 1 is toggle playback and 2 is stop
    // casting, so skip-next appears only in the expanded notification.
    int[] compactViewButtonIndices = new int[]{1, 2};

    NotificationOptions notificationOptions =
        new NotificationOptions.Builder()
            .setActions(buttonActions, compactViewButtonIndices)
            .setTargetActivityClassName(CustomExpandedControlsActivity.class.getName())
            .build();

    CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
        .setImagePicker(new CastImagePicker())
        .setNotificationOptions(notificationOptions)
        .setExpandedControllerActivityClassName(CustomExpandedControlsActivity.class.getName())
        .build();

    LaunchOptions launchOptions =
        new LaunchOptions.Builder()
            .setAndroidReceiverCompatible(true)
            .build();
    return new CastOptions.Builder()
        .setLaunchOptions(launchOptions)
        .setReceiverApplicationId("CAST_RECEIVER_APP_ID")
        .setCastMediaOptions(mediaOptions)
        .build();
  }

  @Override
  public List<SessionProvider> getAdditionalSessionProviders(@NonNull Context context) {
    // Returning null supplies no session providers beyond the Cast one.
    return null;
  }

  private static class CastImagePicker extends ImagePicker {
    @Override
    public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints) {
      int width = imageHints.getWidthInPixels();
      // With no metadata, or when hasImages() is false, no image is picked.
      if (mediaMetadata == null || !mediaMetadata.hasImages()) {
        return null;
      }
      List<WebImage> images = mediaMetadata.getImages();
      // hasImages() guarantees at least one entry here. A single image, or a hint width of 0,
      // picks the first. Otherwise the second is taken; for example, three images with a width of
      // 300 return images.get(1).
      if (images.size() == 1 || width == 0) {
        return images.get(0);
      }
      return images.get(1);
    }
  }
}
