/*
 * Plays a DASH stream through Media3 with Widevine DRM, either online from a manifest URL or from
 * a downloaded copy that uses a stored offline key set. onPlaybackInfoSet runs first: it parses
 * the source JSON into the title, duration, subtitles and URLs, and fills mediaUrl, baseUrl,
 * licenseKey and offlineCache. It then sends handler message 2 on success, or message 1 carrying a
 * PlayerError on failure. createMediaSource later reads those fields to build a DRM session
 * manager and a DASH or downloaded source, merged with any VTT subtitle sources. mapPlaybackError
 * turns player failures into numeric codes by failure type, DRM cause and HTTP status, and stop
 * clears the per-source fields.
 */
package app.hls.player;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DrmSession.DrmSessionException;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;

import app.download.KeyStore;
import app.download2.DownloadPaths;
import app.hls.LicenseMetadata;
import app.model.ContentCatalog;
import app.model.SubtitleTrack;
import app.media.ContentInfo;
import app.offline.download.OfflineStoreProvider;
import app.util.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;


public final class VdoDashPlayer extends VdoBasePlayer {

	/**
	 * Shared by all instances of this player. The static block limits it to cookies from the
	 * server that set them, and installCookieHandler makes it the process-wide default only when
	 * no handler is already installed.
	 */
	private static final CookieManager cookieManager = new CookieManager();
	static {
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	/**
	 * Online or loop playback takes this from the metadata's "dash" URL. Offline playback takes a
	 * local file path from "ext_manf". autoPlay sets it to an empty string.
	 */
	private String mediaUrl;

	/**
	 * License server URL. Online and autoPlay use the license URL cut before "/wv"; offline
	 * non-autoPlay playback uses the full license URL.
	 */
	private String baseUrl;

	/**
	 * Offline key set id, base64-decoded from "ext_k". It is passed to setMode for offline
	 * sessions and to the remaining-duration query in onBeforePlayback.
	 */
	private byte[] licenseKey;

	/**
	 * Download request taken from the bundle. It feeds DownloadHelper, the cache data source and
	 * the lookup of downloaded subtitles.
	 */
	private DownloadRequest offlineCache;

	public VdoDashPlayer(Context context, final SurfaceView view, final app.drm.DrmSession session) {
		super(context, view, session);
	}

	/**
	 * Renderer crypto failures map to codes 6190 to 6194 by MediaCodec reason, and any reason not
	 * listed falls through to 6196.
	 */
	private static int mapCryptoError(final MediaCodec.CryptoException e) {
		switch (e.getErrorCode()) {
			case MediaCodec.CryptoException.ERROR_NO_KEY:
				return 6190;
			case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
				return 6191;
			case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
				return 6192;
			case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
				return 6193;
			case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
				return 6194;
			default:
				return 6196;
		}
	}

	/**
	 * Used only for offline, non-loop source failures that are neither HTTP nor parser errors. If
	 * any cause in a FileDataSourceException's chain is a FileNotFoundException, or the message
	 * names the placeholder source, the result is 5161; anything else gives 5160.
	 */
	private int mapSourceError(final Exception e) {
		if (e instanceof FileDataSource.FileDataSourceException) {
			for (var cause = e.getCause(); cause != null; cause = cause.getCause()) {
				if (cause instanceof FileNotFoundException) {
					return 5161;
				}
			}
		} else if ("PlaceholderDataSource cannot be opened".equals(e.getMessage())) {
			return 5161;
		}

		return 5160;
	}

	/**
	 * Checks the cause of the DRM session failure in a fixed order, and the first match wins. A
	 * missing cause, or one that no branch recognizes, gives 1250. Only the positive-subCode
	 * branch returns the fetcher's own message; every other branch looks its message up by code.
	 */
	private static Pair<Integer,String> mapDrmSessionError(final DrmSessionException e) {
		final var cause = e.getCause();
		if (cause == null) {
			return toErrorPair(1250);
		}
		if (cause instanceof NotProvisionedException) {
			return toErrorPair(1253);
		}
		if (cause instanceof ResourceBusyException) {
			return toErrorPair(6161);
		}
		if (cause instanceof MediaDrmCallbackException) {
			// License fetch failures arrive wrapped in a MediaDrmCallbackException. key_error
			// picks between two code families: KEY-type failures with HTTP 403 give 2005, while
			// non-key failures with 503 give 6179.
			final var c_cause = cause.getCause();
			if (c_cause instanceof KeysExpiredException) {
				return toErrorPair(6187);
			}
			if (c_cause instanceof DrmLicenseFetcher.LicenseException) {
				final var le = (DrmLicenseFetcher.LicenseException)c_cause;
				final boolean key_error = le.errorType == DrmLicenseFetcher.ErrorType.KEY;
				final var ce = c_cause.getCause();
				// InvalidResponseCodeException is itself an IOException, so it must be tested
				// before the plain IOException check below. Otherwise every HTTP status would
				// collapse into 5151 or 6198.
				if (ce instanceof HttpDataSource.InvalidResponseCodeException) {
					final var he = (HttpDataSource.InvalidResponseCodeException)ce;
					if (he.responseCode >= 400 && he.responseCode < 500) {
						return key_error ? toErrorPair(2005) : toErrorPair(6178);
					}
					if (he.responseCode >= 500 && he.responseCode < 600) {
						return key_error ? toErrorPair(5152) : toErrorPair(6179);
					}
					// A status outside 400 to 599, such as 302, lands here.
					return key_error ? toErrorPair(5153) : toErrorPair(6197);
				}
				if (ce instanceof IOException) {
					return key_error ? toErrorPair(5151) : toErrorPair(6198);
				}
				// A positive subCode overrides the status-based mapping. After that, the status
				// stored on the LicenseException is used, and finally the generic 5150 or 6177.
				if (le.subCode > 0) {
					return Pair.create(le.subCode, le.message);
				}
				if (le.responseCode >= 400 && le.responseCode < 500) {
					return key_error ? toErrorPair(2005) : toErrorPair(6178);
				}
				if (le.responseCode >= 500 && le.responseCode < 600) {
					return key_error ? toErrorPair(5152) : toErrorPair(6179);
				}
				return key_error ? toErrorPair(5150) : toErrorPair(6177);
			}
			return toErrorPair(1250);
		}

		if (cause instanceof MediaCryptoException) {
			return toErrorPair(6163);
		}
		if (cause instanceof DeniedByServerException) {
			return toErrorPair(6164);
		}
		// The state exception is told apart only by substrings of its message. The first matching
		// text wins, and a null or unmatched message gives 6156.
		if (cause instanceof MediaDrm.MediaDrmStateException) {
			final var msg = cause.getMessage();
			if (msg != null && msg.contains("Failed to get provision request")) {
				return toErrorPair(6176);
			}
			if (msg != null && msg.contains("Failed to handle provision response")) {
				return toErrorPair(6181);
			}
			if (msg != null && msg.contains("Failed to get key request")) {
				return toErrorPair(6166);
			}
			if (msg != null && msg.contains("Failed to handle key response")) {
				return toErrorPair(6172);
			}
			if (msg != null && msg.contains("Failed to restore keys")) {
				return toErrorPair(6186);
			}
			return toErrorPair(6156);
		}
		if (cause instanceof MediaDrmResetException) {
			return toErrorPair(6157);
		}
		if (cause instanceof IllegalStateException) {
			final var msg = cause.getMessage();
			// An unsupported scheme is reported as 1250, the same code as an unknown cause. Any
			// other IllegalStateException gives 6155.
			if (msg != null && msg.contains("Media does not support uuid")) {
				return toErrorPair(1250);
			}
			return toErrorPair(6155);
		}

		return toErrorPair(1250);
	}

	private static Pair<Integer,String> toErrorPair(final int code) {
		return Pair.create(code, app.hls.ErrorCodes.getMessage(code));
	}

	/**
	 * Returns the same manager for every item; the item is not inspected.
	 */
	private static DrmSessionManager selectSource(DrmSessionManager drmSessionManager, MediaItem item) {
		return drmSessionManager;
	}

	/**
	 * The stored offline key set is used only for offline playback that is neither autoPlay nor
	 * loop. Every other case requests licenses online from baseUrl.
	 */
	private DrmSessionManager buildDrmSessionManager(String useragent) {
		if (!playbackInfo.drmParams.offline || playbackInfo.autoPlay || playbackInfo.loop) {
			return buildOnlineDrmSource(useragent, baseUrl);
		}
		return buildOfflineDrmSource(this.licenseKey, baseUrl);
	}

	/**
	 * License requests go through HttpMediaDrmCallback, sent with the caller's user agent and an
	 * extra key-request header. DrmLicenseFetcher wraps the callback with the key request info,
	 * the stored href, and eventListener, which routes its callbacks to onInfoResponse.
	 * DrmLicenseFetcher.LoadErrorPolicy decides how failed license loads are handled.
	 */
	private DrmSessionManager buildOnlineDrmSource(String useragent, String licenseUrl) {
		final var uuid = C.WIDEVINE_UUID;
		final var httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(useragent);
		final var raw_cb = new HttpMediaDrmCallback(licenseUrl, true, httpDataSourceFactory);
		raw_cb.setKeyRequestProperty("vdo-sdk", "Aegis/1.23.4");
		final String href = getStoredHref();
		final var licenseFetcher = new DrmLicenseFetcher(context, false, true, playbackInfo.drmParams, playbackInfo.keyRequestInfo,
				licenseUrl, raw_cb, eventListener, href);
		return new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER).setLoadErrorHandlingPolicy(new DrmLicenseFetcher.LoadErrorPolicy()).build(licenseFetcher);
	}

