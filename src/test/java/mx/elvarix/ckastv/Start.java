/*
 * The start command's host (./start): runs one activity of the app under Robolectric, as a TV would,
 * with the given extras, presses the given remote keys, lets the background work finish, prints the
 * texts on screen and writes a PNG of it under target/screens/. Not a test: surefire leaves it out
 * unless ./start names it. It emulates a TV's framework, which is never in touch mode: windows leave
 * touch mode, and config_defaultInTouchMode (what a view not yet attached reads, so what
 * requestFocus() in onCreate meets) is false, a TV's value, where Robolectric has a phone's true.
 */
package mx.elvarix.ckastv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi", shadows = Start.TvResources.class)
public class Start {
    private int shots;

    /** A TV's framework resources: not in touch mode by default; every other boolean as it is. */
    @Implements(Resources.class)
    public static class TvResources extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            return id != com.android.internal.R.bool.config_defaultInTouchMode
                    && (boolean) Shadow.directlyOn(real, Resources.class, "getBoolean", ClassParameter.from(int.class, id));
        }
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start.args", "MainActivity").trim().split("\\s+");
        Class<?> type = Class.forName("mx.elvarix.ckastv." + args[0]);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
        String keys = "";
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String name = args[i].substring(0, eq), value = args[i].substring(eq + 1);
            if (name.equals("keys")) keys = value;
            else if (name.equals("nas")) addNasFolders(value.split(","));
            else if (value.matches("-?\\d+L")) intent.putExtra(name, Long.parseLong(value.substring(0, value.length() - 1)));
            else if (value.matches("-?\\d+")) intent.putExtra(name, Integer.parseInt(value));
            else if (value.equals("true") || value.equals("false")) intent.putExtra(name, Boolean.parseBoolean(value));
            else intent.putExtra(name, value);
        }
        // A TV has no touch screen: focus moves with the remote.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Activity activity = (Activity) Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        settle();
        for (String key : keys.isEmpty() ? new String[0] : keys.split(",")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean toDialog = dialog != null && dialog.isShowing();
            View root = (toDialog ? dialog.getWindow() : activity.getWindow()).getDecorView();
            if (root.findFocus() == null) root.requestFocus(View.FOCUS_DOWN);
            boolean handled = false;
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(action, code);
                handled |= toDialog ? dialog.dispatchKeyEvent(event) : activity.dispatchKeyEvent(event);
            }
            // What the TV's view root does with an arrow key nothing consumed: move the focus.
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            View focused = root.findFocus();
            View target = handled || direction == 0 || focused == null ? null : focused.focusSearch(direction);
            if (target != null) target.requestFocus(direction);
            System.out.println("[key] " + key + (root.findFocus() == null ? "" : " -> focus on " + describe(root.findFocus())));
            settle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                show(activity);
                activity = (Activity) Robolectric.buildActivity(
                        (Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
                settle();
            } else if (next != null) {
                System.out.println("[started] " + next);
            }
        }
        show(activity);
    }

    /**
     * As a user who added these shares of the Samba stand-in in Ajustes and scanned them: saves each
     * as a NAS folder ("series" holds series, any other share movies) and runs the app's scan.
     */
    private static void addNasFolders(String[] shares) {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        for (String share : shares) {
            app.ui.SmbSource source = new app.ui.SmbSource();
            source.host = "127.0.0.1:4445";
            source.share = share;
            source.name = share;
            source.type = share.equals("series") ? "series" : "peliculas";
            app.ui.CkastvDatabase.getInstance(context).saveSource(source);
        }
        app.ui.ScanSummary result = app.ui.SyncManager.scan(context, true, text -> System.out.println("[scan] " + text));
        System.out.println("[scan] " + (result == null ? "no scan" : result.summary()));
    }

    /** Runs the main looper while background threads finish their work. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
        printTexts(activity.getWindow().getDecorView(), false);
        write(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView(), false);
            write(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
    }

    private static String describe(View view) {
        if (view instanceof TextView) return "\"" + ((TextView) view).getText() + "\"";
        if (view instanceof AdapterView && ((AdapterView<?>) view).getSelectedView() != null) {
            return describe(((AdapterView<?>) view).getSelectedView());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String inner = describe(((ViewGroup) view).getChildAt(i));
                if (inner.startsWith("\"")) return inner;
            }
        }
        return view.getClass().getSimpleName();
    }

    /**
     * Prints the visible texts; those in the focused view (a TextView, a row holding texts, or the
     * selected item of a focused list or grid) get "> ".
     */
    private static void printTexts(View view, boolean inFocus) {
        if (view.getVisibility() != View.VISIBLE) return;
        boolean list = view instanceof AdapterView;
        inFocus |= view.isFocused() && !list;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((inFocus ? "> " : "  ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                printTexts(child, inFocus || list && view.isFocused() && child == ((AdapterView<?>) view).getSelectedView());
            }
        }
    }

    private void write(View view, String name) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, (++shots) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] " + file);
    }
}
