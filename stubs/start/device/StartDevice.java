/*
 * Stand-in for a device: starts the app under Robolectric the way Android would. It creates the
 * Application named in the manifest, launches the launcher activity (or, given -Dpdf=FILE, opens
 * that file with ACTION_VIEW as another app would), prints what the screen shows (action bar,
 * visible texts) and writes a PNG screenshot into the build folder. -Dlibrary=DIR first copies
 * the PDFs of DIR into the app's library folder, as a user would put them there.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldetor.config.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class StartDevice {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		System.out.println("== Application: " + context.getClass().getName());
		pushLibrary(System.getProperty("library", ""));
		bindServices(context);

		String pdf = System.getProperty("pdf", "");
		Intent intent;
		if (pdf.isEmpty()) {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(pdf).getAbsoluteFile()), "application/pdf");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
		}
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		if (info == null)
			throw new IllegalStateException("No activity of the app answers " + intent);
		System.out.println("== Intent " + intent + " -> " + info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		settle();
		show(activity);
	}

	public static void pushLibrary(String dir) throws Exception {
		if (dir.isEmpty())
			return;
		File library = new File(Global.DOCUMENTS_DIR);
		library.mkdirs();
		File[] files = new File(dir).listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isFile()) {
				Files.copy(file.toPath(), new File(library, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.println("== Put into the library: " + file.getName());
			}
		}
	}

	/** Android creates an app's own service when the app binds to it; Robolectric needs it handed in. */
	public static void bindServices(Context context) throws Exception {
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
		if (info.services == null)
			return;
		for (ServiceInfo service : info.services) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(service.name);
			ComponentName name = new ComponentName(context, serviceClass);
			Service instance = Robolectric.buildService(serviceClass, new Intent().setComponent(name)).create().get();
			IBinder binder = instance.onBind(new Intent().setComponent(name));
			shadowOf((Application) context).setComponentNameAndServiceForBindService(name, binder);
		}
	}

	/** Lets the main looper and the app's background work (thumbnails, loading) finish. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void show(Activity activity) throws Exception {
		System.out.println("== Screen: " + activity.getClass().getName());
		if (activity.getActionBar() != null)
			System.out.println("Action bar title: " + activity.getActionBar().getTitle());
		Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu != null) {
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible())
					System.out.println("Action bar item: " + menu.getItem(i).getTitle());
			}
		}
		View root = activity.getWindow().getDecorView();
		printTexts(root);

		int width = root.getWidth(), height = root.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Screenshot: " + png + " (" + width + "x" + height + ")");
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
				System.out.println("Text: " + text);
		} else if (view.getContentDescription() != null && view.isShown()) {
			System.out.println("View: " + view.getContentDescription());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i));
		}
	}
}
