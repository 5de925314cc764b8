/*
 * Runs Robolectric's activity and service controllers as a stack of tasks, so that a test can
 * start the app once and then let it run. start launches an intent and remembers the first
 * activity; step later reads every activity started for a result through that activity's shadow.
 * Each step starts queued services, launches the collected activities, removes finishing ones and
 * then advances the main looper. finish passes a result back to the activity that becomes top. The
 * stack, the service map and the start id belong to one host, so a test wanting a fresh stack
 * makes a new host.
 */
package com.talvitia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Plays Android's part for the tests and the start: runs the main looper, starts each activity and
// service that the app starts, delivers its pending intents and hands each result back to the
// activity that asked for it.
public class AndroidHost
{
	/**
	 * One stack entry: the activity's controller and the request code it was launched with, -1
	 * when start launched it, so that no result goes back.
	 */
	private static class Task
	{
		ActivityController<Activity> controller;
		int requestCode;
	}

	/**
	 * The last element is the top activity; launch appends and finish removes by index.
	 */
	private final List<Task> tasks = new ArrayList<Task>();
	/**
	 * Keyed by service class name, so a second start of the same service reuses its created
	 * controller and only gets another startCommand.
	 */
	private final Map<String, ServiceController<Service>> services = new HashMap<String, ServiceController<Service>>();
	/**
	 * Pre-incremented on each startCommand, so the first delivered start gets id 1, the next 2,
	 * and so on.
	 */
	private int startId = 0;
	/**
	 * Set by the first start only; step reads started activities through its shadow, so step and
	 * runUntil need start to have been called.
	 */
	private Activity first = null;

	/**
	 * Extras come as key, value pairs: intent(X, "a", "1", "b", "2") puts a=1 and b=2; an odd
	 * count reads past the array's end and throws.
	 */
	public static Intent intent(Class<?> cls, String... extras)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return intent;
	}

	public Activity start(Intent intent)
	{
		launch(intent, -1);
		if (first == null)
			first = top();
		return top();
	}

	public Activity top()
	{
		return tasks.isEmpty() ? null : tasks.get(tasks.size() - 1).controller.get();
	}

	public ActivityController<Activity> controller(Activity activity)
	{
		for (Task task : tasks)
			if (task.controller.get() == activity)
				return task.controller;
		return null;
	}

	// Steps until done, for at most a minute of the app's time.
	public boolean runUntil(BooleanSupplier done)
	{
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
			step();
		return done.getAsBoolean();
	}

	// Android's part first, as it comes before the app's next message; then 100 ms of the app's time.
	public void step()
	{
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			runService(service);

		// Started activities come back last first; a finish may resume an activity that starts another.
		boolean changed = true;
		// Repeats while a pass finished something, because the activity resumed below may start or
		// finish another.
		while (changed)
		{
			List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
			ShadowActivity.IntentForResult next;
			// Inserting at the front turns the last-first order back into start order, so the
			// activity started last is launched last and ends on top.
			while ((next = shadowOf(first).getNextStartedActivityForResult()) != null)
				started.add(0, next);
			for (ShadowActivity.IntentForResult request : started)
				launch(request.intent, request.requestCode);

			changed = false;
			// Scans from the top down and stops at the first finishing activity, one removal per
			// pass; the outer loop comes back for the rest.
			for (int i = tasks.size() - 1; i >= 0 && !changed; i--)
				if (tasks.get(i).controller.get().isFinishing())
				{
					finish(i);
					changed = true;
				}
		}

		// Runs the main-looper messages due within the next 100 ms, delayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try
		{
			Thread.sleep(10);	// the services' and unpack threads run meanwhile
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, int requestCode)
	{
		try
		{
			// The intent must name a component; an intent without one fails here.
			Class<Activity> cls = (Class<Activity>)Class.forName(intent.getComponent().getClassName());
			Activity top = top();
			// With the same class on top and FLAG_ACTIVITY_SINGLE_TOP, the existing activity gets
			// onNewIntent between pause and resume, and no task is pushed.
			if (top != null && top.getClass() == cls && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
			{
				controller(top).pause().newIntent(intent).resume();
				return;
			}
			// An activity that is already finishing is not paused here.
			if (top != null && !top.isFinishing())
				controller(top).pause();

			Task task = new Task();
			task.requestCode = requestCode;
			task.controller = Robolectric.buildActivity(cls, intent);
			tasks.add(task);
			task.controller.create();
			// An activity that finishes in onCreate skips start and resume; a later pass of step
			// removes it.
			if (!task.controller.get().isFinishing())
				task.controller.start().postCreate(null).resume().visible();
		}
		catch (ClassNotFoundException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Only a removed top is paused, gets its result passed to the activity now on top when it has
	 * a request code, and leads to that activity being resumed unless it is finishing too; a task
	 * removed from below is only stopped and destroyed.
	 */
	private void finish(int index)
	{
		Task task = tasks.remove(index);
		Activity activity = task.controller.get();
		// After removal, the index equals the new size only for the last element: removing index 2
		// of 3 leaves size 2.
		boolean wasTop = index == tasks.size();
		if (wasTop)
			task.controller.pause();
		if (wasTop && !tasks.isEmpty())
		{
			Activity below = top();
			// The result is delivered before the resume, the order Android uses for
			// onActivityResult and onResume.
			if (task.requestCode >= 0)
				shadowOf(below).callOnActivityResult(task.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			if (!below.isFinishing())
				controller(below).resume();
		}
		task.controller.stop().destroy();
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent intent)
	{
		try
		{
			String name = intent.getComponent().getClassName();
			ServiceController<Service> controller = services.get(name);
			if (controller == null)
			{
				controller = Robolectric.buildService((Class<Service>)Class.forName(name), intent).create();
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		catch (ClassNotFoundException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
