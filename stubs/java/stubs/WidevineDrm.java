package stubs;

import android.media.MediaDrm;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's Widevine CDM as far as the licence server (DATA.md §5.5): Robolectric's
 * MediaDrm has no native part, so opening a session fails. This shadow opens sessions and makes key
 * requests whose body is the content's init data, so media3 posts them to the licence URL. It
 * cannot take a licence; the stand-in licence server refuses every request anyway. Tests opt in
 * with {@code @Config(shadows = WidevineDrm.class)}.
 */
@Implements(MediaDrm.class)
public class WidevineDrm {
    private static int sessions;

    @Implementation
    protected byte[] openSession(int level) {
        return new byte[] {(byte) ++sessions};
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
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
