package jp.norlelin.ore2weet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: starts the Twitter stand-in and the app as the launcher does, prints what
 * the screen shows and saves it as target/screen.png. Run with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestBase {
    @Test
    public void start() throws Exception {
        Ore2weetActivity activity = launch();
        System.out.println("Twitter stand-in: " + twitter.baseUrl());
        System.out.println("Title:  " + title(activity));
        System.out.println("Header: " + header(activity));
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + visibleTexts(root.findViewById(android.R.id.content)));

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved:  " + png.getAbsolutePath());
    }
}
