package com.quareno.darkforest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quareno.darkforest.activity.LoginActivity;
import com.quareno.darkforest.activity.PermisssionRequestActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the backend replacement, then the launcher; prints the first screen's
 * texts and writes it to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        TestBackend.server();
        // The splash runs before the login screen, as on a real launch. The login screen is built
        // from the intent the splash starts, not from a bare intent.
        final PermisssionRequestActivity splash = Robolectric.buildActivity(PermisssionRequestActivity.class).setup().get();
        Intent next = TestBackend.started(splash, LoginActivity.class);

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, next).setup();
        View screen = login.get().getWindow().getDecorView();
        // The decor view has zero width until it is laid out, and Bitmap.createBitmap throws on a
        // width or height of 0.
        TestBackend.until(() -> screen.getWidth() > 0);
        System.out.println("First screen: " + TestBackend.texts(login.get()));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream(new File("target/first-screen.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
