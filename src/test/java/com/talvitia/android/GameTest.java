/*
 * Checks the game activity through the calls an engine would make on it and through the Android
 * state it leaves. One AndroidHost starts each game. @Before clears N3vMainActivity's static
 * loader, so each test loads the library as a fresh process would, and @After restores the default
 * locale that the language test changes. NoEngine names a library that cannot load, to reach the
 * fatal dialog. SurfaceSize records the fixed size asked of the surface holder, and createSurface
 * replays surfaceCreated with a new command line each time.
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.talvitia.android.trainz.R;
import com.talvitia.android.trainz.trainz;
import com.talvitia.android.trainz.trainzWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

// The test plays the engine where the engine calls the game activity.
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	final Context context = RuntimeEnvironment.getApplication();
	final AndroidHost host = new AndroidHost();
	final Locale deviceLocale = Locale.getDefault();

	// An activity whose engine library is not there.
	public static class NoEngine extends N3vIntermediateActivity
	{
		public NoEngine()
		{
			super("Trainz");
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			// The missing-engine test expects this name in the fatal dialog's message.
			mainSoname = "libnoengine";
			super.onCreate(savedInstanceState);
		}

		public int getMinimumScreenHeight()
		{
			return 600;
		}
	}

	@Before
	public void freshProcess()
	{
		// Without this the loader from an earlier test would remain, and getLoadCount would not
		// start from zero.
		ReflectionHelpers.setStaticField(N3vMainActivity.class, "loader", null);
	}

	@After
	public void deviceLanguage()
	{
		Locale.setDefault(deviceLocale);
	}

	N3vMainActivity startGame(String... extras)
	{
		return (N3vMainActivity)host.start(AndroidHost.intent(trainz.class, extras));
	}

	@Test
	public void gameLoadsTheEngineAndTakesTheLauncherArguments()
	{
		// The extra prebuild "true" turns into "-prebuild" after the given CommandLineArgs, and
		// devKitHacks "on" sets the devKitHacks field.
		N3vMainActivity game = startGame("CommandLineArgs", "-nosound", "prebuild", "true", "devKitHacks", "on");
		assertEquals(1, game.getLoadCount());
		assertTrue(game.sosLoaded);
		assertEquals("-nosound -prebuild", game.getJetCommandLineArgs());
		assertTrue(game.devKitHacks);

		// Destroying the game clears sosLoaded.
		host.controller(game).pause().stop().destroy();
		assertFalse(game.sosLoaded);
	}

	@Test
	public void missingEngineShowsTheFatalDialog()
	{
		host.start(AndroidHost.intent(NoEngine.class));
		assertTrue(LauncherTest.dialogMessage().contains("libnoengine"));
	}

	@Test
	public void splashGoesAfterFiveSecondsOrWhenTheEngineIsReady()
	{
		startGame();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// The splash stays at 4900 ms and is gone after 100 ms more, at 5 s; a second game then
		// shows that systemReady hides it at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(splash.isShowing());

		N3vMainActivity game = startGame();
		splash = ShadowDialog.getLatestDialog();
		game.systemReady();
		assertFalse(splash.isShowing());
	}

	/**
	 * Keeps the size passed to setFixedSize; 0x0 means it was never called.
	 */
	static class SurfaceSize extends ShadowSurfaceView.FakeSurfaceHolder
	{
		int width = 0;
		int height = 0;

		@Override
		public void setFixedSize(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
	}

	// Plays Android creating the game's surface, on the command line given.
	SurfaceSize createSurface(N3vMainActivity game, String... extras)
	{
		// The surface code reads the command line from the intent, so it is replaced before each
		// replay.
		game.setIntent(AndroidHost.intent(trainz.class, extras));
		SurfaceSize size = new SurfaceSize();
		// The game's surface view is the first child of the content frame.
		SurfaceView view = (SurfaceView)((ViewGroup)game.findViewById(android.R.id.content)).getChildAt(0);
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView)Shadow.extract(view)).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(size);
		return size;
	}

	void assertSize(int width, int height, SurfaceSize size)
	{
		// Compared as "WxH" text, so a failure shows both numbers together.
		assertEquals(width + "x" + height, size.width + "x" + size.height);
	}

	@Test
	public void surfaceIsScaledByTheCommandLineOrTheScreenHeight()
	{
		// A real size saved through one game is read by the next game started.
		N3vMainActivity.SaveRealViewSize(startGame(), 1600, 1200);
		N3vMainActivity game = startGame();

		// On 1600x1200, displaySize 1200x600 gives touch scales 1200/1600 = 0.75 and 600/1200 =
		// 0.5.
		assertSize(1200, 600, createSurface(game, "displaySize", "1200x600"));
		assertEquals(0.75f, game.touchScaleX, 0);
		assertEquals(0.5f, game.touchScaleY, 0);
		// displayScale 0.5 halves 1600x1200 to 800x600.
		assertSize(800, 600, createSurface(game, "displayScale", "0.5"));

		// Automatic: about 640x960 pixels, the user's scale taking the height down to 600.
		assertSize(905, 678, createSurface(game));
		// User scale 0.5 gives 1200x900 and 2 gives 800x600, both keeping the 4:3 shape of
		// 1600x1200.
		game.setUserResScale(0.5f);
		assertSize(1200, 900, createSurface(game));
		game.setUserResScale(2f);
		assertSize(800, 600, createSurface(game));

		N3vMainActivity.SaveRealViewSize(game, 1000, 500);
		// With a real size of 1000x500, no fixed size is set and the Y touch scale goes back to 1.
		assertSize(0, 0, createSurface(game));
		assertEquals(1f, game.touchScaleY, 0);
	}

	@Test
	public void changedUserScaleFinishesTheGameWhenStopped()
	{
		N3vMainActivity.SaveRealViewSize(startGame(), 1600, 1200);
		N3vMainActivity game = startGame();
		createSurface(game);
		// Changing the user scale after the surface exists makes the game finish itself when it
		// stops.
		game.setUserResScale(0.2f);
		host.controller(game).pause().stop();
		assertTrue(game.isFinishing());
	}

	String language(N3vMainActivity game, String device, String... extras)
	{
		// Locale.setDefault changes the whole process, hence the restore in @After.
		Locale.setDefault(new Locale(device));
		game.setIntent(AndroidHost.intent(trainz.class, extras));
		return game.checkLanguageUpdate().value;
	}

	@Test
	public void languageIsTheDevicesWhenAllowed()
	{
		N3vMainActivity game = startGame();
		// German is taken and saved under Language, Finnish falls back to EN unless
		// AllowAllLanguages is set, Chinese gives C2, and UseLanguage overrides the device.
		assertEquals("DE", language(game, "de"));
		assertEquals("DE", context.getSharedPreferences("N3VEventQueuePreferences", 0).getString("Language", null));
		assertTrue(game.checkLanguageUpdate().valid);

		assertEquals("EN", language(game, "fi"));
		assertEquals("C2", language(game, "zh"));
		assertEquals("FI", language(game, "fi", "AllowAllLanguages", "true"));
		assertEquals("FR", language(game, "de", "UseLanguage", "fr"));

		language(game, "de");
		// Once the saved language matches the device's, a newly started game reports valid as
		// false.
		assertFalse(startGame().checkLanguageUpdate().valid);
	}

	@Test
	public void webPageOpensInTheGamesWebView()
	{
		startGame().launchURL("http://example.com/news");
		// One step lets the host launch the web-view activity that launchURL started.
		host.step();
		trainzWebView page = (trainzWebView)host.top();
		WebView view = (WebView)page.findViewById(R.id.webview);
		assertEquals("http://example.com/news", shadowOf(view).getLastLoadedUrl());
		shadowOf(view).pushEntryToHistory("http://example.com/news");	// the browser engine keeps the history

		// A followed link loads in the same view, and Back then returns to the page before it.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/next");
		assertEquals("http://example.com/next", shadowOf(view).getLastLoadedUrl());
		shadowOf(view).pushEntryToHistory("http://example.com/next");
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("http://example.com/news", view.getOriginalUrl());
	}

	@Test
	public void textFieldGivesTheTypedTextOnOkAndTheOriginalOnCancel()
	{
		startGame();
		N3vEditText field = N3vEditText.createInstance();
		// The status reads 1 while the dialog is open and 4 with "Invalid Text Field" for id 8,
		// which was never shown; this field's input type carries the password variation.
		field.showTextField(0, 0, 200, 40, "Driver", 7, false, true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText)shadowOf(dialog).getView();
		assertEquals("Driver", edit.getText().toString());
		assertTrue((edit.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		assertEquals(1, field.readTextField(7).status);
		assertEquals(4, field.readTextField(8).status);
		assertEquals("Invalid Text Field", field.readTextField(8).text);

		edit.setText("Guard");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK gives status 2 and the typed text.
		assertEquals(2, field.readTextField(7).status);
		assertEquals("Guard", field.readTextField(7).text);

		field.hideTextField(7);
		// Hiding the field makes its id read 4 again.
		assertEquals(4, field.readTextField(7).status);
		field.showTextField(0, 0, 200, 40, "Driver", 9, true, false);
		edit.setText("Guard");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel gives status 3 and the original "Driver", not the typed "Guard"; Back below gives
		// the same.
		assertEquals(3, field.readTextField(9).status);
		assertEquals("Driver", field.readTextField(9).text);

		field.hideTextField(9);
		field.showTextField(0, 0, 200, 40, "Driver", 10, false, false);
		edit.setText("Guard");
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, field.readTextField(10).status);
		assertEquals("Driver", field.readTextField(10).text);
	}

	@Test
	public void deviceInfoComesFromTheDisplayAndTheSavedQuery()
	{
		N3vMainActivity game = startGame();
		// The default display gives density type 2 and the hdpi qualifier 3.
		assertEquals(2, game.getDisplayInfo().densityType);
		RuntimeEnvironment.setQualifiers("hdpi");
		assertEquals(3, game.getDisplayInfo().densityType);
		assertEquals(context.getResources().getDisplayMetrics().heightPixels, N3vMainActivity.getRealViewSize(game).height);
		// Before any size is saved, the height comes from the display metrics and actual is false.
		assertFalse(N3vMainActivity.getRealViewSize(game).actual);
		N3vMainActivity.SaveRealViewSize(game, 1280, 720);
		assertEquals(720, N3vMainActivity.getRealViewSize(game).height);

		N3vMainActivity.SaveGPUInfo(game, true, "NVIDIA Corporation", "NVIDIA Tegra 3", "OpenGL ES 2.0");
		assertTrue(game.GetIsTegra());

		// false sets FLAG_KEEP_SCREEN_ON and true clears it.
		game.enableScreenTimeout(false);
		assertNotEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		game.enableScreenTimeout(true);
		assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		game.setFilesUpToDate();
		// The recorded version is 52906, the number also in the default download URL.
		assertEquals(52906, context.getSharedPreferences("N3VMainActivityPreferences", 0).getInt("InstalledVersion", 0));
	}
}
