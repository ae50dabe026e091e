/*
 * Plays the tracks of one audio book, chosen from a table of contents that is read from an XML
 * file and shown as a collapsible list. The screen also offers play and pause, seeking, 10-second
 * skips, speed choice, loop modes, bookmarks and a timed "play exclusively" countdown. The tree of
 * AudioBookLessonItem objects in mArrayOfLessons is shared by the list adapter, which flattens the
 * expanded nodes into rows, and by the helpers that pick the current or next track. Every track
 * change goes through changeCurrentTrackItem, which saves the track name and builds a fresh
 * MediaPlayer in initAudioPlayer; onPlayStop then toggles playback using the flags mIsPlayingAudio
 * and mAudioInitialized. A handler polls the player every 50 ms to move the seek bar and time text
 * and to end the countdown. onCreate wires the views and reads settings. onPostCreate then parses
 * the table of contents and picks the first track, and the player is initialized either at once or
 * after the one-time quick guide returns.
 */
package tw.com.renberio.cosmosaudio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SystemUtility;

/**
 * Also receives the callbacks of ReadingSleepDialogFragment: a changed sleep-time choice, and a
 * request to start the timed exclusive playback.
 */
public class AudioBookActivity extends AppCompatActivity implements ReadingSleepDialogFragment.ReadingSleepDialogListener {
    /**
     * Keys of the intent extras that onCreate reads to learn which book to open and, optionally,
     * which track to start playing.
     */
    public static final String BOOK_ID_KEY = "BookID";
    public static final String BOOK_NAME_KEY = "BookName";
    public static final String BOOK_TYPE_NO_KEY = "BookTypeNo";
    public static final String BOOK_INIT_TRACK_NAME_KEY = "BookInitTrackName";

    private static final String AUDIO_TAG = "AudioBookActivity";
    /**
     * Key in a preferences file named after the book ID that holds the filename of the last
     * selected track, so reopening the book resumes there.
     */
    private static final String MOST_RECENT_TRACK_NAME = "MostRecentTrack";
    /**
     * Key in the AUDIO_TAG preferences; it is written as true before the guide is launched, so the
     * guide is started only while this flag is still false.
     */
    private static final String QUICK_QUIDE_SHOWN = "QuickGuideShown";

    /**
     * Delay between PLAYER_TIME_QUERY messages while audio plays.
     */
    private static final long TIME_QUERY_INTERVAL = 50; // milliseconds
    /**
     * Playback speed multipliers chosen by index; the stored and default index 3 selects 1.00f,
     * normal speed, and the index also selects the checked row of the speed dialog.
     */
    private static final float[] _speedFactor = {0.66f, 0.78f, 0.90f, 1.00f, 1.20f, 1.40f, 1.60f};
    private static final int DEAULT_SPEED_INDEX = 3;
    private static final String SPEEDINDEX = "SpeedIndex";
    /**
     * Ten seconds, in milliseconds, moved by the skip-back and skip-forward buttons.
     */
    private static final int SKIP_MILLISECONDS = 10000;
    /**
     * The loop button cycles LOOP_ALL, then LOOP_ONE_TRACK, then LOOP_NONE, then back to LOOP_ALL;
     * the value is saved under LOOP_MODE_KEY.
     */
    private static final int LOOP_ALL = 0;
    private static final int LOOP_ONE_TRACK = 1;
    private static final int LOOP_NONE = 2;
    private static final String LOOP_MODE_KEY = "LoopMode";
    /**
     * Message code of the handler's polling loop; it is removed whenever playback pauses or stops
     * so no stale loop keeps running.
     */
    private static final int PLAYER_TIME_QUERY = 201;
    private static final int REQUESTCODE_QUICK_GUIDE = 1001;

    private String mBookID;
    private String mBookName;
    private int mBookTypeNo;
    /**
     * Track named by the launcher; if it exists in the table of contents, it becomes current and
     * plays as soon as it is prepared.
     */
    private String mInitialTrackName = null;
    /**
     * Root nodes of the table of contents; parseTocXml replaces this list only when the parse
     * yields at least one item, so it stays empty if nothing was read.
     */
    private ArrayList<AudioBookLessonItem> mArrayOfLessons = new ArrayList<>();
    private TocListAdapter mListAdapter;
    private ListView mListView;
    /**
     * The selected leaf track; its lessonFilename names the mp3 file and its lessonOrderNo drives
     * next-track selection.
     */
    private AudioBookLessonItem mCrrTrackItem = null;
    /**
     * Set in onPostCreate when the launcher's track was found, then passed to initAudioPlayer
     * either there or in onActivityResult after the quick guide.
     */
    private boolean mShouldPlayAfterInitialization = false;
    private SeekBar mSeekBar;
    /**
     * True only while the user drags the seek bar, so setProgress calls made by the handler or the
     * skip buttons do not cause a seek in onProgressChanged.
     */
    private boolean mIsUserSeek;
    /**
     * Records that a seek-bar drag paused playback, so autoResume restarts only audio that was
     * playing before the drag.
     */
    private boolean mIsAutoPaused = false;
    private int mLoopMode = LOOP_ALL;
    private ImageView mPlayRangeIndicator;
    /**
     * When true, next-track selection follows the bookmarked tracks from BookmarkDAO; the code
     * keeps this mode paired with LOOP_ALL.
     */
    private boolean mPlayBookmarkOnly = false;
    private ImageButton mBtnBookmarkOnly;
    private ImageButton mBtnLoopMode;
    private ImageButton mBtnPlayExclusively;
    private ImageButton mBtnClearBookmarks;
    private BookmarkDAO mBookmarkDAO = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * False from the moment a new player is created until its onPrepared callback runs.
     */
    private boolean mAudioInitialized = false;
    /**
     * The play state shown to the user; it can differ from MediaPlayer.isPlaying, for example
     * while a new player is still preparing.
     */
    private boolean mIsPlayingAudio = false;
    private ImageButton mBtnPlayStop;
    private TextView mTextOfAudioTime;
    private TextView mTextOfDurationTime;
    private int mPlaySpeedIndex = DEAULT_SPEED_INDEX;
    private boolean mIsSleepLearning = false;
    /**
     * Wall-clock time, in milliseconds, at which the exclusive-playback countdown pauses the
     * audio.
     */
    private long mSleepLearningEndTime;
    /**
     * Index of the sleep time offered to the dialog; it is saved under "SleepTimeIndexKey" in the
     * AUDIO_TAG preferences.
     */
    private int mSleepTimeIndex;
    /**
     * Speed index from before the speed dialog opened, restored if the dialog is cancelled.
     */
    private int mRestoreSpeedIndex;

    private AlertDialog mSleepLearningDialog = null;
    private TextView mTextViewSleepCountdownMsg = null;

