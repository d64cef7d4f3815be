package com.talrolio.quell.library;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's activity: loads the native engine, shows the GL surface whose thread is the render
 * thread, and joins the online and purchase managers to the activity's lifecycle. The engine gets
 * the managers through getOnlineManager() and getPurchaseManager().
 */
public class libActivity extends Activity
{
	private GLSurfaceView surfaceView_;
	private OnlineManager onlineManager_;
	private PurchaseManager purchaseManager_;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		System.loadLibrary("quell");

		// the engine draws on the GL thread; the renderer only hands it the frames
		surfaceView_ = new GLSurfaceView(this);
		surfaceView_.setRenderer(new GLSurfaceView.Renderer()
		{
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
			}

			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
			}

			public void onDrawFrame(GL10 gl)
			{
			}
		});
		setContentView(surfaceView_);

		onlineManager_ = new OnlineManager(this, this);
		purchaseManager_ = new PurchaseManager(this, this);
	} // onCreate

	public OnlineManager getOnlineManager()
	{
		return onlineManager_;
	} // getOnlineManager

	public PurchaseManager getPurchaseManager()
	{
		return purchaseManager_;
	} // getPurchaseManager

	// queues the runnable onto the GL thread, where the engine runs
	public void runOnRenderThread(Runnable runnable)
	{
		surfaceView_.queueEvent(runnable);
	} // runOnRenderThread

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (!purchaseManager_.onActivityResult(requestCode, resultCode, data))
			onlineManager_.onActivityResult(requestCode, resultCode, data);
	} // onActivityResult

	@Override
	protected void onResume()
	{
		super.onResume();
		purchaseManager_.unpaused();
	} // onResume

	@Override
	protected void onDestroy()
	{
		onlineManager_.close();
		purchaseManager_.close();
		super.onDestroy();
	} // onDestroy

} // libActivity
