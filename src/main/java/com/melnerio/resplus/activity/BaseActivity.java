/*
 * Shows dialogs by integer id, each wrapped in a DialogFragment, with at most one live fragment
 * per id. displayDialog asks the subclass's createDialog to validate the id, then shows an
 * AlertDialogFragment, which calls createDialog again to build the real dialog. When the
 * fragment's view is destroyed, it reports back through dismissListener, which frees the id. While
 * the activity is not resumed, show requests are re-posted to the main looper.
 */
package com.melnerio.resplus.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public abstract class BaseActivity extends AppCompatActivity {
    protected ActivityDelegate helper;

    private final String className = this.getClass().getSimpleName();

    /**
     * Maps each dialog id to its shown fragment, guarded by locking on itself. An entry means that
     * id is already showing, so repeat requests are ignored.
     */
    private final SparseArray<AlertDialogFragment> dialogs = new SparseArray<>();

    private Handler  handler = new Handler(Looper.getMainLooper());

    private boolean            resumed;

    public static interface DismissListener {
        public void onDismissDialog(int id);
    }

    /**
     * Removing the id lets displayDialog show that dialog again later.
     */
    private DismissListener dismissListener = new DismissListener() {
        @Override
        public void onDismissDialog(int id) {
            synchronized (dialogs) {
                dialogs.remove(id);
            }
        }
    };


    public static class AlertDialogFragment extends DialogFragment {
        private int                   dialogId = -1;

        private DismissListener listener = null;

        public static AlertDialogFragment newInstance(int id, DismissListener listener) {
            AlertDialogFragment result = new AlertDialogFragment();
            Bundle b = new Bundle();
            b.putInt("dialogId", id);
            result.setArguments(b);

            result.listener = listener;

            return result;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The id is read from the arguments bundle, so it survives the fragment being
            // recreated.
            dialogId = getArguments().getInt("dialogId", -1);
            setCancelable(false);
            return ((BaseActivity) getActivity()).createDialog(dialogId);
        }

        @Override
        public void onDestroyView() {
            if (listener != null) listener.onDismissDialog(dialogId);

            super.onDestroyView();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Done in onStart because the dialog's views exist by then; links in the message text
            // become clickable.
            TextView textView = (TextView) getDialog().findViewById(android.R.id.message);

            if (textView != null) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

    }


    protected abstract Dialog createDialog(final int id);



    public void dismissDialog(int id) {
        synchronized (dialogs) {
            AlertDialogFragment f = dialogs.get(id);
            if (f == null) return;

            try {
                // Allowing state loss lets this run after onSaveInstanceState. The map entry is
                // cleared later by the listener, not here.
                f.dismissAllowingStateLoss();
            } catch (Exception ignored) {
            }
        }
    }


    public void postShowDialog(final int id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BaseActivity.this.displayDialog(id);
            }
        });
    }

    /**
     * this method may be called after onPause
     */
    public void displayDialog(int id) {
        // If the activity is not resumed, the request is re-posted on each main-loop turn until
        // the activity resumes. It is dropped if the activity is finishing.
        if (!resumed) {
            // not resumed: retry later on the main looper unless finishing
            if (isFinishing() == false) postShowDialog(id);
            return;
        }

        synchronized (dialogs) {
            AlertDialogFragment f = dialogs.get(id);
            if (f != null) return;

            try {
                // This dialog is only built to check that the id is valid and is then discarded.
                // If it is null, the thrown exception is swallowed below and nothing is shown.
                Dialog dialog = createDialog(id);
                if (dialog == null) {
                    throw new RuntimeException("Invalid dialog id.(" + id + ")");
                }

                f = AlertDialogFragment.newInstance(id, dismissListener);
                f.show(getSupportFragmentManager(), "AlertDialog" + id);

                // Recorded only after show succeeds, so a failed show leaves no entry.
                dialogs.put(id, f);
            } catch (Exception ignored) {
            }
        }
    }

    public boolean isResumed() {
        return resumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so dialogs requested during onCreate are not deferred.
        resumed = true;
        this.helper = new ActivityDelegate(this);
    }

    @Override
    protected void onPause() {
        resumed = false;

        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


}
