/*
 * Hosts the player fragment in one activity and starts playback once the fragment hands over its
 * player. onCreate adds the fragment synchronously. onStart registers this activity as the
 * fragment's init listener while no player is held yet. onInitializationSuccess keeps the player,
 * adds any host listener set beforehand, and loads a request built from the constant otp, the
 * Base64 playback info and the optional "playerId" extra. A failed initialisation throws, which
 * ends the run.
 */
package examples;

import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import java.nio.charset.StandardCharsets;

import app.playback.PlayRequest;
import model.SpecError;

/**
 * The example host app: one activity showing VdoPlayerUIFragment, which plays a video once the
 * player is ready. Its otp and playbackInfo name the stand-in video "v1" (README "Stand-ins");
 * an intent extra "playerId" picks another player config (e.g. "p1", with chapters).
 */
public class ExampleHostActivity extends AppCompatActivity implements PlayerHost.InitializationListener {
    public static final String OTP = "example-otp";
    /**
     * Base64 of the UTF-8 JSON text {"videoId":"v1"}; NO_WRAP keeps the encoding on one line with
     * no trailing newline.
     */
    public static final String PLAYBACK_INFO = Base64.encodeToString(
            "{\"videoId\":\"v1\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

    public VdoPlayerUIFragment playerFragment;
    public VdoPlayer player;
    /** The host's own listener of the player's events, if any (the example run prints them). */
    public VdoPlayer.PlaybackEventListener eventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is built without an action
        // bar.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        super.onCreate(savedInstanceState);
        playerFragment = new VdoPlayerUIFragment();
        // commitNow adds the fragment synchronously, so playerFragment is attached before onStart
        // runs.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, playerFragment).commitNow();
    }

    /** The fragment's view (and the player fragment in it) exists from onStart on. */
    @Override
    protected void onStart() {
        super.onStart();
        // Registration happens only while no player is held, so later onStart calls after a
        // successful init skip it.
        if (player == null) {
            playerFragment.setPlayerInitListener(this);
        }
    }

    @Override
    public void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean wasRestored) {
        this.player = player;
        // The listener must be assigned before initialisation to see this load's events; one
        // assigned later is never added here.
        if (eventListener != null) {
            player.addPlaybackEventListener(eventListener);
        }
        player.load(new PlayRequest.Builder().setOtp(OTP).setPlaybackInfo(PLAYBACK_INFO)
                .setCustomPlayerId(getIntent().getStringExtra("playerId")).build());
    }

    @Override
    public void onInitializationFailure(PlayerHost host, SpecError error) {
        // Failure stops the run with the player's error message rather than leaving a screen with
        // no player.
        throw new IllegalStateException("player not initialised: " + error.errorMsg);
    }
}
