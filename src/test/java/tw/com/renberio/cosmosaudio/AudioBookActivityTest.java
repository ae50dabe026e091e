/*
 * Robolectric tests for the audiobook player, reached as a user would. Before each test, the
 * sample book AB1001 is copied from the catalogue into app storage, the main screen is launched,
 * and a tap on the book's cover starts AudioBookActivity. Playback runs on ShadowMediaPlayer, with
 * every track registered as one minute long, and a subclass shadow records the play speed. Time
 * passes by advancing the main looper's clock. State is read from the player's views (button
 * backgrounds, the selected table-of-contents row, the time text), from SharedPreferences and the
 * bookmark DAO, and by reflection on private fields where no view shows it.
 */
package tw.com.renberio.cosmosaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioBookActivityTest.ShadowMediaPlayerWithSpeed.class)
public class AudioBookActivityTest {
    /**
     * Each track lasts 60 000 ms, so TRACK_MS plus 500 moves just past the end of a track.
     */
    private static final int TRACK_MS = 60_000;
    private MainActivity mMain;

    /** The device's player also keeps a play speed, which Robolectric's MediaPlayer leaves out. */
    @Implements(MediaPlayer.class)
    public static class ShadowMediaPlayerWithSpeed extends ShadowMediaPlayer {
        /**
         * Static, so a test can read the last speed set on whichever MediaPlayer the activity
         * holds at the time.
         */
        static float sSpeed;
        /**
         * Starts at normal speed, so getPlaybackParams has a value before any setPlaybackParams
         * call.
         */
        private PlaybackParams mParams = new PlaybackParams().setSpeed(1.0f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return mParams;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            mParams = params;
            sSpeed = params.getSpeed();
        }
    }

    /** AB1001's content unzipped into storage; the device's decoder knows each track. */
    @Before
    public void readyBook() throws Exception {
        // BuildInCreated is set in the shelf's preferences before launch, so the app already finds
        // it true on start.
        AppTestSupport.context().getSharedPreferences("BookshelfFragment", Context.MODE_PRIVATE).edit()
                .putBoolean("BuildInCreated", true).commit();
        AppTestSupport.addBook("AB1001", "Sample Audiobook", true);
        // The catalogue location comes from the store.catalogue system property, the same one the
        // test support uses.
        File content = new File(System.getProperty("store.catalogue"), "P001/books/AB1001/content");
        File book = new File(StorageHelper.getAppStoragePath(AppTestSupport.context()), "AB1001");
        book.mkdirs();
        for (File file : content.listFiles()) {
            File copy = new File(book, file.getName());
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Each copied file is registered with the shadow as a 60 s track with no preparation
            // delay. Paths not registered this way are unknown to the shadow player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        }
        mMain = AppTestSupport.launch();
        // Discards whatever start launch queued, so the next intent read in open() is the one the
        // cover tap starts.
        shadowOf(mMain).getNextStartedActivity();
    }

    private static void guideShown() {
        // Marking the quick guide as seen keeps the player from starting it first. Only the guide
        // test skips this step.
        AppTestSupport.context().getSharedPreferences("AudioBookActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("QuickGuideShown", true).commit();
    }

    /** Taps the book's cover on the shelf and opens the player it starts. */
    private ActivityController<AudioBookActivity> open(String initialTrack) {
        AppTestSupport.cell(mMain, "AB1001").findViewById(R.id.btn_book_cover).performClick();
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        // The extra is added to the recorded intent after the tap, in the way a track picked
        // outside the shelf would be passed in.
        if (initialTrack != null) intent.putExtra(AudioBookActivity.BOOK_INIT_TRACK_NAME_KEY, initialTrack);
        // setup runs create, start and resume; the idle then lets posted work, such as preparing
        // the track, run.
        ActivityController<AudioBookActivity> controller = Robolectric.buildActivity(AudioBookActivity.class, intent).setup();
        AppTestSupport.idle();
        return controller;
    }

    private AudioBookActivity openPlayer() {
        guideShown();
        return open(null).get();
    }

    private static int backgroundOf(View view) {
        // getCreatedFromResId gives the drawable resource a background came from, which is how the
        // tests tell button states apart.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static boolean isPlaying(AudioBookActivity player) {
        // The play button shows the pause drawable while playing, so that drawable stands for
        // playback.
        return backgroundOf(player.findViewById(R.id.btn_play)) == R.drawable.main_bt_pause;
    }

    private static ListView toc(AudioBookActivity player) {
        return (ListView) player.findViewById(R.id.listview1);
    }

    private static View row(AudioBookActivity player, int position) {
        // Binds a fresh row from the adapter each time, so it reflects the adapter's current state
        // rather than any view laid out earlier.
        return toc(player).getAdapter().getView(position, null, toc(player));
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.textViewName)).getText().toString();
    }

