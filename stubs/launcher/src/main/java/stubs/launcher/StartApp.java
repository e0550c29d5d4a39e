/*
 * Launcher stand-in for the Android host: starts the stand-in server, lets Robolectric create App
 * and launch MainActivity as the launcher intent would, waits for the first page of books, and
 * saves the screen as target/start-screen.png. Run it with the README's start command.
 */
package stubs.launcher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.torvofen.ebook.R;
import com.torvofen.ebook.ui.MainActivity;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.torvofen.ebook", MainActivity.class.getName());
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
            RecyclerView list = c.get().findViewById(R.id.recycler);
            long end = System.currentTimeMillis() + 15000;
            // On a device the main looper runs by itself, but under Robolectric it runs posted
            // work only when idle() is called. So this loop idles it every 50 ms until the list
            // fills or 15 seconds pass.
            while ((list.getAdapter() == null || list.getAdapter().getItemCount() == 0) && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            Thread.sleep(500); // covers
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            View root = c.get().getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Books shown: " + list.getAdapter().getItemCount() + "; screen saved to target/start-screen.png");
        } finally {
            server.stop();
        }
    }
}
