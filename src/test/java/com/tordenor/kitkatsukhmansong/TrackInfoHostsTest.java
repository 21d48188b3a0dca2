/*
 * Drives Audio329888 and Audio330052 the way their track-info helpers do. Each test opens an
 * activity, shows dialog 3, then hands a callback TrackInfo tags, ShoutcastInfo or an error, or
 * runs a fallback or toast Runnable, and reads what ends up on screen. shownInfo() idles the main
 * looper so posted work has run, requires dialog 3 to be gone and the latest dialog to be showing
 * the activity's trackInfoView, and section() turns each optional part into its text or null. The
 * two hosts differ in how they build the title line and which sections they fill.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio329888 and Audio330052 showing what their track-info helpers hand them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoHostsTest {
    /**
     * A STREAM item with a description; no server is started in these tests, so every result comes
     * from the values handed to the callbacks.
     */
    private static AudioItem item() {
        return new AudioItem("http://localhost:8741/stream", "Morning raga", "Live from the studio", TrackType.STREAM);
    }

    /**
     * The tag title differs from the item title, so a test can see which one a host puts in the
     * title line.
     */
    private static TrackInfo tags() {
        TrackInfo info = new TrackInfo();
        info.title = "Raga (tag)";
        info.artist = "Sukhman";
        info.album = "Dawn";
        info.year = "2017";
        return info;
    }

    private static <T extends Activity> T open(Class<T> cls) {
        T activity = Robolectric.buildActivity(cls).setup().get();
        // Dialog 3 is what the info paths must remove; shownInfo and the toast test check that it
        // is gone.
        activity.showDialog(3);
        return activity;
    }

    /** The text of a visible section of the info dialog, or null when the section is gone. */
    private static String section(View view, int heading, int text) {
        // Visibility is read from the heading, so a section counts as gone whenever its heading is
        // not VISIBLE, whatever its text view holds.
        if (view.findViewById(heading).getVisibility() != View.VISIBLE) return null;
        return ((TextView) view.findViewById(text)).getText().toString();
    }

    private static View shownInfo(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = dialog.findViewById(R.id.scrollview);
        // The cast means Audio330052 must also be an Audio329888 for its tests to pass;
        // trackInfoView must be the very view the dialog shows.
        assertEquals(view, ((Audio329888) activity).trackInfoView);
        return view;
    }

    @Test
    public void tagsReplaceTheProgressDialogWithTheInfoDialog() {
        Audio329888 audio = open(Audio329888.class);
        new Audio329888_TrackInfoCallback(audio, item()).onTrackInfo(tags());
        View view = shownInfo(audio);
        assertTrue(audio.showingTrackInfo);
        assertEquals("Morning raga", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sukhman", section(view, R.id.artist_heading, R.id.artist_text));
        assertEquals("Dawn", section(view, R.id.album_heading, R.id.album_text));
        assertEquals("2017", section(view, R.id.year_heading, R.id.year_text));
        assertEquals("Live from the studio", section(view, R.id.description_heading, R.id.description_text));
        assertNull(section(view, R.id.shoutcast_heading, R.id.shoutcast_text));

        // dismissing the dialog clears the flag
        ShadowDialog.getLatestDialog().cancel();
        // cancel() reaches the dialog's cancel listener through the main looper, so the flag is
        // read only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.showingTrackInfo);

        // Null tags still open the info dialog, with the item's description but no artist, album
        // or year.
        new Audio329888_TrackInfoCallback(audio, item()).onTrackInfo(null);
        view = shownInfo(audio);
        assertNull(section(view, R.id.artist_heading, R.id.artist_text));
        assertNull(section(view, R.id.album_heading, R.id.album_text));
        assertNull(section(view, R.id.year_heading, R.id.year_text));
        assertEquals("Live from the studio", section(view, R.id.description_heading, R.id.description_text));
    }

    @Test
    public void audio330052ShowsTheItemTitleAndTheTagTitleWithoutAYear() {
        Audio330052 audio = open(Audio330052.class);
        new Audio330052_TrackInfoCallback(audio, item()).onTrackInfo(tags());
        View view = shownInfo(audio);
        // The expected strings join lines with the JVM's line separator, so the hosts must use the
        // same one.
        String nl = System.getProperty("line.separator");
        // Audio330052 puts the tag title on a second line under the item title and drops the year
        // although the tags carry 2017.
        assertEquals("Morning raga" + nl + "Raga (tag)", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sukhman", section(view, R.id.artist_heading, R.id.artist_text));
        assertNull(section(view, R.id.year_heading, R.id.year_text));

        new Audio330052_MetadataListener(audio, item()).onShoutcastInfo(new ShoutcastInfo(3, 1, 5, 32, 7, 128, "Kitkat"));
        view = shownInfo(audio);
        // Stream status replaces the tag view: the song title takes the second line, the artist
        // section is gone and a status section starting Online appears.
        assertEquals("Morning raga" + nl + "Kitkat", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
        assertNull(section(view, R.id.artist_heading, R.id.artist_text));
        assertTrue(section(view, R.id.shoutcast_heading, R.id.shoutcast_text).startsWith("Online"));
    }

    @Test
    public void streamStatusShowsItsLinesAndAnUnusablePageOnlyRemembersTheUrl() {
        Audio329888 audio = open(Audio329888.class);
        Audio329888_MetadataListener listener = new Audio329888_MetadataListener(audio, item());
        // An error with a URL and -1 only records the URL in lastBadHtml: no info is shown and
        // dialog 3 stays up.
        listener.onError("http://localhost:8741/stream", -1);
        assertEquals("http://localhost:8741/stream", audio.lastBadHtml);
        assertFalse(audio.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        listener.onShoutcastInfo(new ShoutcastInfo(3, 1, 5, 32, 7, 128, "Kitkat"));
        View view = shownInfo(audio);
        String nl = System.getProperty("line.separator");
        // Audio329888 leaves an empty line between item title and song, where Audio330052 uses a
        // single break.
        assertEquals("Morning raga" + nl + nl + "Kitkat", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
        // Each number traces to one ShoutcastInfo argument, in the order of LoopbackServer's
        // 7.html fields: 3 listeners, 5 peak, 32 max, 7 unique, 128 kbps.
        assertEquals("Online" + nl + "Listeners: 3 (7 unique)" + nl + "Peak listeners: 5" + nl
                + "Max listeners: 32" + nl + "Bitrate: 128 kbps", section(view, R.id.shoutcast_heading, R.id.shoutcast_text));
    }

    @Test
    public void fallbackShowsTitleAndDescriptionAndFailureShowsAToast() {
        Audio330052 audio = open(Audio330052.class);
        // The fallback is a Runnable run here on the test thread; it fills only the item's own
        // title and description.
        new Audio330052_TrackInfoFallback(audio, item()).run();
        View view = shownInfo(audio);
        assertEquals("Morning raga", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
        assertNull(section(view, R.id.artist_heading, R.id.artist_text));
        assertEquals("Live from the studio", section(view, R.id.description_heading, R.id.description_text));

        Audio329888 other = open(Audio329888.class);
        // The toast path also removes dialog 3; the expected text is read through the activity's
        // own resources.
        new Audio329888_ShowErrorToast(other).run();
        assertNull(shadowOf(other).getDialogById(3));
        assertEquals(other.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
