package cloud.calderio.manager.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.session.UserPrefs;
import cloud.calderio.manager.android.activities.ActivityBase;
import standin.server.StandInServer;

/**
 * The README's start command: starts the stand-in server, launches the launcher activity as a returning user would
 * (a first run shows the help instead), lets the splash verify the device, then prints what the screen holds and
 * saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        StandInServer server = StandIn.start();
        try {
            UserPrefs.Companion.setRunCount(StandIn.context(), 1L);
            Activity splash = Robolectric.buildActivity(ActivityBase.class).setup().get();
            View text = splash.findViewById(R.id.layoutText);
            StandIn.waitFor(() -> text.getVisibility() == View.VISIBLE && text.getAlpha() == 1f);
            View root = splash.getWindow().getDecorView();
            System.out.println("The launcher's screen:\n" + StandIn.screenText(splash));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        } finally {
            server.stop();
        }
    }
}
