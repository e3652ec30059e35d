/*
 * Drives the app under Robolectric the way a person would. It builds an intent from the start.*
 * system properties, launches the activity named by the manifest's launcher entry, then plays each
 * comma-separated tap. It keeps its own back stack of ActivityControllers. launch pushes onto that
 * stack; settle runs queued work, launches what the app started and pops finished screens; print
 * reports the top window and saves it as a PNG. Each tap is followed by settle and then print, so
 * every report shows the screen after its queued work has run.
 */
package com.dalneren.apps.pointnscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start command: `mvn -q test -Dtest=StartApp [-Dstart.action=… -Dstart.type=… -Dstart.text=…
 * -Dstart.data=… -Dstart.image=FILE -Dstart.accepted=true -Dstart.tap=ID,ID,…]`. Starts the app from the manifest's
 * launcher entry with that intent, prints each screen and saves it as a PNG under the build folder.
 * In a whole-suite run (no -Dtest=StartApp) it holds no test and costs nothing.
 */
@RunWith(StartApp.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Offers its test methods only when the "test" property mentions StartApp. String.valueOf
     * turns an absent property into the text "null", so a suite run sees an empty child list
     * instead of failing.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected List<FrameworkMethod> getChildren() {
            return String.valueOf(System.getProperty("test")).contains("StartApp")
                    ? super.getChildren() : Collections.emptyList();
        }
    }

    /**
     * Controllers of the started activities, bottom first; the last one is the visible screen that
     * top() reads.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    /**
     * Numbers the saved PNGs, so the first screen is start-1.png, the next start-2.png, and so on.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As a person who accepted the terms before (the terms screen hands on only the screen, not the intent).
        if (Boolean.parseBoolean(opt("accepted", "false"))) TestGate.acceptTerms();
        // With no action given this is a launcher intent (MAIN plus the LAUNCHER category on the
        // next line).
        Intent intent = new Intent(opt("action", Intent.ACTION_MAIN));
        if (intent.getAction().equals(Intent.ACTION_MAIN)) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        String image = opt("image", null);
        if (image != null) {
            // An image with no explicit action replaces the intent with ACTION_SEND, which drops
            // the launcher category added above. With an explicit action, the stream is added to
            // that action instead.
            if (opt("action", null) == null) intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image).getAbsoluteFile()));
            intent.setType("image/*");
        }
        if (opt("text", null) != null) intent.putExtra(Intent.EXTRA_TEXT, opt("text", null));
        String type = opt("type", intent.getType());
        String data = opt("data", null);
        if (data != null) intent.setDataAndType(Uri.parse(data), type);
        else intent.setType(type);

        // The manifest's launcher entry names the activity that starts.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first launcher match wins; with no launcher entry get(0) throws and the run ends
        // there.
        ResolveInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // An explicit class means launch skips resolving, so even a SEND or VIEW intent goes to
        // the launcher activity.
        intent.setClassName(app, entry.activityInfo.name);
        System.out.println("START " + intent);
        launch(intent);
        settle();
        print();

        // An absent or empty property gives one empty name, which the loop skips. A name is
        // "back", "tab:N" or a view or menu id's resource name.
        String taps = opt("tap", "");
        for (String name : taps.split(",")) {
            if (name.trim().isEmpty()) continue;
            tap(name.trim());
            settle();
            print();
        }
    }

    private static String opt(String name, String fallback) {
        String value = System.getProperty("start." + name);
        // An empty property counts as unset, so -Dstart.text= falls back to the default.
        return value == null || value.isEmpty() ? fallback : value;
    }

    private Activity top() {
        // Null once every screen is gone, which print reports as a closed app.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        // Intents the app starts at run time may be implicit; only those that resolve to an
        // activity of this package are run here, and the rest are just printed.
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                System.out.println("-> handed to another app: " + intent);
                return;
            }
            intent.setClassName(app, info.activityInfo.name);
        }
        // CLEAR_TASK destroys the whole stack. Otherwise the screen below is only paused and
        // stopped, so settle can restart it when the new one finishes.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
        } else if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        // An activity that finishes inside onCreate, such as a gate passing on to the next screen,
        // is destroyed and never pushed; settle picks up whatever it started.
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            stack.add(controller.start().postCreate(null).resume().visible());
        }
    }

    /** Runs what is queued, starts what was started, and returns to the screen below a finished one. */
    private void settle() throws Exception {
        // Ten rounds advance one second of looper time in 100 ms steps. The 30 ms real sleeps give
        // other threads time to post their results before the next round runs them.
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        // Each launch can start more activities, so this repeats until the started-activity queue
        // is empty.
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) launch(next);
        // Removes finished screens below the top, walking down from the second-highest so removal
        // never shifts an index still to be visited. These were already paused and stopped by
        // launch, so only destroy remains.
        for (int i = stack.size() - 2; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) stack.remove(i).destroy();
        }
        // Pops finished top screens one at a time, restarting and resuming the one beneath each.
        // For example, a screen that finishes on a tap returns to the screen that opened it, and
        // if every screen finished, the stack ends empty.
        while (!stack.isEmpty() && top().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
        // Runs what restart and resume posted, so print sees the returned screen settled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View window() {
        // A showing dialog covers the activity, so it receives the taps and is the window that is
        // printed and saved.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top() == null ? null : top().getWindow().getDecorView();
    }

    private void tap(String name) {
        System.out.println("TAP " + name);
        // Back goes to a showing dialog first, otherwise to the top activity; the resulting stack
        // change is applied by the following settle.
        if (name.equals("back")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
            else if (top() != null) top().onBackPressed();
            return;
        }
        View root = window();
        if (name.startsWith("tab:")) {
            TabLayout tabs = find(root, TabLayout.class);
            // Tab positions count from 0, so "tab:2" selects the third tab. On a screen without a
            // TabLayout, find gives null and this call throws.
            tabs.getTabAt(Integer.parseInt(name.substring(4))).select();
            return;
        }
        // getIdentifier gives 0 for an unknown name. Then the view lookup is skipped and no menu
        // item is tried.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View view = id == 0 || root == null ? null : root.findViewById(id);
        // When no view in the window has the id, it is tried as an options-menu item of the top
        // activity before being reported as missing.
        if (view != null) {
            view.performClick();
        } else if (id == 0 || top() == null || !shadowOf(top()).clickMenuItem(id)) {
            System.out.println("   no view or menu item named " + name);
        }
    }

    /**
     * Depth-first, checking the view itself before its children, and returns the first match. A
     * null view gives null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print() throws Exception {
        Activity activity = top();
        if (activity == null) {
            System.out.println("== (no screen: the app has closed)");
            return;
        }
        System.out.println("== " + activity.getClass().getSimpleName() + "  \"" + activity.getTitle() + "\"");
        View root = window();
        TabLayout tabs = find(root, TabLayout.class);
        ViewPager pager = find(root, ViewPager.class);
        if (tabs != null) {
            System.out.println("   tabs: " + tabs.getTabCount() + ", selected " + tabs.getSelectedTabPosition()
                    + (pager != null ? ", page " + pager.getCurrentItem() : ""));
        }
        // Drawing also ends a page's slide, so the texts are read after it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        printTexts(root);
        if (ShadowToast.getLatestToast() != null) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        // Files go to the buildDir property's folder, or to "target" relative to the working
        // directory.
        File file = new File(System.getProperty("buildDir", "target"), "start-" + (++shot) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   PNG " + file.getPath());
    }

    private void printTexts(View view) {
        // A hidden or off-screen view is skipped with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = "";
            try {
                if (view.getId() != View.NO_ID) id = "[" + app.getResources().getResourceEntryName(view.getId()) + "] ";
            } catch (RuntimeException e) {
                // an id made in code, not a resource
            }
            System.out.println("   " + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
