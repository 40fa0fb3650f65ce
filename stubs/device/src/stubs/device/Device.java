/*
 * Plays each step against the view tree, looking in the shown dialog first and then in the top
 * activity of its own stack. After every step, settle runs the main looper in 50 ms slices of real
 * time. In each slice, follow either builds an app activity that was started, recording any
 * request for a result, or pops a finishing one and hands its result to the activity that started
 * it. Intents already handled are remembered by identity so none opens twice. A failing step
 * prints its exception and the run goes on; without a steps property only one screen step runs.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.scifi.movies.spedjsulyjcjupw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import stubs.server.StandInServer;

/**
 * Device stand-in (not part of the app): Robolectric hosts the app, starts MainActivity and plays a
 * steps file, printing after each step what the screen shows (texts, dialogs, toasts, started
 * intents) and, where Robolectric's native graphics work, a PNG screenshot into target/screens.
 * The screen is a phone's: 320 by 470 dp at xhdpi (two pixels a dp).
 * Run: bash run.sh steps.txt  (steps: open X, tap X, longtap X, menu X, type FIELD TEXT, submit,
 * pull, scroll, back, wait MS, screen, put WAV-FILE FOLDER). Starts the stand-in server on port 8089 unless one runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class Device {
    private final List<Activity> stack = new ArrayList<>();
    private final Map<Activity, Object[]> forResult = new IdentityHashMap<>();
    private final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<>());
    private EditText lastField;
    private String lastToast;
    private int shot;

    @Test
    public void play() throws Exception {
        StandInServer server = null;
        if (!listening(StandInServer.DEFAULT_PORT)) {
            server = new StandInServer(StandInServer.DEFAULT_PORT, new File("stubs/server/data"));
            server.start();
        }
        try {
            stack.add(Robolectric.buildActivity(MainActivity.class).setup().get());
            settle(300);
            String file = System.getProperty("steps");
            List<String> steps = file == null ? List.of("screen") : Files.readAllLines(new File(file).toPath());
            for (String line : steps) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    step(line);
                } catch (RuntimeException e) {
                    System.out.println("  ! " + e);
                }
                settle(line.startsWith("wait") ? 0 : 500);
                print(line.equals("screen"));
            }
        } finally {
            if (server != null) server.stop();
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private void step(String line) {
        String[] p = line.split("\\s+", 2);
        String arg = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "open":
                AdapterView<?> drawer = top().findViewById(R.id.drawer_list);
                for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                    if (arg.equals(String.valueOf(drawer.getAdapter().getItem(i)))) {
                        drawer.performItemClick(null, i, i);
                        return;
                    }
                }
                throw new IllegalArgumentException("no drawer entry " + arg);
            case "tap":
            case "longtap":
                boolean longTap = p[0].equals("longtap");
                if (!longTap && tapPopupItem(arg)) return;
                View v = find(arg, true);
                if (v == null) throw new IllegalArgumentException("nothing shows " + arg);
                click(v, longTap);
                return;
            case "menu":
                menu(arg);
                return;
            case "type":
                String[] words = arg.split("\\s+");
                for (int n = 1; n <= words.length; n++) {
                    View field = find(String.join(" ", Arrays.copyOf(words, n)), false);
                    String text = String.join(" ", Arrays.copyOfRange(words, n, words.length));
                    if (field instanceof SearchView) {
                        ((SearchView) field).setQuery(text, false);
                        lastField = null;
                        return;
                    }
                    if (field instanceof EditText) {
                        lastField = (EditText) field;
                        lastField.requestFocus();
                        lastField.setText(text);
                        return;
                    }
                }
                throw new IllegalArgumentException("no field " + arg);
            case "submit":
                SearchView search = first(SearchView.class);
                if (lastField == null && search != null) {
                    search.setQuery(search.getQuery(), true);
                } else if (lastField != null) {
                    lastField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                }
                return;
            case "pull":
                SwipeRefreshLayout swipe = first(SwipeRefreshLayout.class);
                swipe.setRefreshing(true);
                ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
                return;
            case "scroll":
                RecyclerView rv = first(roots().get(0), RecyclerView.class); // a shown dialog's list first
                if (rv != null) {
                    rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
                    rv.scrollBy(0, 10000);
                } else {
                    AbsListView lv = first(roots().get(0), AbsListView.class);
                    lv.setSelection(lv.getCount() - 1);
                }
                return;
            case "back":
                Dialog d = dialog();
                if (d != null) {
                    d.dismiss();
                } else {
                    top().onBackPressed();
                }
                return;
            case "wait":
                settle(Integer.parseInt(arg));
                return;
            case "screen":
                return;
            case "put":
                put(arg.split("\\s+"));
                return;
            default:
                throw new IllegalArgumentException("unknown step " + p[0]);
        }
    }

    /** put FILE FOLDER: copies a WAV file into the shared storage folder; the media framework learns its length. */
    private static void put(String[] a) {
        File src = new File(a[0]);
        File dest = new File(new File(Environment.getExternalStorageDirectory(), a[1]), src.getName());
        try (AudioInputStream in = AudioSystem.getAudioInputStream(src)) {
            dest.getParentFile().mkdirs();
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            long ms = (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(dest.getAbsolutePath()),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        } catch (IOException | UnsupportedAudioFileException e) {
            throw new IllegalArgumentException("cannot put " + src, e);
        }
    }

    private void menu(String title) {
        Menu menu = shadowOf(top()).getOptionsMenu();
        if (menu == null) throw new IllegalStateException("no options menu");
        top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu); // as a device does when the menu opens
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                if (item.getActionView() != null) item.expandActionView();
                top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) titles.append(" [").append(menu.getItem(i).getTitle()).append(']');
        }
        throw new IllegalArgumentException("no menu item " + title + "; menu:" + titles);
    }

    private boolean tapPopupItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup == null || !shadowOf(popup).isShowing()) return false;
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                popup.dismiss();
                return true;
            }
        }
        return false;
    }

    private static void click(View v, boolean longTap) {
        View target = v;
        while (target != null && !(longTap ? target.isLongClickable() : target.isClickable())) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int pos = list.getPositionForView(target);
                if (longTap) {
                    AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
                    if (l == null || !l.onItemLongClick(list, target, pos, list.getItemIdAtPosition(pos))) list.showContextMenuForChild(target);
                } else {
                    list.performItemClick(target, pos, list.getItemIdAtPosition(pos));
                }
                return;
            }
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        if (target == null) target = v;
        if (longTap) {
            target.performLongClick();
        } else {
            target.performClick();
        }
    }

    private Dialog dialog() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing()) return d;
        }
        return null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) roots.add(d.getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The shown view whose text, hint, id name or description is the given word; for a tap, one that takes taps. */
    private View find(String what, boolean tappable) {
        for (View root : roots()) {
            List<View> found = new ArrayList<>();
            find(root, what, found);
            for (View v : found) {
                if (!tappable || tappable(v)) return v;
            }
        }
        return null;
    }

    private static boolean tappable(View v) {
        for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
            if (t.isClickable() || t.isLongClickable() || t.getParent() instanceof AdapterView) return true;
        }
        return false;
    }

    private void find(View v, String what, List<View> found) {
        if (!v.isShown()) return;
        if (v.getId() != View.NO_ID && v.getId() > 0) {
            try {
                if (what.equals(v.getResources().getResourceEntryName(v.getId()))) found.add(v);
            } catch (RuntimeException ignored) {
                // an id without a resource name
            }
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (what.equalsIgnoreCase(t.getText().toString().trim())
                    || ((t.getText().length() == 0 || t instanceof EditText) && t.getHint() != null && what.equalsIgnoreCase(t.getHint().toString()))) {
                found.add(v);
            }
        }
        if (v.getContentDescription() != null && what.equalsIgnoreCase(v.getContentDescription().toString())) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                find(g.getChildAt(i), what, found);
            }
        }
    }

    private <T extends View> T first(Class<T> type) {
        for (View root : roots()) {
            T found = first(root, type);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> T first(View v, Class<T> type) {
        if (!v.isShown()) return null;
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = first(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Lets background work and the main looper run for the given real time. */
    private void settle(int ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app's own activities that the app asked for; finished ones hand back their result. */
    private void follow() {
        Activity top = top();
        if (top.isFinishing() && stack.size() > 1) {
            stack.remove(stack.size() - 1);
            Object[] request = forResult.remove(top);
            ShadowActivity finished = shadowOf(top);
            if (request != null) {
                shadowOf((Activity) request[0]).receiveResult((Intent) request[1], finished.getResultCode(), finished.getResultIntent());
            }
            System.out.println("  [closed " + top.getClass().getSimpleName() + "]");
            return;
        }
        ShadowActivity.IntentForResult r = shadowOf(top).getNextStartedActivityForResult();
        Intent intent = r != null ? r.intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !handled.add(intent)) return;
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (cls == null || !cls.startsWith("com.appyet")) {
            System.out.println("  [intent] " + intent.getAction() + " " + intent.getDataString());
            return;
        }
        try {
            Activity next = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup().get();
            if (r != null) forResult.put(next, new Object[]{top, intent});
            stack.add(next);
            System.out.println("  [opened " + next.getClass().getSimpleName() + "]");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void print(boolean withDrawer) {
        Dialog d = dialog();
        if (d != null) {
            System.out.println("  [dialog]");
            printTexts(d.getWindow().getDecorView(), "    ");
        }
        System.out.println("  [" + top().getClass().getSimpleName() + "]");
        if (withDrawer && top() instanceof MainActivity) {
            AdapterView<?> drawer = top().findViewById(R.id.drawer_list);
            StringBuilder entries = new StringBuilder("    drawer:");
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                entries.append(" [").append(drawer.getAdapter().getItem(i)).append(']');
            }
            System.out.println(entries);
        }
        printTexts(top().getWindow().getDecorView(), "    ");
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("  [toast] " + toast);
        lastToast = toast;
        screenshot(d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView());
    }

    private static void printTexts(View v, String indent) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText().toString().replace('\n', ' '));
        } else if (v instanceof EditText && ((EditText) v).getHint() != null) {
            System.out.println(indent + "(" + ((EditText) v).getHint() + ")");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i), indent);
            }
        }
    }

    private void screenshot(View root) {
        try {
            if (root.getWidth() == 0 || root.getHeight() == 0) return;
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File out = new File(dir, String.format("step-%02d.png", ++shot));
            try (FileOutputStream o = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("  [screenshot] " + out.getPath());
        } catch (IOException | RuntimeException e) {
            System.out.println("  [no screenshot: " + e + "]");
        }
    }
}
