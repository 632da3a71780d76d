/*
 * Asks the package manager for the app's own launcher activities, picks one and drives it through
 * Robolectric's create, start and resume before ScreenHost runs. It then prints the title and
 * every visible non-empty text. Finally it lays the window out at a fixed 360 by 640 pixels and
 * draws it into a bitmap, which is saved as PNG.
 */
package com.evtenia.ringtonesnun3456;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start command (see README): launches a screen from its launcher entry in the manifest
 * (the first one, or the one named by -Dscreen), prints the texts it shows and writes a PNG
 * screenshot of it (target/screenshot-NAME.png, or -Dout).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, PackageManager.MATCH_ALL);
        // An empty -Dscreen means the first launcher entry is taken.
        String wanted = System.getProperty("screen", "");
        String name = null;
        for (ResolveInfo entry : entries) {
            String candidate = entry.activityInfo.name;
            // The name == null check keeps the first match. The leading dot makes
            // -Dscreen=Audio423241 match com.evtenia.ringtonesnun3456.Audio423241 but not a class
            // named XAudio423241.
            if (name == null && (wanted.isEmpty() || candidate.endsWith("." + wanted)))
                name = candidate;
        }
        if (name == null)
            throw new IllegalArgumentException("No launcher entry named " + wanted);

        ScreenHost host = new ScreenHost();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(name);
        // The launcher intent is aimed at the chosen class, so the screen starts with ACTION_MAIN
        // just as it would from the launcher.
        Activity activity = Robolectric.buildActivity(screen, new Intent(main).setClassName(
                RuntimeEnvironment.getApplication(), name)).setup().get();
        host.run();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + name);
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);

        // At mdpi one dp is one pixel, so the w360dp-h640dp configuration gives exactly 360 by 640
        // pixels for the measure, the layout and the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Without -Dout the file is named after the class, e.g. target/screenshot-Audio423241.png.
        File out = new File(System.getProperty("out",
                "target/screenshot-" + screen.getSimpleName() + ".png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone hides its whole subtree, so none of its children are
        // printed either.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
