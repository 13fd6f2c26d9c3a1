/*
 * Runs the game's main activity on top of GameApp: it starts the native bridge with a Platform360
 * instance, keeps the navigation bar hidden in immersive mode, and handles the back key either
 * through the platform's own exit screen or through a local confirmation dialog. The Matrix SDK is
 * released when the activity is destroyed.
 */
package com.tortatix.mini.condor.qh;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.tortatix.mini.condor.GameApp;
import com.tortatix.mini.condor.GameAppInitType;
import com.tortatix.mini.condor.JniProxy;

public class condor extends GameApp {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideNavigationBar();
	}

	protected GameAppInitType initializeSDK() {
		// The native bridge is given both this activity and the platform adapter before GameApp
		// goes on with startup.
		JniProxy.initialize(this, new Platform360(this));
		return GameAppInitType.INIT_DIRECTLY;
	}


	protected Class<?> getUpdateResourceClass() {
		// Hands this package's generated resource class to GameApp.
		return R.class;
	}

	public void onBackPressed() {
		// The platform's exit screen takes over when the bridge says so, and no local dialog is
		// shown.
		if(JniProxy.usePlatformExit) {
	    	JniProxy.showExitScreen();
		} else {
			AlertDialog.Builder exitGame = new AlertDialog.Builder(this);
			exitGame.setMessage("大侠，华山论剑近在眼前，正当勤练武功才是，莫非真要就此离去？");
			exitGame.setPositiveButton("暂且别过", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    GameApp.getApp().finish();  
				    // finish() alone would leave the process alive, so the process is ended here
				    // straight after the activity closes.
				    System.exit(0);		
				}
			});
			exitGame.setNegativeButton("点错了", new DialogInterface.OnClickListener() {
				// The negative button has an empty handler, so the dialog just closes and the game
				// goes on.
				public void onClick(DialogInterface dialog, int which) {}
			});
			// The dialog is not cancelable, so the back key or a tap outside cannot dismiss it;
			// only one of the two buttons closes it.
			exitGame.setCancelable(false);
			exitGame.create().show();
		}
	}

	protected void onDestroy() {
		super.onDestroy();

		// Matrix is released only after the superclass teardown has run.
		Matrix.destroy(this);
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // The bars are hidden again on every focus change, for example after the exit dialog
        // closes, because the system can show them again while the window is covered.
        hideNavigationBar();
    }
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
    public void hideNavigationBar(){
        // The immersive sticky flag only exists from KitKat on, so older devices keep their normal
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            View v = this.getWindow().getDecorView();
            int uiOption = v.getSystemUiVisibility();
            // The new flags are ORed onto the current ones, so any visibility flags already set
            // stay in place.
            uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            v.setSystemUiVisibility(uiOption); 
        }   
    } 
}
