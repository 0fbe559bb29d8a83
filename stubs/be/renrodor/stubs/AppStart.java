/*
 * The start, as the host does it: Robolectric runs MActivity with the stand-in reader attached and
 * a card in it, prints what the main screen shows and writes target/start.png. Not part of the
 * test run: mvn -q test -Dtest=AppStart (see README).
 */
package be.renrodor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import be.renrodor.androeid.ccid.BelPICReader;
import be.renrodor.androeidwebplus.MActivity;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h800dp")
public class AppStart {
	@Test
	public void start() throws Exception {
		StubCardReader.withStandInCard().attach(RuntimeEnvironment.getApplication(), true);
		MActivity activity = Robolectric.buildActivity(MActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup topbar = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		topbar = (ViewGroup) topbar.getChildAt(0);
		String[] names = {"back", "forward", "reload", "stop"};
		for (int i = 0; i < names.length; i++)
			System.out.println(names[i] + ": " + (topbar.getChildAt(i).isEnabled() ? "enabled" : "disabled"));
		Spinner dropdown = (Spinner) ((ViewGroup) topbar.getChildAt(4)).getChildAt(0);
		System.out.println("dropdown: " + dropdown.getSelectedItem() + " (" + (dropdown.isEnabled() ? "enabled" : "disabled") + ")");
		System.out.println("address: " + ((TextView) topbar.getChildAt(5)).getText());
		Field field = MActivity.class.getDeclaredField("reader");
		field.setAccessible(true);
		BelPICReader reader = (BelPICReader) field.get(activity);
		System.out.println("reader found: " + reader.hasDevice() + ", card in: " + reader.isCardIn());

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/start.png");
	}
}
