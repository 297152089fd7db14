/*
 * Launches the app with its statics reset, renders the whole window into an ARGB bitmap, writes
 * that as a PNG and then prints every visible non-empty text in the view tree, top to bottom. The
 * native graphics mode is what makes the draw produce real pixels rather than a blank image.
 */
package ca.evvavik.project;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app under Robolectric, its host, draws the menu to target/launch.png and
 * prints the texts it shows. Run with {@code mvn -q test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GLStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Host.reset();
        View root = Host.launch().get().getWindow().getDecorView();
        // The decor view has been laid out by the time setup() returns, so its own width and
        // height give a bitmap that covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so the run fails with
        // FileNotFoundException if target/ is absent; try-with-resources closes the file even when
        // compress fails.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
    }

    /**
     * Depth first in child order: a view that is not VISIBLE hides its whole subtree, and a
     * TextView with text is printed without descending further, so Button labels print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
