/*
 * Runs without AppTestSupport. It builds Splash and polls for the activity it starts. It then
 * builds that activity visible, prints its visible texts and draws its decor view into a fixed
 * 480×800 bitmap. Rendering real pixels depends on the NATIVE graphics mode set on the class. If
 * nothing starts within the polling bound, next stays null and the getComponent call throws.
 */
package pl.quanenex.uwielbiam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import pl.quanenex.uwielbiam.activity.Splash;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the launcher against the server stand-in until the first
 * screen a user can use, prints it and saves its picture as target/start.png. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = null;
		// At most 600 rounds of 50 ms, about 30 seconds. Each round idles the main looper so
		// Splash's posted work can run.
		for (int i = 0; i < 600 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Thread.sleep(50);
		}
		// The class is loaded from the intent's component name, so any activity the launcher picks
		// can be built.
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, next).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("First screen: " + screen.getName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// Explicit measure and layout fix the size, so the drawing matches the 480×800 bitmap
		// whatever display size Robolectric reports.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
	}

	/**
	 * Walks the view tree depth-first. A view that is not VISIBLE is skipped together with all its
	 * children. Every non-empty TextView, buttons included, prints indented by two spaces.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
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
}
