/*
 * Checks the device-query activity against a fake GPU set through ShadowGLSurfaceView's static
 * fields. One test takes the whole launcher path: the query must appear with its splash dialog and
 * finish OK with the texture type, Tegra flag, view width and GPU version. The other test builds
 * the query directly for several extension lists to pin which texture compression is chosen. The
 * @After hook resets the shadow, so one test's fake GPU does not reach the next.
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talvitia.android.shadows.ShadowGLSurfaceView;
import com.talvitia.android.trainz.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceQueryTest
{
	final Context context = RuntimeEnvironment.getApplication();

	@After
	public void plainDevice()
	{
		ShadowGLSurfaceView.reset();
	}

	@Test
	public void launcherQueriesTheGpuBehindTheSplash()
	{
		// The list holds both ETC1 and S3TC, and the expected "S3TC" shows S3TC chosen over ETC1.
		ShadowGLSurfaceView.extensions = "GL_OES_compressed_ETC1_RGB8_texture GL_EXT_texture_compression_s3tc";
		// The expected IS_TEGRA true comes with this NVIDIA vendor string.
		ShadowGLSurfaceView.vendor = "NVIDIA Corporation";
		AndroidHost host = new AndroidHost();
		host.start(LauncherTest.launcherIntent(context));
		assertTrue(host.runUntil(() -> host.top() instanceof N3vDeviceQuery));
		Activity query = host.top();
		// The splash image sits in a dialog shown while the query runs.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.image));

		assertTrue(host.runUntil(() -> query.isFinishing()));
		Intent result = shadowOf(query).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(query).getResultCode());
		assertEquals("S3TC", result.getStringExtra(N3vDeviceQuery.TEXTURE_TYPE_STRING));
		assertTrue(result.getBooleanExtra(N3vDeviceQuery.IS_TEGRA_STRING, false));
		assertEquals(context.getResources().getDisplayMetrics().widthPixels, result.getIntExtra(N3vDeviceQuery.VIEW_WIDTH_STRING, 0));
		assertEquals("OpenGL ES 2.0", result.getStringExtra(N3vDeviceQuery.GPU_VERSION_STRING));
	}

	@Test
	public void textureTypeIsTheFirstSupportedInOrder()
	{
		// Each row is extensions then the expected type: ATC wins over PVRTC and ETC1, PVRTC over
		// ETC1, and an sRGB S3TC name with ETC1 gives ETC1, not S3TC.
		String[][] cases = {
			{ "GL_IMG_texture_compression_pvrtc GL_ATI_texture_compression_atitc", "ATC" },
			{ "GL_AMD_compressed_ATC_texture GL_OES_compressed_ETC1_RGB8_texture", "ATC" },
			{ "GL_OES_compressed_ETC1_RGB8_texture GL_IMG_texture_compression_pvrtc", "PVRTC" },
			{ "GL_EXT_texture_compression_s3tc_srgb GL_OES_compressed_ETC1_RGB8_texture", "ETC1" },
		};
		for (String[] c : cases)
		{
			ShadowGLSurfaceView.extensions = c[0];
			// Built without AndroidHost; idling one second of main-looper time lets the query
			// finish itself.
			Activity query = Robolectric.buildActivity(N3vDeviceQuery.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// The extension list is the assertion message, so a failing row names itself.
			assertEquals(c[0], Activity.RESULT_OK, shadowOf(query).getResultCode());
			assertEquals(c[0], c[1], shadowOf(query).getResultIntent().getStringExtra(N3vDeviceQuery.TEXTURE_TYPE_STRING));
		}
	}
}
