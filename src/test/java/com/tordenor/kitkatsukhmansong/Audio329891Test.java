package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio329891 opened from the launcher and used as a user would. */
public class Audio329891Test extends PlayerScreen<Audio329891> {
    private static final String REMOTE = "http://localhost:8741/audio/remote_one.wav";

    public Audio329891Test() {
        super(Audio329891.class, R.string.Audio329891_activity_title, 5, 3000, 100);
    }

    @Test
    public void listShowsTheTracksAndNoTrack() {
        assertEquals("Chime", text(row(0), R.id.row_title));
        assertEquals("A short chime bundled with the app", text(row(0), R.id.row_description));
        assertEquals("Remote song", text(row(1), R.id.row_title));
        assertEquals("Loopback radio", text(row(2), R.id.row_title));
        // The playlist entry is replaced by the songs its M3U file lists.
        assertEquals("remote_two.wav", text(row(4), R.id.row_title));
        assertEquals("The songs of the server's playlist", text(row(4), R.id.row_description));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tapPlaysAndTheControlsFollow() {
        row(1).performClick();
        idle(100);
        assertEquals("Remote song", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        idle(1200);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.run();
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2500, host.service(AudioService.class).getCurrentPosition());

        view(R.id.next).performClick();
        idle(100);
        assertEquals("Loopback radio", text(R.id.track_title));
        view(R.id.prev).performClick();
        view(R.id.prev).performClick();
        idle(100);
        assertEquals("Chime", text(R.id.track_title));
    }

    @Test
    public void pauseBlinksTheElapsedTimeAndResumeGoesOn() {
        row(0).performClick();
        idle(1100);
        view(R.id.pause).performClick();
        idle(0);
        View elapsed = view(R.id.time_current);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        assertEquals("0:01", text(R.id.time_current));

        view(R.id.play).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        assertEquals("0:02", text(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleTintAndStaySet() throws Exception {
        view(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        view(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));

        controller.pause().stop().destroy();
        open();
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        view(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertNotEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        view(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        row(0).performClick();
        idle(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Chime", sharedText());

        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote song " + REMOTE, sharedText());
    }

    @Test
    public void refreshExpandsTheListAgainAndSavesIt() throws Exception {
        addRemoteThree();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(() -> list().getChildCount() == 6);
        assertEquals("remote_three.wav", text(row(4), R.id.row_title));
        File saved = app.getFileStreamPath("Audio329891_playlist.json");
        host.runUntil(() -> saved.exists() && new String(readAll(saved)).contains("remote_three.wav"));
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }

    @Test
    public void streamTrackInfoShowsTheServersStatus() throws Exception {
        try (InputStream listener = listen()) {
            pick(2, R.string.audio_context_menu_track_info);
            View info = trackInfo();
            // The song the stream sends at that moment.
            assertTrue(text(info, R.id.title_text).matches("Loopback radio\n\nremote_(one|two)\\.wav"));
            assertEquals(STATUS, text(info, R.id.shoutcast_text));
            assertEquals("The live stream of the loopback radio", text(info, R.id.description_text));
        }
    }

    @Test
    public void streamWithoutStatusPageShowsTheInfoWithoutStatus() throws Exception {
        server.stop();
        server = serve(false);
        pick(2, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Loopback radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        // The stream is remembered, so its next info is shown without asking its server again.
        assertEquals("http://localhost:8741/stream", screen.lastBadHtml);
    }

    @Test
    public void fileAndAssetTrackInfoShowTheirTags() throws Exception {
        // The device's part: the tags in the remote file and in the bundled asset.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio329891/bundled_track.wav");
        DataSource chime = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");

        pick(1, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Remote song", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        pick(0, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void rotatingKeepsTheTrackInfoOpen() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        pick(1, R.string.audio_context_menu_track_info);
        trackInfo();
        controller.recreate();
        screen = controller.get();
        idle(0);
        View info = trackInfo();
        assertEquals("Remote song", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
    }

    /** Runs what the screen asked SetRingtoneService to do and waits for its answer. */
    private void setSound() {
        // The device's part: the media store gives the entered sound an id.
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(1);
        host.runUntil(() -> soundAnswers() > 0);
    }

    @Test
    public void ringtoneAsksForWhatItNeedsThenSetsTheDefault() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        pick(0, R.string.audio_context_menu_ringtone);

        // First the right to change system settings, on the system's settings page.
        assertEquals(app.getString(R.string.write_settings_permission_request),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Intent settings = openWriteSettings();
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then storage, through the permission request.
        grantStorage();
        setSound();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void soundsAreSetAtOnceOnceAllowedButNeverFromALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());

        pick(1, R.string.audio_context_menu_alarm_sound);
        setSound();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
