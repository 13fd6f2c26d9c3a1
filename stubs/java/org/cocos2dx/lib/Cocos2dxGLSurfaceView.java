/*
 * Stand-in for the Cocos2d-x engine's GL view: it draws nothing, and queueEvent runs the events in
 * order on one thread of its own, as the GL thread does.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends View {
	private final ExecutorService glThread = Executors.newSingleThreadExecutor();

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public void queueEvent(Runnable event) {
		glThread.execute(event);
	}
}
