/*
 * A dialog for choosing a sleep timer length from a fixed list and starting it. The labels are
 * built from _sleepIntervals, and the SLEEP_TIME_INDEX_KEY argument sets the item selected at
 * first. Each tap on an item reports its index to the listener, the neutral button reports the
 * chosen length in minutes, and the negative button only dismisses. Without a listener set, the
 * dialog still works but reports nothing.
 */
package tw.com.renberio.cosmosaudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Locale;

public class ReadingSleepDialogFragment extends DialogFragment {

    public final static String SLEEP_TIME_INDEX_KEY = "SleepTimeIndexKey";

    /**
     * Lengths in minutes; SLEEP_TIME_INDEX_KEY and onSleepLearningTimeChanged carry indexes into
     * this array.
     */
    private final static int[] _sleepIntervals = {15, 30, 45, 60, 120, 180};

    private int mSleepTimeIndex = 0;

    private ReadingSleepDialogListener mListener = null;

    /* Receives the event callbacks of this dialog. */
    public interface ReadingSleepDialogListener {
        /**
         * Receives the index of the tapped item, which a caller can store and pass back as
         * SLEEP_TIME_INDEX_KEY.
         */
        void onSleepLearningTimeChanged(int timeIndex);
        /**
         * Receives the chosen length in minutes, not an index.
         */
        void onStartSleepLearning(int timeInterval);
    }

    /* Set the listener that should receive the callbacks */
    public void setSleepLearningDialogListener(ReadingSleepDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String[] modesData = new String[_sleepIntervals.length];

        for (int idx = 0;idx < modesData.length;++idx) {
            // Values under 60 are labelled in minutes; the rest become whole hours, so 120 gives 2
            // with the plural string and 60 gives 1 with the singular hour string.
            if(_sleepIntervals[idx] < 60) {
                modesData[idx] = String.format(Locale.getDefault(), "%d %s", _sleepIntervals[idx], getString(R.string.minutes));
            } else {
                int number = _sleepIntervals[idx] / 60;
                modesData[idx] = String.format(Locale.getDefault(), "%d %s", number, getString(1 == number ? R.string.hour : R.string.hours));
            }
        };

        Bundle args = getArguments();
        if (null != args) {
            mSleepTimeIndex = args.getInt(SLEEP_TIME_INDEX_KEY);
            // A missing key gives 0 from getInt, and an index out of range such as -1 or 6 also
            // falls back to 0, the 15-minute item.
            if (mSleepTimeIndex < 0 || mSleepTimeIndex > _sleepIntervals.length - 1) {
                mSleepTimeIndex = 0;
            }
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_exclusive_play_time);
        builder.setSingleChoiceItems(modesData, mSleepTimeIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the stored index changes on a tap; the dialog stays open until a button is
                // pressed.
                mSleepTimeIndex = which;

                if (null != mListener) {
                    mListener.onSleepLearningTimeChanged(mSleepTimeIndex);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        builder.setNeutralButton(R.string.start_playing_exclusively, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses first, then reports the minutes for the index last set by a tap or by
                // the argument.
                dismiss();

                if (null != mListener) {
                    mListener.onStartSleepLearning(_sleepIntervals[mSleepTimeIndex]);
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
