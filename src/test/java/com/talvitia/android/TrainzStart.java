package com.talvitia.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvitia.android.trainz.trainz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: Trainz as the home screen starts it, with Robolectric as its host and the stand-ins of
// stubs/ for the engine library, the NVIDIA classes and the GPU. Run it with
// mvn -B test -Dtest=TrainzStart
// It prints each activity, its screen's texts and each dialog's message, and stops when a dialog
// waits for the user or when the game activity runs.
@RunWith(RobolectricTestRunner.class)
public class TrainzStart
{
	private String shown = "";

	@Test
	public void start()
	{
		AndroidHost host = new AndroidHost();
		host.start(LauncherTest.launcherIntent(RuntimeEnvironment.getApplication()));
		boolean stopped = host.runUntil(() -> {
			// The top activity is null once every activity has finished.
			String screen = host.top() == null ? "" : "== " + host.top().getClass().getName() + texts(host.top().getWindow().getDecorView());
			String dialog = LauncherTest.dialogMessage();
			if (dialog != null)
				screen += "\n== Dialog: " + dialog;
			// The loop polls repeatedly, so a screen is printed only when it changes.
			if (!screen.equals(shown))
				System.out.println(shown = screen);
			return dialog != null || host.top() instanceof trainz || host.top() == null;
		});
		System.out.println(stopped ? "== Stopped." : "== Still running after a minute.");
	}

	private static String texts(View view)
	{
		// A hidden view is skipped together with its children.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return "\n   " + ((TextView)view).getText();
		String texts = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				texts += texts(((ViewGroup)view).getChildAt(i));
		return texts;
	}
}