	/**
	 * Unlike the online manager, this one uses a fixed user agent, no key request info and no
	 * response listener. setMode with MODE_PLAYBACK makes its sessions play with the given stored
	 * key set.
	 */
	private DrmSessionManager buildOfflineDrmSource(byte[] keySetId, String licenseUrl) {
		final var uuid = C.WIDEVINE_UUID;
		final var httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("VdoDash");
		final var raw_cb = new HttpMediaDrmCallback(licenseUrl, true, httpDataSourceFactory);
		raw_cb.setKeyRequestProperty("vdo-sdk", "Aegis/1.23.4");
		final var licenseFetcher = new DrmLicenseFetcher(context, true, true, playbackInfo.drmParams, null,
				licenseUrl, raw_cb, null);
		final var source = new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER).build(licenseFetcher);
		source.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, keySetId);
		return source;
	}

	/**
	 * title is required, and description defaults to "NA". duration is read as a string of whole
	 * seconds, so "125" becomes 125000 ms. A non-numeric duration throws NumberFormatException,
	 * which onPlaybackInfoSet reports as 3100.
	 */
	private void parseMetadata(String res_json) throws JSONException {
		final JSONObject json = new JSONObject(res_json);
		// Set the title, description and duration
		title = json.getString("title");
		description = json.has("description")? json.getString("description") : "NA";
		durationMs = Integer.parseInt(json.getString("duration")) * 1000;
	}

	/**
	 * A JSON error in the outer object propagates to the caller. Errors in the resume block are
	 * only recorded, so annotations and reVerifyString are still processed.
	 */
	private void parseResumeInfo(String res_json) throws UnsupportedEncodingException, JSONException {
		final var resInfo = new JSONObject(res_json);

		try {
			long resumeTime = 0;
			long syncDelta = 0;
			if (resInfo.has("lastResumeTime")) {
				final JSONObject json = resInfo.getJSONObject("lastResumeTime");
				if (json.has("syncDelta")) {
					syncDelta = json.getLong("syncDelta");
				}
				if (json.has("resumeTime")) {
					// resumeTime arrives in seconds and is stored in milliseconds; 90 becomes
					// 90000. A missing field leaves 0.
					resumeTime = json.getLong("resumeTime") * 1000L;
				}
			}
			final var to = resumeTime;
			final var sd = syncDelta;
			// Copied into effectively final locals so the lambda can capture them. The call is
			// posted so onResumeTimeReady runs on the main looper.
			new Handler(Looper.getMainLooper()).post(() -> onResumeTimeReady(to, sd));
		} catch (Exception ignore) {
			KeyStore.getInstance(context).recordError(ignore, null);
		}

		// Set the in-stream annotations (if any)
		if (resInfo.has("annotationCode")) {
			loadEncodedCues(resInfo.getString("annotationCode"));
		}

		if (resInfo.has("reVerifyString")) {
			storeCacheEntry(resInfo.getString("reVerifyString"));
		}

	}

	/**
	 * Keeps everything before the first "/wv", so "x/a/wv/b" becomes "x/a". Without "/wv" it
	 * throws, and onPlaybackInfoSet reports that as 4101.
	 */
	private static String extractBaseUrl(final String vastUrl) {
		int endIndex = vastUrl.indexOf("/wv");
		if (endIndex < 0) {
			throw new IllegalArgumentException();
		}
		return vastUrl.substring(0, endIndex);
	}

	private String getStoredHref() {
		return context.getSharedPreferences("VdoZenPlayerSharedPreference", Context.MODE_PRIVATE).getString("href", null);
	}

	/**
	 * Only the first resume range is kept; later responses do not overwrite it.
	 */
	private void onResumeTimeReady(long resumeTime, long syncDelta) {
		if (resumeRange.getValue() == null) {
			resumeRange.setValue(new PlayerApi.TimeRange(resumeTime, syncDelta));
		}
	}

	/**
	 * Ignored once the player is released. Each step has its own try, so a bad resume block or bad
	 * tags still lets the info-received analytics event be logged.
	 */
	private void onInfoResponse(String infoJson, long responseTime) {
		if (!released) {
			try {
				parseResumeInfo(infoJson);
			} catch (Exception e) {
				AppLog.error("VdoDash", Log.getStackTraceString(e));
			}

			try {
				final var json = new JSONObject(infoJson);
				if (json.has("tags")) {
					AnalyticsEvents.setTags(analyticsLogger, json.getString("tags"));
				}
			} catch (Exception e) {
				AppLog.error("VdoDash", Log.getStackTraceString(e));
			}

			AnalyticsEvents.logInfoReceived(analyticsLogger, responseTime);
		}
	}

	private final DrmLicenseFetcher.ResponseTimingListener eventListener = this::onInfoResponse;

	private void installCookieHandler() {
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(cookieManager);
		}
	}

	/**
	 * Queries the remaining license and playback durations of licenseKey. Both stay at -1 if the
	 * query fails, and the helper is released in finally whether or not the query succeeded.
	 */
	@Override
	protected void onBeforePlayback() {
		long licenseRemaining = -1;
		long playbackRemaining = -1;
		OfflineLicenseHelper drm = null;
		try {
			final var client = new DefaultHttpDataSource.Factory().setUserAgent("VdoDash");
			final var ds = new DrmSessionEventListener.EventDispatcher();
			drm = OfflineLicenseHelper.newWidevineInstance(baseUrl, client, ds);
			final var limits = drm.getLicenseDurationRemainingSec(licenseKey);
			licenseRemaining = limits.first.longValue();
			playbackRemaining = limits.second.longValue();
			AppLog.debug("VdoDash", "lic rem " + licenseRemaining + ", playback " + playbackRemaining);
		} catch (Exception e) {
			AppLog.error("VdoDash", Log.getStackTraceString(e));
		} finally {
			if (drm != null) drm.release();
		}

		try {
			AnalyticsEvents.logLicenseDuration(analyticsLogger, licenseRemaining, playbackRemaining);
		} catch (Exception e) {
			AppLog.error("VdoDash", Log.getStackTraceString(e));
		}
	}

	@Override
	protected PlayerError mapPlaybackError(PlaybackException error) {
		final var pe = (ExoPlaybackException)error;
		// pe.type selects which accessor holds the failure: 0 means source, 1 means renderer,
		// anything else is unexpected.
		final var failing_source_name = pe.type == ExoPlaybackException.TYPE_SOURCE? "source" : (pe.type == ExoPlaybackException.TYPE_RENDERER? "renderer" : "unexpected");
		int _error_code;
		Exception failure = null;
		String _failedUrl = null;
		String _message = null;
		int httpResponseCode = -1;
		switch (pe.type) {
			case 0 -> {
				failure = pe.getSourceException();
				if (failure instanceof DrmSessionException) {
					final var epair = mapDrmSessionError((DrmSessionException)failure);
					_error_code = epair.first;
					_message = epair.second;
				} else {
					if (failure instanceof HttpDataSource.HttpDataSourceException) {
						final var ipe = (HttpDataSource.HttpDataSourceException)failure;
						// If the data spec or its URI is null, the NullPointerException is
						// swallowed and the URL stays null, which sends the error to the segment
						// codes.
						try {
							_failedUrl = ipe.dataSpec.uri.toString();
						} catch (NullPointerException ignore) {}

						if (failure instanceof HttpDataSource.InvalidResponseCodeException) {
							final var he = (HttpDataSource.InvalidResponseCodeException) failure;
							httpResponseCode = he.responseCode;
						}

						if (_failedUrl != null && _failedUrl.contains("mpd")) {
							if (httpResponseCode >= 400 && httpResponseCode < 500) {
								_error_code = 5132;
							} else if (httpResponseCode >= 500 && httpResponseCode < 600) {
								_error_code = 5133;
							} else {
								_error_code = 5130;
							}
						} else {
							if (httpResponseCode >= 400 && httpResponseCode < 500) {
								_error_code = 5112;
							} else if (httpResponseCode >= 500 && httpResponseCode < 600) {
								_error_code = 5113;
							} else {
								_error_code = 5114;
							}
						}
					} else if (failure instanceof ParserException) {
						_error_code = 6130;
					} else {
						// Offline, non-loop playback separates missing local files through
						// mapSourceError; all other playback gets 5110.
						_error_code = playbackInfo.drmParams.offline && !playbackInfo.loop
								? mapSourceError(failure)
								: 5110;
					}
				}
			}
			case 1 -> {
				failure = pe.getRendererException();
				if (failure instanceof DrmSessionException) {
					final var epair = mapDrmSessionError((DrmSessionException)failure);
					_error_code = epair.first;
					_message = epair.second;
				} else {
					// A crypto failure is mapped by its reason, a decoder that cannot start gives
					// 6122, and any other renderer failure gives 6120.
					_error_code = (failure instanceof MediaCodec.CryptoException)
							? mapCryptoError((MediaCodec.CryptoException)failure)
							: (failure instanceof MediaCodecRenderer.DecoderInitializationException)
								? 6122
								: 6120;
				}
			}
			default -> {
				failure = pe.getUnexpectedException();
				final boolean surfaceError = isSurfaceError(failure);
				_error_code = surfaceError ? 6121 : 6101;
			}
		}
		final var info = new ErrorInfo(
			failing_source_name,
			httpResponseCode,
			_failedUrl,
			(failure != null)? Log.getStackTraceString(failure) : null
		);
		AppLog.error("VdoDash", "epError: "
			+ info.toString() + "--" + Log.getStackTraceString(error)
		);
		// Of the codes built here, 2036 can only come from a LicenseException subCode. It also
		// clears the local cache.
		if (_error_code == 2036) {
			clearLocalCache();
		}
		// Only mapDrmSessionError supplies its own message. Every other path looks the message
		// up by code.
		if (_message == null) {
			_message = app.hls.ErrorCodes.getMessage(_error_code);
		}
		return new PlayerError(
			_error_code,
			_message,
			info
		);
	}

	@Override
	protected MediaSource createMediaSource(DataSource.Factory dataSourceFactory, MediaSourceEventListener eventListener, Handler eventHandler, String userAgent) {

		// Offline, non-loop mediaUrl is a file path, so it is wrapped with fromFile rather than
		// parsed as a URL.
		final var uri = (playbackInfo.drmParams.offline && !playbackInfo.loop)
			? Uri.fromFile(new File(mediaUrl))
			: Uri.parse(mediaUrl);

		final DrmSessionManager ds = buildDrmSessionManager(userAgent);

		// This is the MediaSource representing the media to be played.
		final MediaSource videoSource =
			(!playbackInfo.drmParams.offline && !playbackInfo.autoPlay) || playbackInfo.bundle == null || playbackInfo.loop
			? new DashMediaSource.Factory(dataSourceFactory)
				.setDrmSessionManagerProvider(ds != null
					? source -> selectSource(ds, source)
					: new DefaultDrmSessionManagerProvider())
				.createMediaSource(new MediaItem.Builder().setUri(uri).setMimeType("application/dash+xml").build())
			: DownloadHelper.createMediaSource(
				this.offlineCache,
				OfflineStoreProvider.getCacheDataSourceFactory(context, this.offlineCache),
				ds
			);

		// This condition is the exact negation of the one above. So downloaded subtitles are added
		// only when the downloaded source is in use.
		if ((playbackInfo.drmParams.offline || playbackInfo.autoPlay) && playbackInfo.bundle != null && !playbackInfo.loop) {
			// Each downloaded subtitle is rebuilt with its local file path as its URL, and it is
			// kept only if that file exists.
			for (final var entry : OfflineStoreProvider.getSubtitles(this.offlineCache)) {
				var trackInfo = entry.second;
				trackInfo = new SubtitleTrack(entry.first, trackInfo.getLanguage(), trackInfo.getSelectionFlags(), trackInfo.getLabel(), trackInfo.getFormat());
				if (new File(entry.first).exists()) {
					subtitleSources.add(trackInfo);
				}
			}
		}

		videoSource.addEventListener(eventHandler, eventListener);

		if (subtitleSources.isEmpty()) {
			return videoSource;
		}
		// Each subtitle becomes a text/vtt single-sample source, and the video stays at index 0 of
		// the merge. For example, two subtitles give an array of three. If building any of them
		// fails, the video plays alone without subtitles.
		try {
			List<MediaSource> tracks_sources = new ArrayList<MediaSource>();
			final String mime_type = "text/vtt";
			for (final var track : subtitleSources) {
				final MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.getUrl()))
					.setMimeType(mime_type).setLanguage(track.getLanguage()).setSelectionFlags(track.getSelectionFlags()).setLabel(track.getLabel()).build();
				final MediaSource subtitleSource = new SingleSampleMediaSource.Factory(dataSourceFactory)
					.createMediaSource(subtitle, C.TIME_UNSET);
				tracks_sources.add(subtitleSource);
			}
			final var mediaSources = new MediaSource[tracks_sources.size()+1];
			mediaSources[0] = videoSource;
			for (int i = 0; i < tracks_sources.size(); ++i) {
				mediaSources[i+1] = tracks_sources.get(i);
			}
			return new MergingMediaSource(mediaSources);
		} catch (Exception e) {
			AppLog.error("VdoDash", Log.getStackTraceString(e));
			return videoSource;
		}
	}

	@Override
	public void release() {
		super.release();
	}

	@Override
	protected void onPlaybackInfoSet(PlayerApi.SourceConfig k) {
		String vdoUrl;

		try {
			this.parseMetadata(k.sourceTitle);

			final var metadata = new LicenseMetadata(k.sourceTitle);
			try {
				// Cleared on every call so subtitles from an earlier source are not carried over.
				// Online or loop playback takes subtitles from the metadata here; offline
				// subtitles are added in createMediaSource.
				this.subtitleSources.clear();
				if (!k.drmParams.offline || k.loop) {
					metadata.addSubtitles(this.subtitleSources);
				}
			} catch (JSONException e2) {
				AppLog.error("VdoDash", Log.getStackTraceString(e2));
			}

			if (!k.drmParams.offline || k.loop) {
				this.mediaUrl = metadata.getUrl("dash");
			}

			vdoUrl = metadata.getLicenseUrl();
		} catch (JSONException|NumberFormatException e) {
			AppLog.error("VdoDash", Log.getStackTraceString(e));
			final var m = app.hls.ErrorCodes.getMessage(3100);
			final var h = new PlayerError(3100, m, new ErrorInfo(
				e.getClass().getSimpleName(), -1, null, e.getMessage()));
			handler.obtainMessage(1, h).sendToTarget();
			return;
		}

		// autoPlay derives baseUrl from the license URL and leaves mediaUrl empty. Offline,
		// non-autoPlay playback keeps the full license URL and reads the manifest path and key set
		// from language.
		if ((k.drmParams.offline || k.autoPlay) && !k.loop) {
			try {
				this.contentId = k.drmParams.mediaId;
				this.baseUrl = k.autoPlay? extractBaseUrl(vdoUrl) : vdoUrl;
				this.mediaUrl = k.autoPlay? "" : new JSONObject(k.language).getString("ext_manf");
				if (k.bundle != null) {
					this.offlineCache = k.bundle.request;
				}
				if (!k.autoPlay) {
					this.licenseKey = Base64.decode(new JSONObject(k.language).getString("ext_k"),
					                                Base64.DEFAULT);
				}
			} catch (JSONException | IllegalArgumentException | NullPointerException e1) {
				AppLog.error("VdoDash", Log.getStackTraceString(e1));
				final var m = app.hls.ErrorCodes.getMessage(4101);
				final var h = new PlayerError(4101, m, new ErrorInfo(
					e1.getClass().getSimpleName(), -1, null, e1.getMessage()));
				handler.obtainMessage(1, h).sendToTarget();
				return;
			}
		} else {
			// Online or loop playback decodes the content id from playbackInfo and needs a license
			// URL that contains "/wv".
			try {
				this.contentId = AppLog.decodeMediaId(k.drmParams.playbackInfo);
				this.baseUrl = extractBaseUrl(vdoUrl);
			} catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
				AppLog.error("VdoDash", Log.getStackTraceString(e));
				final var m = app.hls.ErrorCodes.getMessage(4101);
				final var h = new PlayerError(4101, m, new ErrorInfo(
					e.getClass().getSimpleName(), -1, null, e.getMessage()));
				handler.obtainMessage(1, h).sendToTarget();
				return;
			}
		}
		AppLog.debug("VdoDash", "[" + mediaUrl + ", " + baseUrl + "]");
		// Offline, non-loop playback is stream type 2; all other playback is type 1.
		final int streamType = (k.drmParams.offline && !k.loop)
			? 2
			: 1;

		selectedTrackInfo = new ContentInfo(streamType, contentId, title, description, durationMs);

		// Installed before message 2, so HTTP requests made after setup can use the cookie store.
		installCookieHandler();

		try {
			final var licM = new LicenseMetadata(k.sourceTitle);
			// With a bundle, the catalog is resolved against the download's location; without one,
			// against an empty location.
			final String location = k.bundle != null
				? DownloadPaths.getLocation(k.bundle)
				: "";
			this.contentCatalog = licM.getContentCatalog(k.drmParams.mediaId, location);
		} catch (Exception e) {
			AppLog.error("VdoDash", Log.getStackTraceString(e));
			// Any failure leaves an empty catalog, so getContentCatalog does not return a stale
			// catalog after message 2.
			this.contentCatalog = new ContentCatalog();
		}

		handler.obtainMessage(2).sendToTarget();
	}

	@Override
	public ContentCatalog getContentCatalog() {
		return contentCatalog;
	}

	/**
	 * Clears the per-source fields so the next onPlaybackInfoSet starts fresh. contentCatalog is
	 * not cleared here, and subtitleSources is reset only by onPlaybackInfoSet.
	 */
	@Override
	public void stop() {
		super.stop();
		mediaUrl = null;
		baseUrl = null;
		licenseKey = null;
		offlineCache = null;
	}
}
