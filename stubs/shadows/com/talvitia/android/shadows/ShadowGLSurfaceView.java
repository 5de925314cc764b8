// Stand-in for the GPU, which is not rebuilt: a Robolectric shadow of GLSurfaceView that keeps the
// renderer and, when the view resumes, calls it as the GPU would, with a GL10 whose glGetString
// answers the strings below (by default those of a plain ETC1 device; a test or run may set them).
package com.talvitia.android.shadows;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView
{
	public static String extensions;
	public static String vendor;
	public static String renderer;
	public static String version;

	static
	{
		reset();
	}

	@RealObject
	private GLSurfaceView realView;
	private GLSurfaceView.Renderer glRenderer;

	// Back to a plain ETC1 device.
	public static void reset()
	{
		extensions = "GL_OES_compressed_ETC1_RGB8_texture GL_OES_depth24";
		vendor = "Generic";
		renderer = "Generic GPU";
		version = "OpenGL ES 2.0";
	}

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer)
	{
		glRenderer = renderer;
	}

	@Implementation
	protected void onResume()
	{
		GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getName().equals("glGetString") ? glString((Integer)args[0]) : null);
		DisplayMetrics metrics = realView.getResources().getDisplayMetrics();
		glRenderer.onSurfaceCreated(gl, null);
		glRenderer.onSurfaceChanged(gl, metrics.widthPixels, metrics.heightPixels);
		glRenderer.onDrawFrame(gl);
	}

	@Implementation
	protected void onPause()
	{
	}

	private static String glString(int name)
	{
		switch (name)
		{
			case GL10.GL_EXTENSIONS: return extensions;
			case GL10.GL_VENDOR: return vendor;
			case GL10.GL_RENDERER: return renderer;
			case GL10.GL_VERSION: return version;
			default: return null;
		}
	}
}
