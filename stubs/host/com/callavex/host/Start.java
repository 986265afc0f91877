/*
 * The start: runs the app on Robolectric (the phone) with the replacement backend on loopback and
 * the dongle stand-in paired, prints what the screen shows and saves a picture of it in
 * target/start.png. Run by the README's start command.
 */
package com.callavex.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callavex.main.MainActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dongle.Device.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static final String DONGLE_ADDRESS = "00:11:22:33:44:55";

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BackendServer backend = new BackendServer(0);
        MainActivity activity = launch(backend);
        System.out.println("The screen shows:");
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        System.out.println("Picture: " + saveScreen(activity, "target/start.png"));
        backend.stop();
    }

    /** Points the app at the backend, pairs the dongle, starts MainActivity and lets the splash end. */
    public static MainActivity launch(BackendServer backend) {
        System.setProperty("callavex.server", backend.url());
        Dongle.plugIn(DONGLE_ADDRESS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(DONGLE_ADDRESS)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1500);
        return activity;
    }

    /** Lets the app's own threads and the main looper run for about this long. */
    public static void settle(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the text views shown on the screen, top to bottom in the view tree. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static String saveScreen(MainActivity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }
}
