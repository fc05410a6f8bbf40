package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

/**
 * The host that runs the app (Robolectric in the place of a device): starts the launcher from the
 * manifest's MAIN/LAUNCHER intent, delivers each activity start, service start and service bind the
 * app makes to the real component, runs the main looper and the background work until the app is
 * quiet, gives MediaPlayer each data source's real duration, prints the texts on screen and writes
 * target/screen.png. Not a test (surefire's default names don't match it); run it with
 * {@code mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false}, adding
 * {@code -Dapp.open=N} to tap entry N of the launcher's list first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = AppHost.HostContextImpl.class)
public class AppHost {

    /** Prepares the real service of each bind before Robolectric connects it. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class HostContextImpl extends ShadowContextImpl {

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Robolectric connects a bind to the binder registered for the intent, so prepareBind
            // must run before super.
            host.prepareBind(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * Managed dialogs as a device keeps them (Robolectric's own prepares each dialog once and forgets
     * it on rotation): prepared at each show, saved and restored with the activity. A test of a
     * screen that shows managed dialogs also names this class in its {@code @Config(shadows = ..)}.
     */
    @Implements(Activity.class)
    public static class HostDialogs extends ShadowActivity {

        /**
         * direct = true calls Activity's own code past the shadow, so the framework's
         * managed-dialog handling runs instead of coming back here.
         */
        @ForType(value = Activity.class, direct = true)
        interface DeviceActivity {
            boolean showDialog(int id, Bundle args);

            void dismissDialog(int id);

            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected void showDialog(int id) {
            // Goes through the two-argument form, so both calls take the same path.
            showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(DeviceActivity.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(DeviceActivity.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(DeviceActivity.class, realActivity).removeDialog(id);
        }

        /**
         * The same for the support library's activity, which the screens extend: named beside
         * HostDialogs, it keeps an earlier test's shadow of it (PodcastPreferencesTest's) from standing.
         */
        @Implements(className = "android.support.v7.app.AppCompatActivity")
        public static class OfAppCompatActivity extends HostDialogs {
        }
    }

    /**
     * Static so that the context shadow can reach the running host. It is set by launch, so there
     * is one host at a time.
     */
    private static AppHost host;

    private Application app;
    /**
     * The head of the deque is the top screen. push, peek and pop all work on it.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Keyed by class name: one instance per service class.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Names are never removed, so a service that was bound once is never destroyed by
     * stopServices.
     */
    private final Set<String> boundServices = new HashSet<>();
    /**
     * Counts AsyncTask work that is queued but not finished, so runUntilQuiet can wait for it.
     */
    private final AtomicInteger backgroundTasks = new AtomicInteger();
    private final ExecutorService backgroundThreads = Executors.newCachedThreadPool();
    /**
     * Goes up with every start, so the first onStartCommand gets startId 1.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        launch();
        String open = System.getProperty("app.open");
        if (open != null && !open.isEmpty()) {
            // app.open must be an integer; anything else throws NumberFormatException.
            open(Integer.parseInt(open));
        }
        printScreen();
        writeScreenshot(new File("target/screen.png"));
    }

    /**
     * Starts the app from its launcher as a device does; a test that drives the app through the host
     * also runs with {@code @Config(shadows = AppHost.HostContextImpl.class)}.
     */
    void launch() throws InterruptedException {
        // Set before anything can bind, because HostContextImpl reads it.
        host = this;
        app = RuntimeEnvironment.getApplication();
        // Both are in place before any activity exists, so every player the app makes sees them.
        startMediaServer();
        giveMediaDurations();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            // The count goes up before the task is queued and down in finally. A queued task
            // therefore already counts as busy, and a task that throws still ends its count.
            backgroundTasks.incrementAndGet();
            backgroundThreads.execute(() -> {
                try {
                    command.run();
                } finally {
                    backgroundTasks.decrementAndGet();
                }
            });
        });

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // The first launcher activity of the package. With none, get(0) throws.
        main.setClassName(app, launchers.get(0).activityInfo.name);
        startActivity(main);
        runUntilQuiet();
    }

    /** Taps entry N of the top screen's list, then lets the app run until it is quiet. */
    void open(int position) throws InterruptedException {
        // The first AdapterView in the tree, depth first.
        AdapterView<?> list = find(top().getWindow().getDecorView(), AdapterView.class);
        System.out.println("Tapping entry " + position + ": " + list.getItemAtPosition(position));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        runUntilQuiet();
    }

    // ---> Components <---

    Activity top() {
        // Throws NullPointerException once no screen is left.
        return activities.peek().get();
    }

    /** The controller of the top screen, to rotate or restart it. */
    ActivityController<? extends Activity> topController() {
        return activities.peek();
    }

    /** The app's running service of the class, or null. */
    <S extends Service> S runningService(Class<S> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    private Class<?> appClass(ComponentName component) {
        // Only components of this app's package are run. Other components, and intents that
        // resolve to nothing, are reported and dropped.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("Not in the build: " + component.getClassName());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        Class<?> cls = appClass(intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(app.getPackageManager()));
        if (cls == null) {
            System.out.println("Outside the app: " + intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // The deque iterates from the top, so the nearest instance is kept and everything
            // above it is destroyed. With no instance in the stack, a new one starts like any
            // other intent.
            for (ActivityController<? extends Activity> c : activities) {
                if (c.get().getClass() == cls) {
                    while (activities.peek() != c) {
                        activities.pop().pause().stop().destroy();
                    }
                    // The kept screen gets onNewIntent, then onRestart, onStart and onResume as it
                    // comes back to the front.
                    c.newIntent(intent).restart().resume();
                    return;
                }
            }
        }
        // As on a device, the screen below pauses before the new one is created and stops after it
        // is shown.
        ActivityController<? extends Activity> below = activities.peek();
        if (below != null) {
            below.pause();
        }
        activities.push(Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup());
        if (below != null) {
            below.stop();
        }
    }

    /** The running service of the component, created on first use. */
    @SuppressWarnings("unchecked")
    private Service service(Intent intent) {
        Class<?> cls = appClass(intent.getComponent());
        if (cls == null) {
            return null;
        }
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            // Only create runs here. onStartCommand and onBind come from startService and
            // prepareBind.
            controller = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            services.put(cls.getName(), controller);
        }
        return controller.get();
    }

    void prepareBind(Intent intent) {
        Service service = service(intent);
        if (service != null) {
            IBinder binder = service.onBind(intent);
            boundServices.add(service.getClass().getName());
            // Registered under the intent, so Robolectric hands this binder to the connection.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
    }

    private void startService(Intent intent) {
        Service service = service(intent);
        if (service == null) {
            System.out.println("Outside the app: " + intent);
        } else {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Destroys the services that stopped themselves or were stopped, unless bound. */
    private void stopServices() {
        Intent stopped;
        // First the services stopped with stopService, then those that called stopSelf. A bound
        // service survives both.
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            if (stopped.getComponent() != null && !boundServices.contains(stopped.getComponent().getClassName())) {
                ServiceController<? extends Service> c = services.remove(stopped.getComponent().getClassName());
                if (c != null) {
                    c.destroy();
                }
            }
        }
        // Iterates over a copy of the keys because the loop removes entries from the map.
        for (String name : new HashSet<>(services.keySet())) {
            if (!boundServices.contains(name) && shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
        }
    }

    /**
     * Delivers what the app starts and runs its loopers and background tasks, letting the clock go
     * on 50 ms a round, until ten rounds in a row start nothing and leave no background work.
     */
    void runUntilQuiet() throws InterruptedException {
        int quietRounds = 0;
        // At most 400 rounds, that is 20 s of app clock, so an app that never settles still
        // returns. Ten quiet rounds make 500 ms with nothing new.
        for (int round = 0; round < 400 && quietRounds < 10; round++) {
            boolean busy = false;
            ShadowLooper.idleMainLooper();
            // Loopers of other live threads run as well as the main one.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                startActivity(intent);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            stopServices();
            // Repeats while the screen that comes back to the top is itself finishing.
            while (!activities.isEmpty() && top().isFinishing()) {
                activities.pop().pause().stop().destroy();
                if (!activities.isEmpty()) {
                    activities.peek().restart().resume();
                }
                busy = true;
            }
            // With no screen left there is nothing more to wait for.
            if (activities.isEmpty()) {
                System.out.println("The app has finished.");
                return;
            }
            if (backgroundTasks.get() > 0) {
                busy = true;
                // The app clock moves only through idleFor, so background threads get real time
                // here instead.
                Thread.sleep(20);
            }
            quietRounds = busy ? 0 : quietRounds + 1;
            // Moves the clock 50 ms and runs whatever falls due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    // ---> The top screen, as a person uses it <---

    /** Row N of the screen's track list. */
    View row(int position) {
        ViewGroup list = (ViewGroup) top().findViewById(R.id.recycler);
        // The rows sit inside the list's first child.
        return ((ViewGroup) list.getChildAt(0)).getChildAt(position);
    }

    /** The text of the screen's view. */
    String text(int id) {
        return text(top().getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the dialog's view, or null while the view is hidden. */
    static String dialogText(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // GONE and INVISIBLE both count as hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    void click(int id) throws InterruptedException {
        top().findViewById(id).performClick();
        runUntilQuiet();
    }

    /** Drags the seek bar to the position, then lets the app run. */
    void seek(int position) throws InterruptedException {
        SeekBar seekBar = (SeekBar) top().findViewById(R.id.seekbar);
        // Calls the listener as a drag by the user would (fromUser true). The seek bar's own
        // progress is not set.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        runUntilQuiet();
    }

    Menu optionsMenu() {
        return ((Toolbar) top().findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks the options menu item, which the screen handles, then lets the app run. */
    void option(int id) throws InterruptedException {
        // Fails unless the screen handles the item.
        assertTrue(shadowOf(top()).clickMenuItem(id));
        runUntilQuiet();
    }

    /** Long-presses row N and taps the entry of its context menu that has the title; the app has not run on yet. */
    void contextMenu(int position, int title) {
        assertTrue(row(position).performLongClick());
        // The long press shows the menu as the latest dialog, an AlertDialog with a list.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(top().getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("No context menu entry " + top().getString(title));
    }

    /** The entry of row N's context menu that has the title, as a long press builds it. */
    MenuItem contextItem(int position, int title) {
        // Builds the menu without showing it, so no dialog is left on screen.
        ContextMenuBuilder menu = new ContextMenuBuilder(top());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(top().getString(title))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No context menu entry " + top().getString(title));
    }

    /** Accepts the dialog on screen, which shows the message, as a person reads it and taps OK. */
    void accept(int message) {
        AlertDialog dialog = (AlertDialog) shownDialog();
        assertEquals(top().getString(message), text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the main looper runs. Activities and services started from the dialog wait for the
        // next runUntilQuiet.
        ShadowLooper.idleMainLooper();
    }

    /** The person's choice on the device's write-settings screen, which Settings.System.canWrite reads. */
    void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for the person refusing. canWrite reads this app op for the app's
        // uid and package.
        shadowOf(top().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), top().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The text of the share that the app has just started, taken off the queue of started activities. */
    String sharedText() {
        // Call this before the app runs on, or runUntilQuiet takes the intent off the queue first.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Grants the storage permission that the screen has just asked for, then lets the app run. */
    void grantStorage() throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting alone calls nothing, so the result is delivered by hand, as a device does after
        // the person allows it.
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        runUntilQuiet();
    }

    /** Turns the device: the screen is made again. */
    Activity rotate() throws InterruptedException {
        // Saves the screen's state, destroys the screen and makes a new one from that state.
        topController().recreate();
        runUntilQuiet();
        return top();
    }

    // ---> Media <---

    /** Starts the media server stand-in on port 8080 (the albums' remote URLs) when it is in the build. */
    private static void startMediaServer() {
        // A server already on 8080 is used as it is. The one in the build starts only when the
        // connection fails.
        try (Socket socket = new Socket("localhost", 8080)) {
            return;
        } catch (IOException e) {
            // Nothing serves port 8080 yet.
        }
        try {
            // Looked up by name, so the host builds without it. main must return once it serves,
            // or launch waits on it.
            Class.forName("com.veldania.thebeatlesmusicalbum.MediaServer").getMethod("main", String[].class)
                    .invoke(null, (Object) new String[] {"stubs/server/media", "8080"});
        } catch (ReflectiveOperationException e) {
            System.out.println("No media server: remote tracks will fail (" + e + ")");
        }
    }

    private static void giveMediaDurations() {
        // The info provider gets only the name, so the duration goes into it. For example, 176400
        // data bytes at 176400 bytes/s give "fd:1000:" followed by the descriptor and offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd:" + wavDuration(fd, offset) + ":" + fd + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = sourceName(source);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo();
            try {
                int duration;
                if (name.startsWith("fd:")) {
                    // Field 1 of the name is the duration the transform put there.
                    duration = Integer.parseInt(name.split(":")[1]);
                } else if (name.startsWith("http")) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        // A live stream has no length, and no end.
                        duration = connection.getContentLengthLong() < 0 ? -1 : wavDuration(in);
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    try (InputStream in = new FileInputStream(name.replaceFirst("^file://", ""))) {
                        duration = wavDuration(in);
                    }
                }
                // The source's duration, with no preparation delay.
                info = new ShadowMediaPlayer.MediaInfo(duration, 0);
                if (duration < 0) {
                    // Without any event ahead the player completes at once: a live stream has one at the end of time.
                    info.events.clear();
                    info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("Unable to open " + name + ": " + e);
                // Only the error remains: 1 ms in, the player reports MEDIA_ERROR_IO.
                info.events.clear();
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
    }

    private static String sourceName(DataSource source) {
        try {
            // DataSource keeps the name in a private field, read by reflection.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int wavDuration(FileDescriptor fd, long offset) {
        // The chunks are looked for only in the first 256 bytes. An fmt or data chunk past them
        // gives 0.
        ByteBuffer header = ByteBuffer.allocate(256);
        try {
            // The stream is not closed: the descriptor stays the app's.
            new FileInputStream(fd).getChannel().read(header, offset);
        } catch (IOException e) {
            // An unreadable descriptor gives a duration of 0.
            return 0;
        }
        return wavDuration(header.array());
    }

    private static int wavDuration(InputStream in) throws IOException {
        // A short file gives fewer than 256 bytes, and the chunk walk stays within them.
        return wavDuration(in.readNBytes(256));
    }

    /** The duration in ms of a WAV file from its header: the data chunk's size over the byte rate. */
    private static int wavDuration(byte[] header) {
        ByteBuffer b = ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        // Chunks start after the 12-byte RIFF header. Each is a 4-byte id, a 4-byte little-endian
        // size and the body, so the next chunk starts at pos + 8 + size. In fmt the byte rate sits
        // 16 bytes in, at 28 for a first chunk at 12.
        for (int pos = 12; pos + 8 <= header.length; pos += 8 + b.getInt(pos + 4)) {
            String id = new String(header, pos, 4, java.nio.charset.StandardCharsets.US_ASCII);
            if (id.equals("fmt ")) {
                byteRate = b.getInt(pos + 16);
            } else if (id.equals("data") && byteRate > 0) {
                // The size is read unsigned and multiplied as a long. For example, 441000 bytes at
                // 88200 bytes/s give 5000 ms.
                return (int) ((b.getInt(pos + 4) & 0xFFFFFFFFL) * 1000 / byteRate);
            }
        }
        // No fmt before data, or no data within the header, gives 0.
        return 0;
    }

    // ---> Screen <---

    private static <T> T find(View view, Class<T> type) {
        // Depth first, starting with the view itself. Null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so the walk stops there.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void printScreen() {
        System.out.println("Screen of " + top().getClass().getSimpleName() + ":");
        printTexts(top().getWindow().getDecorView());
        if (shownDialog() != null) {
            System.out.println("Dialog:");
            printTexts(shownDialog().getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void writeScreenshot(File file) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Under the NATIVE graphics mode the real drawing code fills the bitmap.
        decor.draw(canvas);
        if (shownDialog() != null) {
            View dialog = shownDialog().getWindow().getDecorView();
            // The dialog is drawn centred over the screen.
            canvas.translate((decor.getWidth() - dialog.getWidth()) / 2f, (decor.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        // target/ may not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
