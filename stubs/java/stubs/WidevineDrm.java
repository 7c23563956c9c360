/*
 * Shadows MediaDrm with counter-numbered session ids and key requests that echo the init data.
 */
package stubs;

import android.media.MediaDrm;

import androidx.media3.common.C;

import java.util.HashMap;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's Widevine CDM as far as the licence server: Robolectric's MediaDrm has
 * no native part, so it supports no scheme and opening a session fails. This shadow supports
 * Widevine, answers property reads (media3 needs a version), opens sessions and makes key
 * requests whose body is the content's init data, so media3 posts them to the licence URL. It
 * cannot take a licence; the stand-in licence server refuses every request anyway. Tests opt in
 * with {@code @Config(shadows = WidevineDrm.class)}.
 */
@Implements(MediaDrm.class)
public class WidevineDrm {
    private static int sessions;

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return C.WIDEVINE_UUID.equals(uuid);
    }

    @Implementation
    protected String getPropertyString(String name) {
        // Every property but version reads as empty, where a real CDM reports its own values.
        return "version".equals(name) ? "16.0.0" : "";
    }

    /**
     * The native part of openSession: the real openSession around it keeps the session's playback
     * component, and the real closeSession drops it.
     */
    @Implementation
    protected byte[] openSessionNative(int level) {
        return new byte[] {(byte) ++sessions};
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }
}
