/*
 * The README's start command (not a test; its name keeps it out of the normal test run):
 * `mvn -q test -Dtest=StartScreen`. It starts the launcher activity in its host, Robolectric, the way
 * Android would (create, start, resume, then lets the main looper settle), prints every visible view
 * with its id and text, and saves a PNG of the window to target/screenshots/menu.png. The PNG needs
 * Robolectric's NATIVE graphics, which load on Linux x86_64 only; elsewhere the views are printed
 * and the command says that no PNG was written.
 */
package com.welrevik.bakeryblast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrevik.bakeryblast.ui.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(StartScreen.Host.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartScreen {

    static final boolean NATIVE = System.getProperty("os.name").startsWith("Linux")
            && System.getProperty("os.arch").matches("amd64|x86_64");

    /** Runs the screenshot start where native graphics load, the plain start elsewhere. */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> c) throws InitializationError { super(c); }

        @Override
        protected boolean isIgnored(FrameworkMethod m) {
            return m.getName().equals("screenshot") != NATIVE || super.isIgnored(m);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshot() throws Exception {
        View decor = start();
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        File f = new File("target/screenshots/menu.png");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screenshot: " + f.getAbsolutePath());
    }

    @Test
    public void views() {
        start();
        System.out.println("No PNG written: native graphics load on Linux x86_64 only.");
    }

    private View start() {
        MenuActivity a = Robolectric.buildActivity(MenuActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View decor = a.getWindow().getDecorView();
        print(decor, "");
        return decor;
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            if (v.getId() > 0) id = v.getResources().getResourceEntryName(v.getId());
        } catch (android.content.res.Resources.NotFoundException ignored) {
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty())
            System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
