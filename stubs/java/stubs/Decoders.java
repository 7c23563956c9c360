/*
 * install adds an AVC decoder with four profiles and an AAC decoder, each listed in the codec list
 * and backed by a shadow codec under the same generated name.
 */
package stubs;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's MediaCodec decoders, which Robolectric lacks: fake H.264 and AAC
 * decoders (the codecs of the stand-in media) in ShadowMediaCodecList / ShadowMediaCodec, so that
 * media3 lists the tracks as supported and can feed samples through them. Video input is copied
 * to the output, audio gives no output (no sound is made). Robolectric clears them after each
 * test, so call {@link #install()} in each test that plays.
 */
public final class Decoders {

    private Decoders() {
    }

    public static void install() {
        int level = CodecProfileLevel.AVCLevel51;
        add(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecProfileLevel[] {
                profile(CodecProfileLevel.AVCProfileConstrainedBaseline, level),
                profile(CodecProfileLevel.AVCProfileBaseline, level),
                profile(CodecProfileLevel.AVCProfileMain, level),
                profile(CodecProfileLevel.AVCProfileHigh, level)});
        add(MediaFormat.MIMETYPE_AUDIO_AAC, null);
    }

    private static void add(String mimeType, CodecProfileLevel[] profiles) {
        boolean video = profiles != null;
        String name = "stubs." + mimeType.replace('/', '.') + ".decoder";
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        CodecCapabilitiesBuilder capabilities = CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false);
        if (video) {
            capabilities.setProfileLevels(profiles)
                    .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setIsEncoder(false).setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000,
                (in, out) -> {
                    byte[] bytes = new byte[in.remaining()];
                    in.get(bytes);
                    if (video) {
                        // Unlike a real decoder, the output is the compressed input itself, cut
                        // short when the output buffer is smaller.
                        out.put(bytes, 0, Math.min(bytes.length, out.remaining()));
                    }
                }));
    }

    private static CodecProfileLevel profile(int profile, int level) {
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }
}