    private static String rows(AudioBookActivity player) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < toc(player).getAdapter().getCount(); i++) {
            titles.append(i == 0 ? "" : ", ").append(title(row(player, i)));
        }
        return titles.toString();
    }

    private static String currentTrack(AudioBookActivity player) {
        for (int i = 0; i < toc(player).getAdapter().getCount(); i++) {
            View row = row(player, i);
            // Only the current track's row carries the level-3 selected drawable. Rows without a
            // background are skipped first, because backgroundOf needs a drawable.
            if (row.getBackground() != null && backgroundOf(row) == R.drawable.selector_catalog_level3_selected) {
                return title(row);
            }
        }
        return null;
    }

    private static void tapRow(AudioBookActivity player, int position) {
        toc(player).performItemClick(row(player, position), position, 0);
        AppTestSupport.idle();
    }

    private static String timeText(AudioBookActivity player) {
        return ((TextView) player.findViewById(R.id.textview_current_time)).getText().toString();
    }

    private static MediaPlayer mediaPlayer(AudioBookActivity player) throws Exception {
        // No accessor exposes the player's MediaPlayer, so it is read by reflection. The field can
        // hold a new instance after a track change.
        Field field = AudioBookActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player);
    }

    /** Lets the given time pass on the device's clock. */
    private static void play(long millis) {
        // The first idle runs posted work, so playback is underway before the clock moves by
        // millis.
        AppTestSupport.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tableOfContentsIsATreeAndATapPlaysATrack() throws Exception {
        AudioBookActivity player = openPlayer();
        assertEquals("Sample Audiobook", ((TextView) player.findViewById(R.id.textview_title)).getText().toString());
        // Rows form a flattened tree: while Chapter 1 is expanded, its two parts follow it.
        assertEquals("Chapter 1, Part 1, Part 2, Chapter 2", rows(player));
        assertEquals("Part 1", currentTrack(player));
        assertFalse(isPlaying(player));

        // Tapping a chapter row collapses or expands it instead of playing anything.
        tapRow(player, 0);
        assertEquals("Chapter 1, Chapter 2", rows(player));
        tapRow(player, 0);
        assertEquals("Chapter 1, Part 1, Part 2, Chapter 2", rows(player));

        MediaPlayer first = mediaPlayer(player);
        tapRow(player, 2);
        assertEquals("Part 2", currentTrack(player));
        assertTrue(isPlaying(player));
        // Switching tracks releases the previous MediaPlayer, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // The 60 000 ms track shows as 01:00.
        assertEquals("01:00", ((TextView) player.findViewById(R.id.textview_duration_time)).getText().toString());

        // Play pressed while the picked track is still preparing waits for it.
        toc(player).performItemClick(row(player, 3), 3, 0);
        player.findViewById(R.id.btn_play).performClick();
        // There is no idle between the row tap and play, so the picked track is still preparing
        // and play is held back.
        assertFalse(isPlaying(player));
        AppTestSupport.idle();
        assertEquals("Chapter 2", currentTrack(player));
        assertTrue(isPlaying(player));
    }

    @Test
    public void playPauseSeekSkipAndSpeed() {
        AudioBookActivity player = openPlayer();
        player.findViewById(R.id.btn_play).performClick();
        assertTrue(isPlaying(player));
        play(5_000);
        assertEquals("00:05", timeText(player));
        player.findViewById(R.id.btn_plus_10).performClick();
        assertEquals("00:15", timeText(player));
        player.findViewById(R.id.btn_minus_10).performClick();
        player.findViewById(R.id.btn_minus_10).performClick();
        // 5 s played plus 10 gives 00:15. Two steps back of 10 stop at 00:00 rather than going
        // below zero.
        assertEquals("00:00", timeText(player));

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar_play_time);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        // Starting a drag pauses playback, and releasing it resumes.
        assertFalse(isPlaying(player));
        seekBar.setProgress(50);
        listener.onStopTrackingTouch(seekBar);
        assertTrue(isPlaying(player));
        play(1_500);
        // Progress 50 lands at 30 s here. After 1.5 s more, 31.5 s shows as 00:31, since only
        // whole seconds are shown.
        assertEquals("00:31", timeText(player));

        player.findViewById(R.id.btn_play).performClick();
        assertFalse(isPlaying(player));
        play(5_000);
        // While paused the clock moves but the position does not.
        assertEquals("00:31", timeText(player));

        player.findViewById(R.id.btn_play_speed).performClick();
        AlertDialog speed = AppTestSupport.latestDialog();
        assertEquals(7, speed.getListView().getAdapter().getCount());
        // Seven speeds are offered, and index 4 is 1.20×.
        assertEquals("1.20×", speed.getListView().getAdapter().getItem(4).toString());
        speed.getListView().performItemClick(null, 4, 4);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // SpeedIndex is stored once the choice is confirmed.
        assertEquals(4, player.getSharedPreferences("AudioBookActivity", Context.MODE_PRIVATE).getInt("SpeedIndex", -1));
        player.findViewById(R.id.btn_play).performClick();
        // Once play is pressed, the player runs at the chosen 1.2.
        assertEquals(1.2f, ShadowMediaPlayerWithSpeed.sSpeed, 0.001f);

        player.findViewById(R.id.btn_play_speed).performClick();
        AppTestSupport.latestDialog().getListView().performItemClick(null, 0, 0);
        // Picking an item applies its speed at once, with index 0 being 0.66. Cancelling then
        // restores the confirmed 1.2.
        assertEquals(0.66f, ShadowMediaPlayerWithSpeed.sSpeed, 0.001f);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1.2f, ShadowMediaPlayerWithSpeed.sSpeed, 0.001f);
        player.findViewById(R.id.btn_play_speed).performClick();
        // On reopening, the dialog checks the saved index.
        assertEquals(4, AppTestSupport.latestDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void loopModesCycleAreRememberedAndDecideWhatFollowsATrack() throws Exception {
        AudioBookActivity player = openPlayer();
        View loop = player.findViewById(R.id.btn_repeat);
        assertEquals(R.drawable.main_bt_repeat01a, backgroundOf(loop));
        player.findViewById(R.id.btn_play).performClick();
        // In the first loop mode, play goes on past the end of Part 1 into Part 2.
        play(TRACK_MS + 500);
        assertEquals("Part 2", currentTrack(player));
        assertTrue(isPlaying(player));

        loop.performClick();
        assertEquals(R.drawable.main_bt_repeat01b, backgroundOf(loop));
        // The second mode repeats the current track, so after another full minute Part 2 is still
        // playing.
        play(TRACK_MS);
        assertEquals("Part 2", currentTrack(player));
        assertTrue(isPlaying(player));
        // On the device a track has stopped a moment before its completion call comes.
        ShadowMediaPlayer track = shadowOf(mediaPlayer(player));
        track.setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        play(100);
        // The state is set to completed and 100 ms pass before the completion call, as on the
        // device. The track restarts anyway, so 2 s later the time reads 00:02.
        track.invokeCompletionListener();
        play(2_000);
        assertEquals("00:02", timeText(player));

        loop.performClick();
        assertEquals(R.drawable.main_bt_repeat01c, backgroundOf(loop));
        // The third mode stops after the track, and btn_play_exclusively is disabled while it is
        // on.
        assertFalse(player.findViewById(R.id.btn_play_exclusively).isEnabled());
        play(TRACK_MS);
        assertEquals("Part 2", currentTrack(player));
        assertFalse(isPlaying(player));

        AudioBookActivity again = open(null).get();
        // The loop mode is remembered by a newly opened player, together with the matching range
        // indicator drawable.
        assertEquals(R.drawable.main_bt_repeat01c, backgroundOf(again.findViewById(R.id.btn_repeat)));
        assertEquals(R.drawable.main_ic_cue03, backgroundOf(again.findViewById(R.id.image_range_indicator)));
        again.findViewById(R.id.btn_repeat).performClick();
        // Clicking from the third mode cycles back to the first.
        assertEquals(R.drawable.main_bt_repeat01a, backgroundOf(again.findViewById(R.id.btn_repeat)));
    }

    @Test
    public void theRecentTrackOrTheScannedTrackComesFirst() {
        AudioBookActivity player = openPlayer();
        tapRow(player, 2);
        player.finish();

        AudioBookActivity again = open(null).get();
        // The most recently played track, Part 2, is selected on reopening but does not play.
        assertEquals("Part 2", currentTrack(again));
        assertFalse(isPlaying(again));

        AudioBookActivity scanned = open("AB1001_03").get();
        // A track named in the intent (AB1001_03 is Chapter 2) is selected and starts playing at
        // once.
        assertEquals("Chapter 2", currentTrack(scanned));
        assertTrue(isPlaying(scanned));

        AudioBookActivity unknown = open("AB1001_99").get();
        // An unknown track name shows a message and falls back to the recent track, paused.
        assertEquals(unknown.getString(R.string.msg_audio_track_is_not_available), AppTestSupport.latestDialogMessage());
        assertEquals("Part 2", currentTrack(unknown));
        assertFalse(isPlaying(unknown));
    }

    @Test
    public void aBookWithoutItsTableOfContentsIgnoresTheSkipButtons() {
        // Without AB1001.xml the player has no table of contents, and the skip buttons then
        // neither move nor start playback.
        assertTrue(new File(StorageHelper.getAppStoragePath(mMain), "AB1001/AB1001.xml").delete());
        AudioBookActivity player = openPlayer();
        player.findViewById(R.id.btn_minus_10).performClick();
        player.findViewById(R.id.btn_plus_10).performClick();
        assertFalse(isPlaying(player));
    }

    @Test
    public void theAudioGuideOpensOnceAndThePlayerPreparesAfterIt() {
        ActivityController<AudioBookActivity> controller = open(null);
        AudioBookActivity player = controller.get();
        Intent guide = shadowOf(player).getNextStartedActivity();
        // Without the seen flag, the player starts QuickQuideActivity for the audio page first,
        // and play does nothing until the guide returns.
        assertEquals(QuickQuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra(QuickQuideActivity.GUIDE_FOR_AUDIO_PAGE, false));
        player.findViewById(R.id.btn_play).performClick();
        assertFalse(isPlaying(player));

        // Any result, RESULT_CANCELED included, lets the player go on and prepare.
        shadowOf(player).receiveResult(guide, Activity.RESULT_CANCELED, null);
        AppTestSupport.idle();
        player.findViewById(R.id.btn_play).performClick();
        assertTrue(isPlaying(player));

        // The guide is started only once; opening the player again starts nothing.
        assertNull(shadowOf(open(null).get()).getNextStartedActivity());
    }

    @Test
    public void bookmarksStarTracksPlayAloneAndClear() {
        // A bookmark on another book, used to check that both the enabled state and clearing work
        // per book.
        BookmarkDAO.getSharedInstance().insertBookmark("AB2001", "AB2001_01", 1);
        AudioBookActivity player = openPlayer();
        View bookmarkOnly = player.findViewById(R.id.btn_bookmark);
        // Bookmark-only mode stays disabled while this book has no bookmarks.
        assertFalse(bookmarkOnly.isEnabled());

        View star = row(player, 2).findViewById(R.id.btn_star);
        star.performClick();
        assertTrue(BookmarkDAO.getSharedInstance().isBookmarkedTrack("AB1001", "AB1001_02"));
        // The star toggles the stored bookmark and its drawable between b (marked) and a
        // (unmarked).
        assertEquals(R.drawable.main_bt_star02b, backgroundOf(star));
        star.performClick();
        assertFalse(BookmarkDAO.getSharedInstance().isBookmarkedTrack("AB1001", "AB1001_02"));
        assertEquals(R.drawable.main_bt_star02a, backgroundOf(star));

        row(player, 1).findViewById(R.id.btn_star).performClick();
        row(player, 3).findViewById(R.id.btn_star).performClick();
        assertTrue(bookmarkOnly.isEnabled());
        bookmarkOnly.performClick();
        // With Part 1 and Chapter 2 bookmarked, bookmark-only mode can be switched on. Play then
        // skips Part 2 and goes from Part 1 to Chapter 2.
        assertEquals(R.drawable.main_bt_star01b, backgroundOf(bookmarkOnly));
        player.findViewById(R.id.btn_play).performClick();
        play(TRACK_MS + 500);
        assertEquals("Chapter 2", currentTrack(player));
        assertTrue(isPlaying(player));

        player.findViewById(R.id.btn_clear_bookmarks).performClick();
        assertEquals(player.getString(R.string.msg_confirm_clear_bookmarks), AppTestSupport.latestDialogMessage());
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, BookmarkDAO.getSharedInstance().getBookmarkCountOfBook("AB1001"));
        // Clearing removes only AB1001's bookmarks. AB2001's stays, and bookmark-only mode is
        // disabled again.
        assertEquals(1, BookmarkDAO.getSharedInstance().getBookmarkCountOfBook("AB2001"));
        assertFalse(bookmarkOnly.isEnabled());
    }

    @Test
    public void sleepPlaybackCountsDownAndPausesWhenTimeIsUpOrOnCancel() throws Exception {
        AudioBookActivity player = openPlayer();
        player.findViewById(R.id.btn_play_exclusively).performClick();
        AppTestSupport.idle();
        AlertDialog durations = AppTestSupport.latestDialog();
        assertEquals(6, durations.getListView().getAdapter().getCount());
        assertEquals("30 minutes", durations.getListView().getAdapter().getItem(1).toString());
        // Six durations are offered: index 1 is 30 minutes and index 4 is 2 hours.
        assertEquals("2 hours", durations.getListView().getAdapter().getItem(4).toString());
        durations.getListView().performItemClick(null, 1, 1);
        // The duration index is saved as soon as it is picked, before any button is pressed.
        assertEquals(1, player.getSharedPreferences("AudioBookActivity", Context.MODE_PRIVATE).getInt("SleepTimeIndexKey", -1));
        // The neutral button starts sleep playback and opens a countdown dialog titled with the
        // chosen 30 min.
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(isPlaying(player));
        AlertDialog countdown = AppTestSupport.latestDialog();
        assertEquals("Playback stops in 30 min", ((TextView) countdown.findViewById(R.id.textview_title)).getText().toString());
        countdown.findViewById(R.id.btn_cancel).performClick();
        // Cancelling the countdown pauses playback and closes the dialog.
        assertFalse(isPlaying(player));
        assertFalse(countdown.isShowing());

        player.findViewById(R.id.btn_play_exclusively).performClick();
        AppTestSupport.idle();
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(isPlaying(player));
        countdown = AppTestSupport.latestDialog();
        // The clock the countdown reads is the wall clock: let the time be up.
        Field endTime = AudioBookActivity.class.getDeclaredField("mSleepLearningEndTime");
        endTime.setAccessible(true);
        // The end time is set 1 ms in the past, so the next countdown tick, within 100 ms of
        // looper time, finds the time up.
        endTime.setLong(player, System.currentTimeMillis() - 1);
        play(100);
        assertFalse(isPlaying(player));
        assertFalse(countdown.isShowing());
    }
}
