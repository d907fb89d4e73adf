/*
 * Stand-in for a device: starts the app under Robolectric the way Android would. It creates the
 * Application named in the manifest, launches the launcher activity (or, given -Dpdf=FILE, opens
 * that file with ACTION_VIEW as another app would), prints what the screen shows (action bar,
 * visible texts) and writes a PNG screenshot into the build folder. -Dlibrary=DIR first copies
 * the PDFs of DIR into the app's library folder, as a user would put them there. -Dtap=A|B|...
 * then taps, one after the other, the view, list row or menu item that shows each text (a row's
 * long press with "long:TEXT"; the back key with "back"), following the screens that the taps open.
 * Also "type:TEXT" types into the focused text field, "enter" is the keyboard's action key, and "at:X,Y", "hold:X,Y" and "drag:X1,Y1,X2,Y2"
 * touch the screen at those pixels (a tap, a long press, a finger moved from one point to another).
 * A step sees only the screen on top: the top activity's window and the dialogs and popups over it.
 * After each step the toasts it showed are printed too.
 *
 * The device is connected by Wi-Fi and has, beside the app, a few apps and parts of its own: a mail
 * app that prints what it receives, a gallery and a camera that answer with a picture (a solid
 * shape that the device draws into its Pictures folder at start), a speech engine that prints what
 * it speaks, a microphone that gives a quiet tone at the recording's pace, and a player that knows
 * a sound file's length from the file.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldetor.config.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipFile;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi", shadows = StartDevice.SpeechEngine.class)
public class StartDevice {

	/** The mail app: its one activity takes a PDF or a zip to send. */
	private static final ComponentName MAIL = new ComponentName("device.mail", "device.mail.ComposeActivity");
	/** The speech engine, a service of its own package. */
	private static final ComponentName SPEECH = new ComponentName("device.speech", "device.speech.SpeechService");

	private static int shots, toasts;

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		System.out.println("== Application: " + context.getClass().getName());
		pushLibrary(System.getProperty("library", ""));
		bindServices(context);
		installDevice(context);

		String pdf = System.getProperty("pdf", "");
		Intent intent;
		if (pdf.isEmpty()) {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(pdf).getAbsoluteFile()), "application/pdf");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
		}
		launch(context, intent, -1);
		show(top());
		for (String tap : System.getProperty("tap", "").split("\\|")) {
			if (tap.isEmpty())
				continue;
			System.out.println("== Tap: " + tap);
			tap(top(), tap);
			// Time passes between the user's steps, so delayed work (a drawer closing) is done.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			settle();
			follow(context);
			show(top());
		}
	}

	/** The app's activities, the one on the screen first, with the request code each was started for. */
	private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private static final Deque<Integer> requests = new ArrayDeque<>();

	private static Activity top() {
		return stack.peek().get();
	}

	/** Starts what the screen started, and closes what finished, handing its result back as Android does. */
	private static void follow(Context context) throws Exception {
		while (true) {
			Activity activity = top();
			IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
			// A start for a result is also listed with the plain starts.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				if (context.getPackageManager().resolveActivity(next, 0) == null
						|| !context.getPackageName().equals(context.getPackageManager().resolveActivity(next, 0).activityInfo.packageName)) {
					otherApp(activity, next, forResult);
					continue;
				}
				stack.peek().pause().stop();
				launch(context, next, forResult != null ? forResult.requestCode : -1);
				continue;
			}
			if (activity.isFinishing() && stack.size() > 1) {
				ActivityController<? extends Activity> finished = stack.pop();
				int request = requests.pop();
				finished.pause().stop().destroy();
				if (request >= 0)
					shadowOf(top()).receiveResult(finished.getIntent(), shadowOf(activity).getResultCode(),
							shadowOf(activity).getResultIntent());
				stack.peek().restart().resume();
				settle();
				continue;
			}
			return;
		}
	}

	private static void launch(Context context, Intent intent, int request) throws Exception {
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		if (info == null)
			throw new IllegalStateException("No activity of the app answers " + intent);
		System.out.println("== Intent " + intent + " -> " + info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		stack.push(Robolectric.buildActivity(activityClass, intent).setup());
		requests.push(request);
		// Time passes before the user's first step, so the work the start scheduled is done.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		settle();
		follow(context);
	}

	private static void tap(Activity activity, String label) {
		if (label.equals("back")) {
			// A dialog or popup on top takes the back key first, as on Android.
			View window = windows().get(0);
			if (window == activity.getWindow().getDecorView()) {
				activity.onBackPressed();
			} else {
				window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
			return;
		}
		if (label.startsWith("type:")) {
			View focus = windows().get(0).findFocus();
			if (!(focus instanceof EditText))
				focus = firstEditText(windows().get(0));
			if (!(focus instanceof TextView))
				throw new IllegalStateException("No text field has the focus");
			((TextView) focus).setText(label.substring(5));
			return;
		}
		if (label.equals("enter")) {
			View focus = windows().get(0).findFocus();
			if (!(focus instanceof TextView))
				throw new IllegalStateException("No text field has the focus");
			int action = ((TextView) focus).getImeOptions() & EditorInfo.IME_MASK_ACTION;
			((TextView) focus).onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
			return;
		}
		if (label.startsWith("at:") || label.startsWith("hold:") || label.startsWith("drag:")) {
			String[] xy = label.substring(label.indexOf(':') + 1).split(",");
			float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
			float toX = xy.length > 2 ? Float.parseFloat(xy[2]) : x, toY = xy.length > 2 ? Float.parseFloat(xy[3]) : y;
			// A dialog or popup takes the screen's pixels less its place on the screen.
			View window = windows().get(0);
			Rect at = window == top().getWindow().getDecorView() ? new Rect() : place(window);
			touch(window, x - at.left, y - at.top, toX - at.left, toY - at.top, label.startsWith("hold:") ? 1500 : 100);
			return;
		}
		boolean longPress = label.startsWith("long:");
		String text = longPress ? label.substring(5) : label;
		Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu != null) {
			for (int i = 0; i < menu.size(); i++) {
				if (text.contentEquals(String.valueOf(menu.getItem(i).getTitle()))) {
					shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
					return;
				}
			}
		}
		for (View root : windows()) {
			View view = find(root, text);
			if (view == null)
				continue;
			for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
				View parent = (View) child.getParent();
				if (child.hasOnClickListeners() && !longPress) {
					child.performClick();
					return;
				}
				if (parent instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) parent;
					int position = list.getPositionForView(child);
					if (longPress && list.getOnItemLongClickListener() != null)
						list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
					else if (longPress)
						child.performLongClick();
					else
						list.performItemClick(child, position, list.getItemIdAtPosition(position));
					return;
				}
				if (child.isClickable() && !longPress) {
					child.performClick();
					return;
				}
			}
			if (longPress)
				view.performLongClick();
			else
				view.performClick();
			return;
		}
		throw new IllegalStateException("Nothing on the screen shows \"" + text + "\"");
	}

	/** A finger down at (x, y), moved in steps to (toX, toY) and lifted after the given time. */
	private static void touch(View window, float x, float y, float toX, float toY, long millis) {
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		int steps = 10;
		for (int i = 1; i <= steps; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(millis / steps));
			shadowOf(Looper.getMainLooper()).idle();
			window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x + (toX - x) * i / steps, y + (toY - y) * i / steps, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/**
	 * The windows on the screen, the top one first: the dialogs and popups of the top activity,
	 * then its own window. It hides the windows below it and those of the other activities.
	 */
	private static List<View> windows() {
		Activity top = top();
		View root = top.getWindow().getDecorView();
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		List<View> windows = new ArrayList<>();
		for (String name : global.getViewRootNames()) {
			View window = global.getRootView(name);
			if (window == root)
				windows.clear();
			Activity owner = owner(window.getContext());
			if (owner == null || owner == top)
				windows.add(0, window);
		}
		return windows;
	}

	private static Activity owner(Context context) {
		while (!(context instanceof Activity) && context instanceof ContextWrapper)
			context = ((ContextWrapper) context).getBaseContext();
		return context instanceof Activity ? (Activity) context : null;
	}

	private static EditText firstEditText(View view) {
		if (view instanceof EditText && view.isShown())
			return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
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

	/** What a phone brings beside the app: Wi-Fi, a mail app, a speech engine, a microphone, a player, a picture. */
	private static void installDevice(Context context) throws Exception {
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("application/pdf");
		send.addDataType("application/zip");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(MAIL);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(MAIL, send);
		IntentFilter speech = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		speech.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(context.getPackageManager()).addServiceIfNotPresent(SPEECH).nonLocalizedLabel = "Device speech";
		shadowOf(context.getPackageManager()).addIntentFilterForService(SPEECH, speech);
		ShadowAudioRecord.setSourceProvider(Microphone::new);
		ShadowMediaPlayer.setMediaInfoProvider(StartDevice::soundLength);
		gallery(context);
	}

	/**
	 * The device's other apps: a chooser hands its intent to the app that takes it, the gallery and
	 * the camera answer with a picture, and the mail app takes the attachment.
	 */
	private static void otherApp(Activity activity, Intent intent, IntentForResult forResult) throws Exception {
		if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		ResolveInfo app = activity.getPackageManager().resolveActivity(intent, 0);
		Intent result = null;
		if (Intent.ACTION_PICK.equals(intent.getAction()) && MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(intent.getData())) {
			result = gallery(activity);
			System.out.println("== The gallery answered: " + result.getData() + " (" + picture() + ")");
		} else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
			Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			drawPicture(new File(output.getPath()));
			result = new Intent();
			System.out.println("== The camera answered: " + output.getPath());
		} else if (app != null && MAIL.getPackageName().equals(app.activityInfo.packageName)) {
			File attachment = new File(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			System.out.println("== The mail app received: " + attachment.getName() + ", " + attachment.length() + " bytes");
			if ("application/zip".equals(intent.getType()))
				try (ZipFile zip = new ZipFile(attachment)) {
					zip.stream().forEach(entry -> System.out.println("   in the zip: " + entry.getName()));
				}
		} else {
			System.out.println("== Started outside the app (no such app on this device): " + intent);
		}
		if (result != null && forResult != null)
			shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, result);
	}

	/**
	 * The gallery's answer to ACTION_PICK on the images: the media store's Uri of the picture in the
	 * device's Pictures folder, whose DATA column is the picture's file.
	 */
	public static Intent gallery(Context context) throws IOException {
		if (!picture().exists())
			drawPicture(picture());
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		return new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
	}

	private static File picture() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "picture.png");
	}

	/** A picture as the gallery and the camera give it: one solid orange disc. */
	private static void drawPicture(File file) throws IOException {
		Bitmap picture = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(230, 120, 30));
		new Canvas(picture).drawCircle(120, 80, 70, paint);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The device's media store: its one picture, id 1, whose DATA column names the picture's file. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			String[] columns = projection != null ? projection : new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
			MatrixCursor cursor = new MatrixCursor(columns);
			if ("1".equals(uri.getLastPathSegment()) || MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
					row[i] = MediaStore.Images.Media.DATA.equals(columns[i]) ? picture().getPath() : MediaStore.Images.Media._ID.equals(columns[i]) ? 1 : null;
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** The microphone: a quiet tone in 16-bit samples, given no faster than the recording's sample rate. */
	private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private final AudioRecord record;
		private long samples, due;

		Microphone(AudioRecord record) {
			this.record = record;
		}

		@Override
		public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
			int rate = record.getSampleRate() * record.getChannelCount();
			for (int i = 0; i + 1 < sizeInBytes; i += 2, samples++) {
				short sample = (short) (600 * Math.sin(2 * Math.PI * 440.0 * samples / rate));
				audioData[offsetInBytes + i] = (byte) sample;
				audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
			}
			// The read returns once its samples have been heard.
			due = Math.max(due, System.nanoTime()) + sizeInBytes / 2 * 1_000_000_000L / rate;
			while (System.nanoTime() < due)
				LockSupport.parkNanos(due - System.nanoTime());
			return sizeInBytes;
		}
	}

	/** The player knows a sound's length from its file; a file it can't read it refuses. */
	private static ShadowMediaPlayer.MediaInfo soundLength(DataSource source) {
		try {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(new File((String) ReflectionHelpers.getField(source, "dataSource")));
			return new ShadowMediaPlayer.MediaInfo((int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate()), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The device's speech engine: it starts with success, has one voice, the device's language and
	 * country, and prints what it speaks; Robolectric's shadow then reports each utterance done.
	 */
	@Implements(TextToSpeech.class)
	public static class SpeechEngine extends ShadowTextToSpeech {
		@Override
		@Implementation
		protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
				String packageName, boolean useFallback) {
			super.__constructor__(context, listener, engine, packageName, useFallback);
			new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
		}

		@Override
		@Implementation
		protected int isLanguageAvailable(Locale locale) {
			Locale voice = Locale.getDefault();
			if (!voice.getLanguage().equals(locale.getLanguage()))
				return TextToSpeech.LANG_NOT_SUPPORTED;
			return voice.getCountry().equals(locale.getCountry()) ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE;
		}

		@Override
		@Implementation
		protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
			System.out.println("== Spoken: " + text);
			return super.speak(text, queueMode, params, utteranceId);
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
		// The windows above the activity (dialogs, popups), then the activity itself.
		for (View window : windows()) {
			if (window != root)
				System.out.println("-- Window: " + window.getClass().getSimpleName());
			printTexts(window);
			if (window == root)
				break;
		}
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shown.size(); toasts++)
			System.out.println("== Toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));

		int width = root.getWidth(), height = root.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// Dialogs and popups over the activity, where they stand on the screen.
		List<View> above = windows().subList(0, Math.max(0, windows().indexOf(root)));
		for (int i = above.size() - 1; i >= 0; i--) {
			View window = above.get(i);
			Rect at = place(window);
			canvas.save();
			canvas.translate(at.left, at.top);
			window.draw(canvas);
			canvas.restore();
		}
		// screen.png is the last screen; screen-N.png the screen after the N-th tap.
		File png = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
		png = new File(png.getParentFile(), png.getName().replace(".png", "-" + shots++ + ".png"));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Files.copy(png.toPath(), new File(png.getParentFile(), System.getProperty("screenshot", "target/screen.png")
				.replaceAll(".*/", "")).toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("== Screenshot: " + png + " (" + width + "x" + height + ")");
	}

	/** Where a dialog or popup stands on the screen, the activity's window. */
	private static Rect place(View window) {
		View root = top().getWindow().getDecorView();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
		Rect at = new Rect();
		Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, root.getWidth(),
				root.getHeight()), params.x, params.y, at);
		return at;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
				System.out.println("Text: " + text);
		} else if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			String html = web.getLastLoadData() != null ? web.getLastLoadData().data
					: web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : null;
			System.out.println("Web page: " + (html != null ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim()
					.replaceAll("\\s+", " ") : web.getLastLoadedUrl()));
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
