/*
 * Shadows that make a tab host run the framework's real code under Robolectric. The empty
 * @Implements classes replace Robolectric's default shadows for those types.
 * ChildFinishingActivity adds device behaviour for finish and removeDialog, and the classes that
 * extend it carry that behaviour to ActivityGroup and TabActivity. ControllerActivityManager keeps
 * one ActivityController per tab id and drives those controllers from the host's dispatch calls.
 */
package com.melnerio.resplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tab host as on a device. Robolectric's own ActivityGroup, TabActivity, TabHost and TabSpec shadows fake it (a detached
 * TabHost, tabs that start nothing); the empty shadows here take their place, so the framework's real classes
 * run. The one piece Robolectric cannot run, the LocalActivityManager's launch through ActivityThread, starts
 * each tab's activity with an ActivityController instead, as a child of the tab host, and moves it through the
 * host's lifecycle as the real manager does (one resumed tab, the one left paused).
 */
public final class RealTabShadows {

    private RealTabShadows() {
    }

    /**
     * A tab's finish() finishes the tab host too, as Activity.finish() does for a child on a device; removeDialog
     * dismisses the dialog before it forgets it, as the framework's does.
     */
    @Implements(Activity.class)
    public static class ChildFinishingActivity extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Override
        @Implementation
        protected void finish() {
            // super runs first so the child is marked finishing. The parent is then told through
            // finishFromChild, which by default finishes the parent.
            super.finish();
            if (getParent() != null) {
                getParent().finishFromChild(activity);
            }
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            // The dialog is looked up before super forgets its id; without the dismiss, its window
            // would stay showing after removal.
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }

    /**
     * Extending ChildFinishingActivity rather than the plain shadow keeps the finish and
     * removeDialog behaviour for group and tab activities as well.
     */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ChildFinishingActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    /**
     * No methods are overridden, so the real TabHost code runs with only ShadowViewGroup's
     * behaviour.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class ControllerActivityManager {
        @RealObject
        private LocalActivityManager real;
        /**
         * Tab id to controller, in start order, so stopping and destroying go through the tabs in
         * the order they were opened.
         */
        private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
        /**
         * Ids that dispatchStop stopped and that still need a restart before their next resume.
         */
        private final Set<String> stopped = new HashSet<>();
        private String currentId;
        /**
         * Whether the host is between dispatchResume and dispatchPause; a tab started while this
         * is false is created and started but not resumed.
         */
        private boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            // Trace with the host resumed: the first call for "a" pauses nothing, builds a's
            // controller, creates and starts it, then resumes it. A later call for "b" pauses a,
            // without stopping it, then builds and resumes b. A repeat call for the current id
            // changes nothing and ignores its intent.
            ActivityController<? extends Activity> child = children.get(id);
            if (!id.equals(currentId)) {
                if (resumed && currentId != null) {
                    children.get(currentId).pause();
                }
                currentId = id;
                if (child == null) {
                    child = Robolectric.buildActivity(activityClass(intent), intent);
                    // The child's parent is the manager's own mParent, so getParent() in the tab
                    // returns the host and ChildFinishingActivity can finish it.
                    shadowOf(child.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
                    children.put(id, child);
                    child.create().start().postCreate(null);
                }
                if (resumed) {
                    resume(id);
                }
            }
            // The window returned is the one the real TabHost content strategy adds to its tab
            // content.
            return child.get().getWindow();
        }

        private static Class<? extends Activity> activityClass(Intent intent) {
            try {
                // The intent must name an explicit component class.
                return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }

        private void resume(String id) {
            // Set.remove is true only for a stopped id, so each stop is followed by exactly one
            // restart before the resume.
            if (stopped.remove(id)) {
                children.get(id).restart();
            }
            children.get(id).resume();
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            if (currentId != null) {
                resume(currentId);
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            resumed = false;
            if (currentId != null) {
                children.get(currentId).pause();
            }
        }

        @Implementation
        protected void dispatchStop() {
            // Every child is stopped, not only the current one; stopped.add skips any child that
            // is already stopped.
            for (Map.Entry<String, ActivityController<? extends Activity>> child : children.entrySet()) {
                if (stopped.add(child.getKey())) {
                    child.getValue().stop();
                }
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            // After destroy, currentId is null, so getCurrentActivity and getCurrentId report no
            // tab until a new startActivity call.
            for (ActivityController<? extends Activity> child : children.values()) {
                child.destroy();
            }
            children.clear();
            currentId = null;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // Null before any tab has been started and after dispatchDestroy.
            return currentId == null ? null : children.get(currentId).get();
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> child = children.get(id);
            return child == null ? null : child.get();
        }
    }
}