    /**
     * Created with the activity, so it uses the looper of the thread that constructs the activity,
     * the same thread that runs the UI callbacks.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Static class holding only a weak reference, so delayed messages still queued do not keep a
     * finished activity from being collected.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<AudioBookActivity> mActivity;

        public MyHandler(AudioBookActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already have been collected while a delayed message was waiting.
            AudioBookActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case PLAYER_TIME_QUERY:
                    // The loop reschedules itself only while the player is playing, so it ends by
                    // itself after a pause or a completion; onPlayStop starts a new loop with
                    // sendEmptyMessage.
                    if (activity.mMediaPlayer.isPlaying()) {
                        int duration = activity.mMediaPlayer.getDuration();
                        int currentPosition = activity.mMediaPlayer.getCurrentPosition();
                        if (duration > 0) {
                            // The seek bar runs from 0 to 100; for example, position 30000 ms of a
                            // 120000 ms track gives (int)(100.0 * 30000 / 120000) = 25.
                            activity.mSeekBar.setProgress((int)(100.0 * currentPosition/duration));
                        }

                        // Converts milliseconds to seconds for display; 83500 ms shows as "01:23".
                        activity.showCurrentTime(currentPosition/1000.0f);
                        if (activity.mIsSleepLearning) {
                            activity.refreshSleepCountdownMessage();
                            long nowTime = Calendar.getInstance().getTimeInMillis();
                            // Once the countdown end is reached, cancelSleepLearning pauses the
                            // audio, and the break skips rescheduling so the polling loop stops.
                            if (nowTime >= activity.mSleepLearningEndTime) {
                                activity.cancelSleepLearning();
                                break;
                            }
                        }

                        // Queues the next poll 50 ms ahead; this chain is the only thing that
                        // advances the seek bar during playback.
                        Message message = obtainMessage(PLAYER_TIME_QUERY);
                        sendMessageDelayed(message, TIME_QUERY_INTERVAL);
                    }
                // After rescheduling, PLAYER_TIME_QUERY falls through to this case, which only
                // breaks.
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_book);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing book ID leaves mBookID null, and then onPostCreate loads no table of
            // contents and no audio.
            mBookID = bundle.getString(BOOK_ID_KEY, null);
            mBookName = bundle.getString(BOOK_NAME_KEY, null);
            mBookTypeNo = bundle.getInt(BOOK_TYPE_NO_KEY, 0);
            mInitialTrackName = bundle.getString(BOOK_INIT_TRACK_NAME_KEY, null);
        }

        // get settings
        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_TAG, Context.MODE_PRIVATE);
        // Any stored value other than LOOP_ALL or LOOP_ONE_TRACK is handled as LOOP_NONE by the
        // else branches below.
        mLoopMode = sharedPreferences.getInt(LOOP_MODE_KEY, LOOP_ALL);
        mPlaySpeedIndex = sharedPreferences.getInt(SPEEDINDEX, DEAULT_SPEED_INDEX);
        // Out-of-range stored speed indexes fall back to normal speed; for example, a stored 9
        // with 7 factors becomes 3.
        if ((mPlaySpeedIndex < 0) || (mPlaySpeedIndex >= _speedFactor.length)) {
            mPlaySpeedIndex = DEAULT_SPEED_INDEX;
        }

        TextView textViewTitle = (TextView) findViewById(R.id.textview_title);
        if (textViewTitle != null) {
            textViewTitle.setText(mBookName);
        }

        ImageView imageCover = (ImageView) findViewById(R.id.image_book_cover);
        if ((imageCover != null) && (mBookID != null)) {
            // The cover is a PNG named after the book ID in external storage; if the file exists
            // but cannot be decoded, the image is cleared with resource 0, and if it is missing,
            // the layout's own image stays.
            String fileName = String.format("%s/%s.png", FileUtility.getExternalStoragePath(this), mBookID);
            if (FileUtility.isFileExist(fileName)) {
                Bitmap bm = SystemUtility.loadBitmap(fileName);
                if (bm != null) {
                    imageCover.setImageBitmap(bm);
                }
                else {
                    imageCover.setImageResource(0);
                }
            }
        }

        mBtnPlayStop = (ImageButton) findViewById(R.id.btn_play);
        mBtnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While playing, the button pauses; otherwise it starts playback, with a special
                // case for bookmark-only mode.
                if (mIsPlayingAudio) {
                    onPlayStop();
                }
                else { // in bookmark-only mode, switch to the next bookmarked track if the current one is not bookmarked
                    if (mPlayBookmarkOnly) {
                        if ((mCrrTrackItem != null) && (!mBookmarkDAO.isBookmarkedTrack(mBookID, mCrrTrackItem.lessonFilename))) {
                            // changeCurrentTrackItem builds a new player that plays once prepared,
                            // so no onPlayStop call is needed on this path.
                            AudioBookLessonItem trackItem = getNextTrackItem();
                            if (trackItem != null) {
                                makeTrackItemVisible(trackItem.lessonFilename);
                                changeCurrentTrackItem(trackItem);
                            }
                        }
                        else {
                            onPlayStop();
                        }
                    }
                    else {
                        onPlayStop();
                    }
                }
            }
        });

        mSeekBar = (SeekBar) findViewById(R.id.seekbar_play_time);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Ending the drag clears the flag first, so later programmatic progress changes no
                // longer seek, then resumes playback if the drag had paused it.
                mIsUserSeek = false;
                autoResume();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsUserSeek = true;
                // Pauses during the drag so the polling loop does not move the thumb under the
                // finger.
                autoPause();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mMediaPlayer == null) {
                    return;
                }

                // Only drags seek the player; setProgress calls from the handler and the skip
                // buttons arrive here with mIsUserSeek false.
                if (mIsUserSeek) {
                    int percent = mSeekBar.getProgress();
                    int duration = mMediaPlayer.getDuration();
                    // Maps the 0..100 progress back to milliseconds; for example, 25 * 120000 /
                    // 100 = 30000 ms. The multiplication happens before the division, so precision
                    // is not lost to integer rounding.
                    int position = percent * duration / 100;
                    if (duration > 0) {
                        mMediaPlayer.seekTo(position);
                    }

                    // The time text follows the thumb even when the duration is unknown and no
                    // seek was made.
                    showCurrentTime(position/1000.0f);
                }
            }
        });

        mTextOfAudioTime = (TextView) findViewById(R.id.textview_current_time);
        mTextOfDurationTime = (TextView) findViewById(R.id.textview_duration_time);

        // The adapter reads mArrayOfLessons directly, so it shows no rows until onPostCreate has
        // parsed the table of contents.
        mListAdapter = new TocListAdapter(this);
        mListView = (ListView) findViewById(R.id.listview1);
        if (mListView != null) {
            mListView.setAdapter(mListAdapter);


            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (mListAdapter == null) {
                        return;
                    }

                    AudioBookLessonItem lessonItem = mListAdapter.getItem(position);
                    if (lessonItem != null) {
                        // A row with children is a folder: tapping toggles isExpandedFolder, and
                        // notifyDataSetChanged makes the adapter recount the visible rows.
                        if ((lessonItem.arrayOfSubLessonItems != null) && (lessonItem.arrayOfSubLessonItems.size() > 0)) { // level 1, 2
                            lessonItem.isExpandedFolder = !lessonItem.isExpandedFolder;
                            mListAdapter.notifyDataSetChanged();
                        }
                        else { // level 3
                            // A leaf row is a track; it is matched with the current track by
                            // exact, case-sensitive filename.
                            boolean theSameTrack = false;
                            if ((mCrrTrackItem != null) && (mCrrTrackItem.lessonFilename != null)) {
                                int resutl = mCrrTrackItem.lessonFilename.compareTo(lessonItem.lessonFilename);
                                if (resutl == 0) {
                                    theSameTrack = true;
                                }
                            }

                            // Tapping the track that is already playing does nothing; any other
                            // track pauses the current one first. When nothing is playing, even
                            // the same track is reloaded and plays from the start.
                            if (mIsPlayingAudio) {
                                if (theSameTrack) {
                                    return;
                                }
                                else {
                                    onPlayStop();
                                }
                            }

                            changeCurrentTrackItem(lessonItem);
                            // Picking an unbookmarked track leaves bookmark-only mode, so that
                            // next-track selection follows the full list.
                            if (mPlayBookmarkOnly && (mCrrTrackItem != null)) {
                                if (!mBookmarkDAO.isBookmarkedTrack(mBookID, mCrrTrackItem.lessonFilename)) {
                                    mPlayBookmarkOnly = false;
                                    refreshBookmarkButtonState();
                                    refreshPlayRangeIndicator();
                                }
                            }
                        }
                    }
                }
            });
        }

        mPlayRangeIndicator = (ImageView) findViewById(R.id.image_range_indicator);
        // Sets the indicator from the loop mode just read from preferences.
        refreshPlayRangeIndicator();

        mBtnPlayExclusively = (ImageButton) findViewById(R.id.btn_play_exclusively);
        if (mBtnPlayExclusively != null) {
            mBtnPlayExclusively.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pauses first because onStartSleepLearning returns early while
                    // mIsPlayingAudio is true.
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }

                    // Passes the saved sleep-time index to the dialog; its choices come back
                    // through onSleepLearningTimeChanged and onStartSleepLearning.
                    ReadingSleepDialogFragment dialogFragment = new ReadingSleepDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt(ReadingSleepDialogFragment.SLEEP_TIME_INDEX_KEY, mSleepTimeIndex);
                    dialogFragment.setArguments(bundle);

                    dialogFragment.setSleepLearningDialogListener(AudioBookActivity.this);
                    dialogFragment.show(getFragmentManager(), getString(R.string.exclusively_playing));
                }
            });
        }

        mBtnLoopMode = (ImageButton) findViewById(R.id.btn_repeat);
        if (mBtnLoopMode != null) {
            // Sets the starting icon for the stored loop mode, using the same mapping as the click
            // handler below.
            if (mLoopMode == LOOP_ALL) {
                mBtnLoopMode.setBackgroundResource(R.drawable.main_bt_repeat01a);
            }
            else if (LOOP_ONE_TRACK == mLoopMode) {
                mBtnLoopMode.setBackgroundResource(R.drawable.main_bt_repeat01b);
            }
            else {
                mBtnLoopMode.setBackgroundResource(R.drawable.main_bt_repeat01c);
            }

            if (mBtnPlayExclusively != null) {
                // Exclusive playback is disabled in LOOP_NONE, since playback would stop after one
                // track.
                mBtnPlayExclusively.setEnabled((mLoopMode == LOOP_NONE) ? false : true);
            }

            mBtnLoopMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Advances the loop mode one step in the cycle LOOP_ALL, LOOP_ONE_TRACK,
                    // LOOP_NONE.
                    if (mLoopMode == LOOP_ALL) {
                        mLoopMode = LOOP_ONE_TRACK;
                    }
                    else if (LOOP_ONE_TRACK == mLoopMode) {
                        mLoopMode = LOOP_NONE;
                    }
                    else {
                        mLoopMode = LOOP_ALL;
                    }

                    // Saves the new mode in the AUDIO_TAG preferences opened at the top of
                    // onCreate.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(LOOP_MODE_KEY, mLoopMode);
                    editor.apply();

                    if (mLoopMode == LOOP_ALL) {
                        mBtnLoopMode.setBackgroundResource(R.drawable.main_bt_repeat01a);
                    }
                    else if (LOOP_ONE_TRACK == mLoopMode) {
                        mBtnLoopMode.setBackgroundResource(R.drawable.main_bt_repeat01b);
                    }
                    else {
                        mBtnLoopMode.setBackgroundResource(R.drawable.main_bt_repeat01c);
                    }

                    if (mBtnPlayExclusively != null) {
                        mBtnPlayExclusively.setEnabled((mLoopMode == LOOP_NONE) ? false : true);
                    }

                    // Bookmark-only mode is kept only with LOOP_ALL, so leaving LOOP_ALL also
                    // leaves bookmark-only mode.
                    if (mLoopMode != LOOP_ALL) {
                        if (mPlayBookmarkOnly) {
                            mPlayBookmarkOnly = false;
                            refreshBookmarkButtonState();
                        }
                    }

                    refreshPlayRangeIndicator();
                }
            });
        }

        // All bookmark reads and writes on this screen go through this shared DAO, keyed by
        // mBookID and the track filename.
        mBookmarkDAO = BookmarkDAO.getSharedInstance();
        mPlayBookmarkOnly = false; // we always start from all tracks
        mBtnBookmarkOnly = (ImageButton) findViewById(R.id.btn_bookmark);
        if (mBtnBookmarkOnly != null) {
            mBtnBookmarkOnly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPlayBookmarkOnly = !mPlayBookmarkOnly;
                    // refreshBookmarkButtonState forces the flag back to false when the book has
                    // no bookmarks, so it can undo the toggle just made.
                    refreshBookmarkButtonState();
                    if (mPlayBookmarkOnly) {
                        if (mIsPlayingAudio) { // stop current track and play next bookmarked track
                            if ((mCrrTrackItem != null) && (!mBookmarkDAO.isBookmarkedTrack(mBookID, mCrrTrackItem.lessonFilename))) {
                                onPlayStop();

                                // With mPlayBookmarkOnly now true, this returns the next
                                // bookmarked track after the current one, or wraps to the first
                                // bookmarked track.
                                AudioBookLessonItem trackItem = getNextTrackItem();
                                if (trackItem != null) {
                                    makeTrackItemVisible(trackItem.lessonFilename);
                                    changeCurrentTrackItem(trackItem);
                                }
                            }
                        }
                        // Bookmark-only mode needs LOOP_ALL, so the mode is forced to LOOP_ALL and
                        // the icon and enabled state are set to match.
                        if (mLoopMode != LOOP_ALL) {
                            mLoopMode = LOOP_ALL;
                            mBtnLoopMode.setBackgroundResource(R.drawable.main_bt_repeat01a);
                            if (mBtnPlayExclusively != null) {
                                mBtnPlayExclusively.setEnabled(true);
                            }
                        }
                    }

                    refreshPlayRangeIndicator();
                }
            });
        }

        mBtnClearBookmarks = (ImageButton) findViewById(R.id.btn_clear_bookmarks);
        if (mBtnClearBookmarks != null) {
            mBtnClearBookmarks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing happens only after the confirmation dialog.
                    confirmClearAllBookmarks();
                }
            });
        }

        ImageButton btnMinus10 = (ImageButton) findViewById(R.id.btn_minus_10);
        if (btnMinus10 != null) {
            btnMinus10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMediaPlayer == null) {
                        return;
                    }

                    // Skips back 10 seconds, clamped at zero; for example, 25000 ms becomes 15000
                    // ms and 4000 ms becomes 0.
                    int duration = mMediaPlayer.getDuration();
                    int position = mMediaPlayer.getCurrentPosition();
                    if (position > SKIP_MILLISECONDS) {
                        position -= SKIP_MILLISECONDS;
                    }
                    else {
                        position = 0;
                    }

                    mMediaPlayer.seekTo(position);
                    if (duration > 0) {
                        mSeekBar.setProgress((int)(100.0 * position/duration));
                    }

                    showCurrentTime(position/1000.0f);
                }
            });
        }

        ImageButton btnPlus10 = (ImageButton) findViewById(R.id.btn_plus_10);
        if (btnPlus10 != null) {
            btnPlus10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMediaPlayer == null) {
                        return;
                    }

                    int duration = mMediaPlayer.getDuration();
                    int position = mMediaPlayer.getCurrentPosition();
                    position += SKIP_MILLISECONDS;

                    // Skips forward only when the target lies before the end; for example, at
                    // 55000 ms of a 60000 ms track the target is 65000, so nothing happens.
                    if (position < duration) {
                        mMediaPlayer.seekTo(position);
                        if (duration > 0) {
                            mSeekBar.setProgress((int)(100.0 * position/duration));
                        }

                        showCurrentTime(position/1000.0f);
                    }
                }
            });
        }

        ImageButton btnPlaySpeed = (ImageButton) findViewById(R.id.btn_play_speed);
        if (btnPlaySpeed != null) {
            btnPlaySpeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remembers the current speed so Cancel can restore it, because each choice is
                    // applied as soon as it is tapped.
                    mRestoreSpeedIndex = mPlaySpeedIndex;

                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioBookActivity.this);
                    builder.setTitle(R.string.msg_choose_play_speed);
                    builder.setCancelable(false);
                    // Each tapped option is applied at once as a preview; setPlayerSpeed only
                    // changes the speed while audio is playing on API 23 or later.
                    builder.setSingleChoiceItems(R.array.play_speed_options, mPlaySpeedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int option) {
                            // The option index is used directly as an index into _speedFactor, so
                            // options outside the table, or the speed already in use, are ignored.
                            if ((option >= 0) && (option < _speedFactor.length) && (option != mPlaySpeedIndex)) {
                                mPlaySpeedIndex = option;
                                setPlayerSpeed(_speedFactor[mPlaySpeedIndex]);
                            }
                        }
                    });
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Writes the speed to preferences only when it differs from the speed
                            // in use when the dialog opened.
                            if (mPlaySpeedIndex != mRestoreSpeedIndex) {
                                SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_TAG, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putInt(SPEEDINDEX, mPlaySpeedIndex);
                                editor.apply();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Restores both the index and the player speed in use before the
                            // dialog opened.
                            mPlaySpeedIndex = mRestoreSpeedIndex;
                            setPlayerSpeed(_speedFactor[mPlaySpeedIndex]);
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

        // Sleep-time choice offered to the dialog; 0 when none was saved.
        mSleepTimeIndex = sharedPreferences.getInt("SleepTimeIndexKey", 0);

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exit();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mBookID != null) {
            String file_path = String.format("%s/%s/%s.xml", StorageHelper.getAppStoragePath(this), mBookID, mBookID);
            if (FileUtility.isFileExist(file_path)) {
                if (parseTocXml(file_path)) {
                    // Sets the bookmark buttons from the DAO's count for this book.
                    refreshBookmarkButtonState();
                    mCrrTrackItem = null;
                    mShouldPlayAfterInitialization = false;

                    String trackName = null;
                    // The launcher's track plays automatically if found; otherwise the last
                    // selected track is used and the user is told the requested one is not
                    // available.
                    if (mInitialTrackName != null) {
                        if ((mListAdapter != null) && (mListAdapter.getItemWithTrackname(mInitialTrackName) != null)) {
                            mShouldPlayAfterInitialization = true;
                            trackName = mInitialTrackName;
                        }
                        else { // inform that initial track is not available
                            // Per-book settings live in a preferences file named after the book
                            // ID.
                            SharedPreferences sharedPreferences = getSharedPreferences(mBookID, Context.MODE_PRIVATE);
                            trackName = sharedPreferences.getString(MOST_RECENT_TRACK_NAME, null);
                            GlobalHelper.showMessage(this, R.string.msg_audio_track_is_not_available);
                        }
                    }
                    else {
                        SharedPreferences sharedPreferences = getSharedPreferences(mBookID, Context.MODE_PRIVATE);
                        trackName = sharedPreferences.getString(MOST_RECENT_TRACK_NAME, null);
                    }

                    // The lookup is case-insensitive and searches the whole tree, then the folders
                    // above the found track are expanded so its row is visible.
                    if ((trackName != null) && (trackName.length() > 0)) {
                        if (mListAdapter != null) {
                            mCrrTrackItem = mListAdapter.getItemWithTrackname(trackName);
                            if (mCrrTrackItem != null) {
                                makeTrackItemVisible(mCrrTrackItem.lessonFilename);
                            }
                        }
                    }

                    // With no usable saved or requested track, track order number 1 becomes
                    // current. The first root folder is expanded even when track 1 lies under a
                    // different root.
                    if (mCrrTrackItem == null) { // choose the first track as current track
                        if (mListAdapter != null) {
                            mCrrTrackItem = mListAdapter.getItemWithTrackOrderNo(1);
                            if (mCrrTrackItem != null) {
                                AudioBookLessonItem trackItem = mArrayOfLessons.get(0);
                                if (trackItem != null) {
                                    if ((trackItem.arrayOfSubLessonItems != null) && (trackItem.arrayOfSubLessonItems.size() > 0)) {
                                        trackItem.isExpandedFolder = true;
                                        expandPathToTrackName(trackItem, mCrrTrackItem.lessonFilename);
                                    }
                                }
                            }
                        }
                    }

                    SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_TAG, Context.MODE_PRIVATE);
                    // The flag is saved before launching the guide, so the guide is started only
                    // while the flag is still false; the player is then initialized in
                    // onActivityResult.
                    boolean isShown = sharedPreferences.getBoolean(QUICK_QUIDE_SHOWN, false);
                    if (!isShown) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(QUICK_QUIDE_SHOWN, true);
                        editor.apply();
                        Intent intent = new Intent(this, QuickQuideActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(QuickQuideActivity.GUIDE_FOR_AUDIO_PAGE, true);
                        intent.putExtras(bundle);

                        startActivityForResult(intent, REQUESTCODE_QUICK_GUIDE);
                    }
                    else {
                        initAudioPlayer(mShouldPlayAfterInitialization);
                    }
                }
                else {
                    // The dialog's OK button closes the screen.
                    showExitMessage(getString(R.string.msg_audio_book_xml_error));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The player is initialized whatever result code the guide returns.
        if (requestCode == REQUESTCODE_QUICK_GUIDE) {
            initAudioPlayer(mShouldPlayAfterInitialization);
        }
    }

    @Override
    public void onBackPressed() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        }

        super.onBackPressed();
    }

    /**
     * Same stop as the back key, then closes the screen; used by the back button and the error
     * dialog.
     */
    private void exit() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        }

        finish();
    }

    /**
     * Depth-first search that returns true when trackName is this item or lies under it, matching
     * without regard to case. It marks each child on the path expanded but not the item passed in,
     * which callers mark themselves. For example, with root A, folder B and track t: the call on B
     * marks t expanded, the call on A marks B expanded, and the caller marks A.
     */
    private boolean expandPathToTrackName(AudioBookLessonItem lessonItem, String trackName) {
        if (lessonItem == null) {
            return false;
        }

        // compare self
        if ((lessonItem.lessonFilename != null) && (lessonItem.lessonFilename.compareToIgnoreCase(trackName) == 0)) {
            return true;
        }

        // compare children
        if ((lessonItem.arrayOfSubLessonItems != null) && (lessonItem.arrayOfSubLessonItems.size() != 0)) {
            for (AudioBookLessonItem subItem : lessonItem.arrayOfSubLessonItems) {
                boolean result = expandPathToTrackName(subItem, trackName);
                if (result) {
                    subItem.isExpandedFolder = true;
                    return result;
                }
            }
        }

        return false;
    }

    /**
     * Expanding comes first because getTracknamePosition counts only visible rows, so the row
     * index must be taken from the expanded tree.
     */
    private void makeTrackItemVisible(String trackName) {
        // expand the path to current track name first
        for (AudioBookLessonItem item : mArrayOfLessons) {
            if (expandPathToTrackName(item, trackName)) {
                item.isExpandedFolder = true;
                break;
            }
        }

        // scroll to the item
        int position = mListAdapter.getTracknamePosition(trackName);
        // -1 means the track has no visible row; setSelection jumps to the row and
        // smoothScrollToPosition animates toward it.
        if (position >= 0) {
            mListView.setSelection(position);
            mListView.smoothScrollToPosition(position);
        }
    }

    /**
     * Ignores items without a filename, such as folders. It saves the track as the book's most
     * recent one, redraws the list to move the highlight, and builds a new player that starts once
     * prepared.
     */
    private void changeCurrentTrackItem(AudioBookLessonItem item) {
        if ((item == null) || (item.lessonFilename == null) || (item.lessonFilename.length() == 0)) {
            return;
        }

        mCrrTrackItem = item;

        SharedPreferences sharedPreferences = getSharedPreferences(mBookID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(MOST_RECENT_TRACK_NAME, mCrrTrackItem.lessonFilename);
        editor.apply();

        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }

        initAudioPlayer(true);
    }

    /**
     * Tries the next track first, by order number or by the DAO's next bookmark, and then wraps to
     * the first track or first bookmark. For example, on track 12 of 12 in normal mode, number 13
     * is not found, so track 1 is returned. It returns null when neither step finds an item with a
     * filename.
     */
    private AudioBookLessonItem getNextTrackItem() {
        if (mCrrTrackItem == null) {
            return null;
        }

        if (mListAdapter == null) {
            return null;
        }

        // play next track if available
        int nextTrackNo;
        if (mPlayBookmarkOnly) {
            nextTrackNo = mBookmarkDAO.getNextTrackNo(mBookID, mCrrTrackItem.lessonOrderNo);
        }
        else {
            nextTrackNo = mCrrTrackItem.lessonOrderNo + 1;
        }

        // A number of zero or less skips the lookup and goes straight to wrapping.
        if (nextTrackNo > 0) {
            AudioBookLessonItem trackItem = mListAdapter.getItemWithTrackOrderNo(nextTrackNo);
            if ((trackItem != null) && (trackItem.lessonFilename != null) && (trackItem.lessonFilename.length() > 0)) {
                return trackItem;
            }
        }

        // play first track
        if (mPlayBookmarkOnly) {
            nextTrackNo = mBookmarkDAO.getFirstTrackNo(mBookID);
        }
        else {
            nextTrackNo = 1;
        }

        if (nextTrackNo > 0) {
            AudioBookLessonItem trackItem = mListAdapter.getItemWithTrackOrderNo(nextTrackNo);
            if ((trackItem != null) && (trackItem.lessonFilename != null) && (trackItem.lessonFilename.length() > 0)) {
                return trackItem;
            }

        }

        return null;
    }

    /**
     * Cached on each list row; cellLevel and isTrackItem let getView tell whether a recycled row
     * uses the layout that the new item needs.
     */
    static class TocCellHolder {
        int cellLevel;
        boolean isTrackItem;
        TextView textViewTitle;
        ImageButton btnStar;
    }

    /**
     * Presents the tree as a flat list in depth-first order: every root, plus the children of
     * expanded folders. mTraverseCounter is one counter shared by the recursive walks; it is reset
     * at the start of getItem and getTracknamePosition, and it counts visible rows as they are
     * passed.
     */
    private class TocListAdapter extends BaseAdapter {
        private final Context mContext;
        private int mTraverseCounter = 0;

        public TocListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            if ((mArrayOfLessons == null) || (mArrayOfLessons.size() == 0)) {
                return 0;
            }

            return getSubLessonCount(mArrayOfLessons);
        }

        /**
         * Counts visible rows; for example, root A expanded with 3 leaf children plus root B
         * collapsed with 2 gives 1 + 3 + 1 = 5.
         */
        private int getSubLessonCount(ArrayList<AudioBookLessonItem> array) {
            int count = 0;

            if ((array != null) && (array.size() != 0)) {
                for (AudioBookLessonItem item: array) {
                    ++count;
                    if ((item.arrayOfSubLessonItems != null) && (item.isExpandedFolder)) {
                        count += getSubLessonCount(item.arrayOfSubLessonItems);
                    }
                }
            }

            return count;
        }

        @Override
        public AudioBookLessonItem getItem(int position) {
            if ((mArrayOfLessons == null) || (mArrayOfLessons.size() == 0)) {
                return null;
            }

            mTraverseCounter = 0;
            AudioBookLessonItem item;
            for (AudioBookLessonItem lessonItem: mArrayOfLessons) {
                item = traverseItem(lessonItem, position);
                if (item != null) {
                    return item;
                }
            }

            return null;
        }

        /**
         * Returns the node whose visible-row index equals position. The counter rises by one after
         * each node is passed, and a collapsed folder's children are skipped. In the example
         * above, A is row 0, its children are rows 1 to 3, and B is row 4.
         */
        private AudioBookLessonItem traverseItem(AudioBookLessonItem lessonItem, int position) {
            if (lessonItem == null) {
                return null;
            }

            if (mTraverseCounter == position) {
                return lessonItem;
            }

            ++mTraverseCounter;
            if ((lessonItem.arrayOfSubLessonItems != null) && (lessonItem.arrayOfSubLessonItems.size() != 0)) {
                if (!lessonItem.isExpandedFolder) {
                    return null;
                }

                AudioBookLessonItem item;
                for (AudioBookLessonItem subItem: lessonItem.arrayOfSubLessonItems) {
                    item = traverseItem(subItem, position);
                    if (item != null) {
                        return item;
                    }
                }
            }

            return null;
        }

        /**
         * Returns the visible-row index of the track, using an exact, case-sensitive match, or -1
         * when the track is absent or hidden inside a collapsed folder.
         */
        private int getTracknamePosition(String trackName) {
            mTraverseCounter = 0;
            for (AudioBookLessonItem item: mArrayOfLessons) {
                boolean result = traverseFindItem(item, trackName);
                if (result) {
                    return mTraverseCounter;
                }
            }

            return -1;
        }

        private boolean traverseFindItem(AudioBookLessonItem lessonItem, String trackName) {
            if (lessonItem == null) {
                return false;
            }

            if ((lessonItem.lessonFilename != null) && (lessonItem.lessonFilename.compareTo(trackName) == 0)) {
                return true;
            }

            // The counter counts only rows passed before the match, so at a match it equals the
            // matching row's index.
            ++mTraverseCounter;
            if ((lessonItem.arrayOfSubLessonItems != null) && (lessonItem.arrayOfSubLessonItems.size() != 0)) {
                if (!lessonItem.isExpandedFolder) {
                    return false;
                }

                for (AudioBookLessonItem subItem: lessonItem.arrayOfSubLessonItems) {
                    boolean result = traverseFindItem(subItem, trackName);
                    if (result) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Searches the whole tree, expanded or not, and returns the first item in depth-first
         * order whose filename matches without regard to case.
         */
        public AudioBookLessonItem getItemWithTrackname(String trackName) {
            if ((mArrayOfLessons == null) || (mArrayOfLessons.size() == 0)) {
                return null;
            }

            AudioBookLessonItem item;
            for (AudioBookLessonItem lessonItem: mArrayOfLessons) {
                item = findItemWithTrackname(lessonItem, trackName);
                if (item != null) {
                    return item;
                }
            }

            return null;
        }

        private AudioBookLessonItem findItemWithTrackname(AudioBookLessonItem lessonItem, String trackName) {
            if (lessonItem == null) {
                return null;
            }

            // compare self
            if ((lessonItem.lessonFilename != null) && (lessonItem.lessonFilename.compareToIgnoreCase(trackName) == 0)) {
                return lessonItem;
            }

            // compare children
            if ((lessonItem.arrayOfSubLessonItems != null) && (lessonItem.arrayOfSubLessonItems.size() != 0)) {
                AudioBookLessonItem item;
                for (AudioBookLessonItem subItem: lessonItem.arrayOfSubLessonItems) {
                    item = findItemWithTrackname(subItem, trackName);
                    if (item != null) {
                        return item;
                    }
                }
            }

            return null;
        }

        /**
         * Searches the whole tree, expanded or not, for the item with this order number.
         */
        public AudioBookLessonItem getItemWithTrackOrderNo(int trackOrderNo) {
            if ((mArrayOfLessons == null) || (mArrayOfLessons.size() == 0)) {
                return null;
            }

            AudioBookLessonItem item;
            for (AudioBookLessonItem lessonItem: mArrayOfLessons) {
                item = findItemWithTrackOrderNo(lessonItem, trackOrderNo);
                if (item != null) {
                    return item;
                }
            }

            return null;
        }

        private AudioBookLessonItem findItemWithTrackOrderNo(AudioBookLessonItem lessonItem, int trackOrderNo) {
            if (lessonItem == null) {
                return null;
            }

            // compare self
            if ((lessonItem.lessonOrderNo > 0) && (lessonItem.lessonOrderNo == trackOrderNo)){
                return lessonItem;
            }

            // compare children
            if ((lessonItem.arrayOfSubLessonItems != null) && (lessonItem.arrayOfSubLessonItems.size() != 0)) {
                AudioBookLessonItem item;
                for (AudioBookLessonItem subItem: lessonItem.arrayOfSubLessonItems) {
                    item = findItemWithTrackOrderNo(subItem, trackOrderNo);
                    if (item != null) {
                        return item;
                    }
                }
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final AudioBookLessonItem lessonItem = getItem(position);
            if (lessonItem == null) {
                return null;
            }

            boolean isTrackItem;
            if ((lessonItem.arrayOfSubLessonItems != null) && (lessonItem.arrayOfSubLessonItems.size() != 0)) {
                isTrackItem = false;
            }
            else {
                isTrackItem = true;
            }

            TocCellHolder holder = null;
            // A recycled view is reused only when its holder records the same level and the same
            // track-or-folder kind; otherwise a new view is inflated.
            if (convertView != null) {
                holder = (TocCellHolder) convertView.getTag();
                if (holder == null) {
                    convertView = null;
                }
                else if ((holder.cellLevel != lessonItem.lessonLevel)
                || (isTrackItem != holder.isTrackItem)) {
                    convertView = null;
                }
            }

            if (convertView == null) {
                if (isTrackItem) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.list_cell_catalog_level3, parent, false);
                }
                else if (lessonItem.lessonLevel == 0) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.list_cell_catalog_level1, parent, false);
                }
                else {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.list_cell_catalog_level2, parent, false);
                }

                holder = new TocCellHolder();
                // isTrackItem is stored further down, after both the new and the reused paths.
                holder.cellLevel = lessonItem.lessonLevel;
                holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewName);
                holder.btnStar = (ImageButton) convertView.findViewById(R.id.btn_star);

                convertView.setTag(holder);
            }

            // Only track rows get a background: the selected style for the current track, matched
            // by exact filename, and the normal style for the rest.
            if (isTrackItem) {
                // background
                boolean trackItemFound = false;
                if ((lessonItem.lessonFilename != null) && (mCrrTrackItem != null) && (mCrrTrackItem.lessonFilename != null)) {
                    if (lessonItem.lessonFilename.compareTo(mCrrTrackItem.lessonFilename) == 0) {
                        convertView.setBackgroundResource(R.drawable.selector_catalog_level3_selected);
                        trackItemFound = true;
                    }
                }

                if (!trackItemFound) {
                    convertView.setBackgroundResource(R.drawable.selector_catalog_level3);
                }
            }

            holder.isTrackItem = isTrackItem;

            // text
            if (holder.textViewTitle != null) {
                holder.textViewTitle.setText(lessonItem.lessonTitle);
            }

            // bookmark
            if (holder.btnStar != null) {
                final ImageButton btnStar = holder.btnStar;
                // The star shows the DAO's bookmark state, read again each time the row is bound.
                btnStar.setBackgroundResource(isBookmarkedTrack(lessonItem.lessonFilename) ? R.drawable.main_bt_star02b : R.drawable.main_bt_star02a);
                // A new listener is set on every bind, capturing this row's item, so a recycled
                // star always acts on the item it shows. Each tap toggles the bookmark, storing
                // the track's order number so the DAO can order bookmarks, and then refreshes the
                // bottom buttons because the count may have changed between zero and one.
                btnStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isBookmarkedTrack(lessonItem.lessonFilename)) {
                            if (mBookmarkDAO != null) {
                                mBookmarkDAO.insertBookmark(mBookID, lessonItem.lessonFilename, lessonItem.lessonOrderNo);
                            }

                            btnStar.setBackgroundResource(R.drawable.main_bt_star02b);
                        }
                        else { // existing
                            if (mBookmarkDAO != null) {
                                mBookmarkDAO.removBookmark(mBookID, lessonItem.lessonFilename);

                            }

                            btnStar.setBackgroundResource(R.drawable.main_bt_star02a);
                        }

                        refreshBookmarkButtonState();
                    }
                });
            }

            return convertView;
        }
    }

    private void showExitMessage(String errorMessage) {
        // AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Shows the error, and its single button closes the screen through exit.
        builder.setMessage(errorMessage);
        builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exit();
            }
        });
        builder.create().show();
    }

    /**
     * Four icons: all tracks or bookmarks only, both in LOOP_ALL; one track; or no loop.
     */
    private void refreshPlayRangeIndicator() {
        if (mPlayRangeIndicator == null) {
            return;
        }

        if (mLoopMode == LOOP_ALL) {
            if (mPlayBookmarkOnly) {
                mPlayRangeIndicator.setBackgroundResource(R.drawable.main_ic_cue04);
            }
            else {
                mPlayRangeIndicator.setBackgroundResource(R.drawable.main_ic_cue01);
            }
        }
        else if (LOOP_ONE_TRACK == mLoopMode) {
            mPlayRangeIndicator.setBackgroundResource(R.drawable.main_ic_cue02);
        }
        else {
            mPlayRangeIndicator.setBackgroundResource(R.drawable.main_ic_cue03);
        }
    }

    /**
     * Enables the bookmark-only and clear buttons only when this book has bookmarks; with none
     * left, it also turns bookmark-only mode off.
     */
    private void refreshBookmarkButtonState() {
        if (isAnyBookmarkAvailable()) {
            if (mBtnBookmarkOnly != null) {
                mBtnBookmarkOnly.setBackgroundResource(mPlayBookmarkOnly ? R.drawable.main_bt_star01b : R.drawable.main_bt_star01a);
                mBtnBookmarkOnly.setEnabled(true);
            }

            if (mBtnClearBookmarks != null) {
                mBtnClearBookmarks.setEnabled(true);
            }
        }
        else {
            mPlayBookmarkOnly = false;

            if (mBtnBookmarkOnly != null) {
                mBtnBookmarkOnly.setBackgroundResource(R.drawable.main_bt_star01c);
                mBtnBookmarkOnly.setEnabled(false);
            }

            if (mBtnClearBookmarks != null) {
                mBtnClearBookmarks.setEnabled(false);
            }
        }
    }

    /**
     * True when the DAO counts at least one bookmark for this book; false without a DAO.
     */
    private boolean isAnyBookmarkAvailable() {
        if (mBookmarkDAO == null) {
            return false;
        }

        int count = mBookmarkDAO.getBookmarkCountOfBook(mBookID);
        return (count > 0)? true : false;
    }

    private boolean isBookmarkedTrack(String trackName) {
        if (mBookmarkDAO == null) {
            return false;
        }

        return mBookmarkDAO.isBookmarkedTrack(mBookID, trackName);
    }

    /**
     * Non-cancelable confirmation; the list is redrawn only when the DAO reports success, so the
     * stars show the cleared state.
     */
    private void confirmClearAllBookmarks() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_clear_bookmarks);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (clearAllBookmarks()) {
                    refreshBookmarkButtonState();
                    if (mListAdapter != null) {
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean clearAllBookmarks() {
        if (mBookmarkDAO == null) {
            return false;
        }

        return mBookmarkDAO.clearBookmarksOfBook(mBookID);
    }

    /**
     * Parses the file with AudioBookXmlHandler using SAX. It returns false only when an exception
     * occurs, so a valid file without lessons returns true and leaves mArrayOfLessons unchanged.
     */
    private boolean parseTocXml(String filePath) {
        boolean retVal = true;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // the table of contents needs no external entities
            try {
                // A failure to set any of these features is only printed, and parsing continues
                // with the factory's defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://xml.org/sax/features/namespaces", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            AudioBookXmlHandler myXMLHandler = new AudioBookXmlHandler();
            xmlReader.setContentHandler(myXMLHandler);

            FileInputStream fstream = new FileInputStream(filePath);
            try {
                xmlReader.parse(new InputSource(fstream));
            } finally {
                // The stream is closed whether parsing succeeds or throws.
                fstream.close();
            }
            ArrayList<AudioBookLessonItem> arrayOfLessons = myXMLHandler.getArrayOfLessons();
            if ((arrayOfLessons != null) && (arrayOfLessons.size()>0)) {
                mArrayOfLessons = arrayOfLessons;
            }
        } catch (Exception e) {
            e.printStackTrace();
            retVal = false;
        }

        return retVal;
    }

    private void initAudioPlayer(final boolean playAfterInitialization) {
        // Without a book ID or a current track with a filename, no player is created.
        if (mBookID == null) {
            return;
        }

        if ((mCrrTrackItem == null) || (mCrrTrackItem.lessonFilename == null)) {
            return;
        }

        // The track's mp3 lies in the book's folder under the app storage path, named by the
        // track's filename.
        final String audioUrl = String.format("%s/%s/%s.mp3", StorageHelper.getAppStoragePath(this), mBookID, mCrrTrackItem.lessonFilename);
        // A new player is created for every track change, and it is prepared asynchronously. Until
        // onPrepared runs, mAudioInitialized decides whether onPlayStop may start it. The previous
        // track's player is released first.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mAudioInitialized = false;
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mMediaPlayer.setDataSource(audioUrl);
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            // If the source cannot be set or preparing fails to start, the error is only printed;
            // mAudioInitialized stays false, so onPlayStop never starts this player.
            e.printStackTrace();
        }

        // The listeners are attached after prepareAsync; the prepared event arrives through the
        // looper of the thread that created the player, after this method has returned.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Marks the player ready, rewinds it and resets the display. mIsPlayingAudio is
                // cleared so that the following onPlayStop takes its start branch: it starts
                // playback, begins polling and applies the chosen speed.
                mAudioInitialized = true;

                mMediaPlayer.seekTo(0);
                if (mSeekBar != null) {
                    mSeekBar.setProgress(0);
                }

                showCurrentTime(0);
                int duration = mMediaPlayer.getDuration();
                // Converts milliseconds to seconds; an unknown duration of -1 becomes -0.001,
                // which truncates to 0 and shows "00:00".
                showDurationTime(duration/1000.0f);
                mIsPlayingAudio = false;
                if (playAfterInitialization) {
                    onPlayStop();
                }
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // In single-track loop the same prepared player is restarted from the beginning,
                // with a new time query, since the last one ended when the track did.
                if (LOOP_ONE_TRACK == mLoopMode) {
                    mMediaPlayer.start();
                    mHandler.removeMessages(PLAYER_TIME_QUERY);
                    mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
                } else {
                    // After completion, start restarts the track from its beginning, and the pause
                    // right after leaves the player paused there, so the next play press starts
                    // the track over.
                    mMediaPlayer.start();
                    mMediaPlayer.pause();

                    mIsPlayingAudio = false;
                    mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_play);
                    mHandler.removeMessages(PLAYER_TIME_QUERY);

                    mSeekBar.setProgress(0);
                    showCurrentTime(0);

                    // LOOP_ALL moves on to the next track or bookmark and plays it once prepared;
                    // LOOP_NONE stops here.
                    if (mLoopMode == LOOP_ALL) { // play next track
                        AudioBookLessonItem item = getNextTrackItem();
                        if (item != null) {
                            makeTrackItemVisible(item.lessonFilename);
                            changeCurrentTrackItem(item);
                        }
                    }
                }
            }
        });
    }

    /*
     * The speed can only be changed on API 23 and later, and only while the player is playing.
     */
    private void setPlayerSpeed(float factor) {
        // Returns at once when the requested speed is already set. While paused nothing changes,
        // which is why onPlayStop applies the speed again right after start.
        if (mMediaPlayer == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams playbackParams = mMediaPlayer.getPlaybackParams();
            if (Float.compare(playbackParams.getSpeed(), factor) == 0) { // same
                return;
            }

            if (mMediaPlayer.isPlaying()) {
                playbackParams.setSpeed(factor);
                try {
                    mMediaPlayer.setPlaybackParams(playbackParams);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showCurrentTime(float seconds) {
        String text = convertTimeToText(seconds);

        if (mTextOfAudioTime != null) {
            mTextOfAudioTime.setText(text);
        }
    }

    private void showDurationTime(float seconds) {
        String text = convertTimeToText(seconds);

        if (mTextOfDurationTime != null) {
            mTextOfDurationTime.setText(text);
        }
    }

    /**
     * Drops fractional seconds and adds an hour field only when needed. For example, 3725.9 gives
     * 3725 seconds, which is 62 minutes and 5 seconds, so 1 hour, 2 minutes and 5 seconds, shown
     * as "1:02:05"; 75.0 gives "01:15".
     */
    private String convertTimeToText(float seconds) {
        int hour = 0;
        int minute = 0;
        int intTime = (int) seconds;
        int sec;

        if (intTime >= 60) {
            minute = intTime / 60;
            sec = intTime % 60;

            if (minute >= 60) {
                hour = minute / 60;
                minute = minute % 60;
            }
        } else {
            sec = intTime;
        }

        String text;
        if (hour > 0) {
            text = String.format(Locale.getDefault(), "%01d:%02d:%02d", hour, minute, sec);
        } else {
            text = String.format(Locale.getDefault(), "%02d:%02d", minute, sec);
        }

        return text;
    }

    /**
     * Toggles between playing and paused. The pause branch touches the player only if it is really
     * playing; the start branch does nothing at all until the current player has been prepared.
     */
    private void onPlayStop() {
        if (mMediaPlayer == null) {
            return;
        }

        if (mIsPlayingAudio) { // currently playing
            mIsPlayingAudio = false;
            mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_play);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        } else { // currently paused or stopped
            if (mAudioInitialized) {
                mIsPlayingAudio = true;
                mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_pause);

                // Pausing first and clearing pending polls ensures that only one polling chain
                // runs after the start below.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mHandler.removeMessages(PLAYER_TIME_QUERY);
                }

                mMediaPlayer.start();
                // Starts the polling chain that moves the seek bar and checks the countdown.
                mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
                // The speed is applied after start because setPlayerSpeed changes the speed only
                // while the player is playing.
                setPlayerSpeed(_speedFactor[mPlaySpeedIndex]);
            }
        }
    }

    /**
     * Pauses only audio that is playing, and records that it did so for autoResume.
     */
    private void autoPause() {
        if (mIsPlayingAudio) {
            mIsAutoPaused = true;
            onPlayStop();
        }
    }

    /**
     * Resumes only if autoPause paused the audio, so a drag made while paused leaves playback
     * paused.
     */
    private void autoResume() {
        if (mIsAutoPaused) {
            mIsAutoPaused = false;
            onPlayStop();
        }
    }

    @Override
    public void onSleepLearningTimeChanged(int index) {
        mSleepTimeIndex = index;

        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("SleepTimeIndexKey", mSleepTimeIndex);
        editor.apply();
    }

    @Override
    public void onStartSleepLearning(int minutes) {
        if (mIsPlayingAudio) {
            return;
        }

        onPlayStop();
        if ((mMediaPlayer == null) || (!mMediaPlayer.isPlaying())) {
            return;
        }

        long nowTime = Calendar.getInstance().getTimeInMillis();
        mIsSleepLearning = true;
        mSleepLearningEndTime = nowTime + (minutes * 60 * 1000);
        showSleepLearningDialog();
    }

    /**
     * Shows a non-cancelable dialog on a transparent window; its button ends the countdown, and
     * its title view is kept so each poll can refresh the remaining minutes.
     */
    private void showSleepLearningDialog() {
        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout dialogLayout = (RelativeLayout) inflater.inflate(R.layout.layout_sleep_dialog, null);
        if (dialogLayout == null) {
            return;
        }

        // AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);

        mSleepLearningDialog = builder.create();
        mSleepLearningDialog.show();
        Window window = mSleepLearningDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        Button cancelBtn = (Button) dialogLayout.findViewById(R.id.btn_cancel);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSleepLearning();
                }
            });
        }

        mTextViewSleepCountdownMsg = (TextView) dialogLayout.findViewById(R.id.textview_title);
        refreshSleepCountdownMessage();
    }

    /**
     * Rounds partial minutes up; for example, 125 seconds left is 2 minutes plus 5 seconds, so 3
     * minutes are shown. The resource string is used as a format with one integer.
     */
    private void refreshSleepCountdownMessage() {
        if (mTextViewSleepCountdownMsg == null) {
            return;
        }

        int remainingMinutes = 0;
        long nowTime = Calendar.getInstance().getTimeInMillis();
        long remainingSeconds = (mSleepLearningEndTime - nowTime)/1000;
        remainingMinutes = (int)(remainingSeconds/60);
        int extraSeconds = (int)(remainingSeconds % 60);
        if (extraSeconds > 0) {
            ++remainingMinutes;
        }

        String msg = getString(R.string.remaining_minutes_before_stop);
        String buffer = String.format(Locale.getDefault(), msg, remainingMinutes);
        mTextViewSleepCountdownMsg.setText(buffer);
    }

    /**
     * Called by the dialog button and by the handler when the time is up: it closes the dialog,
     * clears the countdown and pauses the audio if it is playing.
     */
    private void cancelSleepLearning() {
        if (mSleepLearningDialog != null) {
            mSleepLearningDialog.dismiss();
            mSleepLearningDialog = null;
        }

        mIsSleepLearning = false;
        mSleepLearningEndTime = 0;
        if (mIsPlayingAudio) {
            onPlayStop();
        }
    }
}
