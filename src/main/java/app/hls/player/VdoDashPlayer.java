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

import androidx.media3.exoplayer.dash.DashMediaSource;

import app.download.KeyStore;
import app.download2.DownloadPaths;
import app.hls.LicenseMetadata;
import app.model.ContentCatalog;
import app.model.SubtitleTrack;
import app.model.VideoInfo;
import app.offline.download.OfflineStoreProvider;
import app.util.AppLog;

import i1.h_2;
import i1.i0_2;
import i1.o0_2;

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

import q1.a1_2;
import q1.j0_2;
import q1.z_2;

import s0.d0_2;
import s0.k_2;
import s0.r0_2;
import s0.v0_2;

import y0.f_2;
import y0.l_2;

/**
 * Static so every player instance shares one cookie store. It accepts cookies only from the server
 * that set them.
 */
public final class VdoDashPlayer extends VdoBasePlayer {

	private static final CookieManager cookieManager = new CookieManager();
	static {
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	private String mediaUrl;

	private String baseUrl;

	private byte[] licenseKey;

	private o1.u_2 offlineCache;

	public VdoDashPlayer(Context context, final SurfaceView view, final app.drm.DrmSession session) {
		super(context, view, session);
	}

	/**
	 * Only the listed MediaCodec crypto error codes get their own number. Any other code,
	 * including new platform codes, falls back to 6196.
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
	 * A FileNotFoundException anywhere in the cause chain, or the placeholder data source refusing
	 * to open, gives 5161. Every other source failure gives 5160.
	 */
	private int mapSourceError(final Exception e) {
		if (e instanceof y0.o_2.c_2) {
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
	 * The first match wins, so keep the order. A missing cause, and causes nobody recognises, both
	 * end at the generic 1250.
	 */
	private static Pair<Integer,String> mapPlaybackException(final i1.m_2.a_2 e) {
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
		// For license fetch failures, an HTTP status takes priority. After that come a plain
		// IOException, then a server sub-code, then the fetcher's own response code. Each outcome
		// splits by whether the failure was a key request.
		if (cause instanceof i0_2) {
			final var c_cause = cause.getCause();
			if (c_cause instanceof i1.g0_2) {
				return toErrorPair(6187);
			}
			if (c_cause instanceof DrmLicenseFetcher.LicenseException) {
				final var le = (DrmLicenseFetcher.LicenseException)c_cause;
				final boolean key_error = le.errorType == DrmLicenseFetcher.ErrorType.KEY;
				final var ce = c_cause.getCause();
				// This is checked before the plain IOException branch, so a known HTTP status
				// decides the code when one is present.
				if (ce instanceof y0.p_2.e_2) {
					final var he = (y0.p_2.e_2)ce;
					if (he.d >= 400 && he.d < 500) {
						return key_error ? toErrorPair(2005) : toErrorPair(6178);
					}
					if (he.d >= 500 && he.d < 600) {
						return key_error ? toErrorPair(5152) : toErrorPair(6179);
					}
					return key_error ? toErrorPair(5153) : toErrorPair(6197);
				}
				if (ce instanceof IOException) {
					return key_error ? toErrorPair(5151) : toErrorPair(6198);
				}
				// A positive sub-code and its message are passed through unchanged. This is the
				// only route to codes not listed here, such as 2036.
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
		// Classified by message text. A null or unrecognised message gives 6156.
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
	 * The same DRM manager is returned for every media item. The item is ignored.
	 */
	private static i1.u_2 selectSource(i1.u_2 drm_sub, d0_2 item) {
		final var ds = drm_sub;
		return ds;
	}

	/**
	 * Playback goes online unless it is offline with neither autoPlay nor loop set. Only the
	 * offline path uses licenseKey.
	 */
	private i1.u_2 buildSource(String useragent) {
		if (!config.drmParams.offline || config.autoPlay || config.loop) {
			return buildOnlineDrmSource(useragent, baseUrl);
		}
		return buildOfflineDrmSource(this.licenseKey, baseUrl);
	}

	private i1.u_2 buildOnlineDrmSource(String useragent, String licenseUrl) {
		final var uuid = k_2.d;
		final var lhf = new l_2.b_2().c(useragent);
		final var raw_cb = new i1.f0_2(licenseUrl, true, lhf);
		raw_cb.e("vdo-sdk", "Aegis/1.23.4");
		final String href = getStoredHref();
		// Reads the stored href, which may be null. Response timings go to eventListener.
		final var cb = new DrmLicenseFetcher(context, false, true, config.drmParams, config.keyRequestInfo,
				licenseUrl, raw_cb, eventListener, href);
		return new h_2.b_2().g(uuid, i1.e0_2.d).c(new DrmLicenseFetcher.LoadErrorPolicy()).a(cb);
	}

	private i1.u_2 buildOfflineDrmSource(byte[] keyids, String licenseUrl) {
		final var uuid = k_2.d;
		final var lhf = new l_2.b_2().c("VdoDash");
		final var raw_cb = new i1.f0_2(licenseUrl, true, lhf);
		raw_cb.e("vdo-sdk", "Aegis/1.23.4");
		final var cb = new DrmLicenseFetcher(context, true, true, config.drmParams, null,
				licenseUrl, raw_cb, null);
		final var source = new h_2.b_2().g(uuid, i1.e0_2.d).a(cb);
		source.F(0, keyids);
		return source;
	}

	/**
	 * Duration arrives as a string of whole seconds and is stored in ms: "90" becomes 90000. A
	 * non-integer throws NumberFormatException. Values above about 2,147,483 s overflow the int.
	 */
	private void parseMetadata(String res_json) throws JSONException {
		final JSONObject json = new JSONObject(res_json);
		// Set the title, description and duration
		lastKey = json.getString("title");
		lastUrl = json.has("description")? json.getString("description") : "NA";
		lastPlayedPosition = Integer.parseInt(json.getString("duration")) * 1000;
	}

	private void parseResumeInfo(String res_json) throws UnsupportedEncodingException, JSONException {
		final var resInfo = new JSONObject(res_json);

		// A bad resume block is reported but does not stop the annotation and re-verify handling
		// below. A malformed top-level JSON still throws to the caller.
		try {
			long resumeTime = 0;
			long syncDelta = 0;
			if (resInfo.has("lastResumeTime")) {
				final JSONObject json = resInfo.getJSONObject("lastResumeTime");
				if (json.has("syncDelta")) {
					syncDelta = json.getLong("syncDelta");
				}
				if (json.has("resumeTime")) {
					// Seconds to ms, so 12 becomes 12000. syncDelta is kept as given. Missing
					// fields stay 0.
					resumeTime = json.getLong("resumeTime") * 1000L;
				}
			}
			final var to = resumeTime;
			final var sd = syncDelta;
			// Posted to the main thread, which is where onResumeTimeReady runs.
			new Handler(Looper.getMainLooper()).post(() -> onResumeTimeReady(to, sd));
		} catch (Exception ignore) {
			KeyStore.getInstance(context).reportException(ignore, null);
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
	 * Cuts at the first "/wv", so "a/b/wv/c" gives "a/b". If there is no "/wv" it throws
	 * IllegalArgumentException, which callers report as 4101.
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

	private void onResumeTimeReady(long resumeTime, long syncDelta) {
		// Only fills an empty slot, so an existing resume range is never overwritten.
		if (resumeInfo.f() == null) {
			resumeInfo.n(new PlayerApi.TimeRange(resumeTime, syncDelta));
		}
	}

	private void onInfoResponse(String infoJson, long recvAt) {
		// Ignored after release. Each step has its own try, so one failure does not drop the tags
		// or the receive-time log.
		if (!released) {
			try {
				parseResumeInfo(infoJson);
			} catch (Exception e) {
				AppLog.error("VdoDash", Log.getStackTraceString(e));
			}

			try {
				final var json = new JSONObject(infoJson);
				if (json.has("tags")) {
					AnalyticsHelper.setTags(analyticsLogger, json.getString("tags"));
				}
			} catch (Exception e) {
				AppLog.error("VdoDash", Log.getStackTraceString(e));
			}

			AnalyticsHelper.logInfoReceived(analyticsLogger, recvAt);
		}
	}

	private final DrmLicenseFetcher.ResponseTimingListener eventListener = this::onInfoResponse;

	private void installCookieHandler() {
		// This is process-wide. A handler that is already installed is left in place.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(cookieManager);
		}
	}

	@Override
	protected void onBeforePlayback() {
		// -1 means unknown. The value stays -1 when the query fails, and analytics is still logged
		// with it.
		long licenseRemaining = -1;
		long playbackRemaining = -1;
		try {
			final var client = new l_2.b_2().c("VdoDash");
			final var ds = new i1.t_2.a_2();
			final var drm = o0_2.p(baseUrl, client, ds);
			final var limits = drm.j(licenseKey);
			licenseRemaining = limits.first.longValue();
			playbackRemaining = limits.second.longValue();
			AppLog.debug("VdoDash", "lic rem " + licenseRemaining + ", playback " + playbackRemaining);
			drm.s();
		} catch (Exception e) {
			AppLog.error("VdoDash", Log.getStackTraceString(e));
		}

		try {
			AnalyticsHelper.logLicenseDuration(analyticsLogger, licenseRemaining, playbackRemaining);
		} catch (Exception e) {
			AppLog.error("VdoDash", Log.getStackTraceString(e));
		}
	}

	@Override
	protected PlayerError mapPlaybackError(v0_2 error) {
		final var pe = (c1.m_2)error;
		// pe.x selects which accessor holds the failure: 0 means source, 1 means renderer,
		// anything else is unexpected.
		final var failing_source_name = pe.x == 0? "source" : (pe.x == 1? "renderer" : "unexpected");
		int _error_code;
		Exception failure = null;
		String _failedUrl = null;
		String _message = null;
		// Stays -1 for failures that are not HTTP, which sends them to the non-4xx/5xx codes.
		int httpResponseCode = -1;
		switch (pe.x) {
			case 0 -> {
				failure = pe.m();
				if (failure instanceof i1.m_2.a_2) {
					final var epair = mapPlaybackException((i1.m_2.a_2)failure);
					_error_code = epair.first;
					_message = epair.second;
				} else {
					if (failure instanceof y0.p_2.c_2) {
						final var ipe = (y0.p_2.c_2)failure;
						try {
							_failedUrl = ipe.b.a.toString();
						} catch (NullPointerException ignore) {}

						if (failure instanceof y0.p_2.e_2) {
							final var he = (y0.p_2.e_2) failure;
							httpResponseCode = he.d;
						}

						// A failed URL containing "mpd" counts as a manifest failure. Everything
						// else counts as a segment failure.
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
					} else if (failure instanceof r0_2) {
						_error_code = 6130;
					} else {
						_error_code = config.drmParams.offline && !config.loop
								? mapSourceError(failure)
								: 5110;
					}
				}
			}
			case 1 -> {
				failure = pe.l();
				if (failure instanceof i1.m_2.a_2) {
					final var epair = mapPlaybackException((i1.m_2.a_2)failure);
					_error_code = epair.first;
					_message = epair.second;
				} else {
					_error_code = (failure instanceof MediaCodec.CryptoException)
							? mapCryptoError((MediaCodec.CryptoException)failure)
							: (failure instanceof m1.o_2.b_2)
								? 6122
								: 6120;
				}
			}
			default -> {
				failure = pe.n();
				final boolean net_err = isNetworkError(failure);
				_error_code = net_err ? 6121 : 6101;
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
		// 2036 can only come from a server-supplied sub-code, because no fixed mapping here
		// produces it.
		if (_error_code == 2036) {
			clearLocalCache();
		}
		// Only mapPlaybackException supplies its own message. Every other path looks the message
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
	protected z_2 createMediaSource(f_2.a_2 dataSourceFactory, q1.g0_2 eventListener, Handler callback, String client) {

		// Offline playback without loop treats mediaUrl as a local file path.
		final var uri = (config.drmParams.offline && !config.loop)
			? Uri.fromFile(new File(mediaUrl))
			: Uri.parse(mediaUrl);

		final i1.u_2 ds = buildSource(client);

		// This is the MediaSource representing the media to be played.
		final z_2 videoSource =
			(!config.drmParams.offline && !config.autoPlay) || config.bundle == null || config.loop
			? new DashMediaSource.Factory(dataSourceFactory)
				.e(ds != null
					? source -> selectSource(ds, source)
					: new i1.l_2())
				.d(new d0_2.c_2().j(uri).f("application/dash+xml").a())
			: o1.m_2.n(
				this.offlineCache,
				OfflineStoreProvider.getCacheDataSourceFactory(context, this.offlineCache),
				ds
			);

		// Offline subtitles come from the cache, and only files that still exist on disk are
		// added.
		if ((config.drmParams.offline || config.autoPlay) && config.bundle != null && !config.loop) {
			for (final var entry : OfflineStoreProvider.getSubtitles(this.offlineCache)) {
				var trackInfo = entry.second;
				trackInfo = new SubtitleTrack(entry.first, trackInfo.getLanguage(), trackInfo.getSelectionFlags(), trackInfo.getLabel(), trackInfo.getFormat());
				if (new File(entry.first).exists()) {
					subtitleSources.add(trackInfo);
				}
			}
		}

		videoSource.b(callback, eventListener);

		if (subtitleSources.isEmpty()) {
			return videoSource;
		}
		try {
			List<z_2> tracks_sources = new ArrayList<z_2>();
			final String mime_type = "text/vtt";
			for (final var track : subtitleSources) {
				final d0_2.k_2 subtitle = new d0_2.k_2.a_2(Uri.parse(track.getUri()))
					.n(mime_type).m(track.getLanguage()).l(track.getSelectionFlags()).i();
				final z_2 subtitleSource = new a1_2.b_2(dataSourceFactory)
					.a(subtitle, -9223372036854775807L);
				tracks_sources.add(subtitleSource);
			}
			// The video source must stay at index 0, with subtitles following in list order.
			final var mediaSources = new z_2[tracks_sources.size()+1];
			mediaSources[0] = videoSource;
			for (int i = 0; i < tracks_sources.size(); ++i) {
				mediaSources[i+1] = tracks_sources.get(i);
			}
			return new j0_2(mediaSources);
		} catch (Exception e) {
			AppLog.error("VdoDash", Log.getStackTraceString(e));
			return videoSource;
		}
	}

	@Override
	public void release2() {
		super.release2();
	}

	@Override
	protected void onPlaybackInfoSet(PlayerApi.SourceConfig k) {
		String vdoUrl;

		try {
			this.parseMetadata(k.sourceTitle);

			final var metadata = new LicenseMetadata(k.sourceTitle);
			try {
				// Cleared before every load so tracks from a previous source do not carry over.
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

		if ((k.drmParams.offline || k.autoPlay) && !k.loop) {
			try {
				this.contentId = k.drmParams.videoId;
				this.baseUrl = k.autoPlay? extractBaseUrl(vdoUrl) : vdoUrl;
				// Offline data comes from the JSON in k.language. autoPlay needs no manifest path
				// or key.
				this.mediaUrl = k.autoPlay? "" : new JSONObject(k.language).getString("ext_manf");
				if (k.bundle != null) {
					this.offlineCache = k.bundle.a;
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
			try {
				this.contentId = AppLog.decodeVideoId(k.drmParams.playbackInfo);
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
		// 2 means an offline file and 1 means a streamed source, following the same test used for
		// the URI.
		final int streamType = (k.drmParams.offline && !k.loop)
			? 2
			: 1;

		selectedTrackInfo = new VideoInfo(streamType, contentId, lastKey, lastUrl, lastPlayedPosition);

		installCookieHandler();

		try {
			final var licM = new LicenseMetadata(k.sourceTitle);
			// Without a bundle the location is the empty string.
			final String location = k.bundle != null
				? DownloadPaths.getLocation(k.bundle)
				: "";
			this.contentCatalog = licM.getContentCatalog(k.drmParams.trackOptions, location);
		} catch (Exception e) {
			AppLog.error("VdoDash", Log.getStackTraceString(e));
			// Any failure leaves an empty catalog, so getLoadResult does not return a stale
			// catalog after message 2.
			this.contentCatalog = new ContentCatalog();
		}

		handler.obtainMessage(2).sendToTarget();
	}

	@Override
	public ContentCatalog getLoadResult() {
		return contentCatalog;
	}

	@Override
	public void stop() {
		super.stop();
		// Per-source state is cleared after the base stop, so the next load starts empty.
		mediaUrl = null;
		baseUrl = null;
		licenseKey = null;
		offlineCache = null;
	}
}
