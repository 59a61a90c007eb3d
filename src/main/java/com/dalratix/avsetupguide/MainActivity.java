/*
 * Cordova activity that sets the status bar, picks orientation by screen size, enables pinch zoom
 * and shows a splash dialog before loading the app page. Only on API 15 does it first run
 * AssetCopyTask. Until that task reports back, the back key is swallowed; then the activity loads
 * the URL of the copied files or shows an error dialog. On every other version it loads the
 * configured start URL directly. Either way, the splash is dismissed three seconds after loading
 * is started.
 */
package com.dalratix.avsetupguide;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    final int DISPLAY_LARGE = 1600;
    final String ALERT_TITLE     = "AVSetupGuide";
    final String ALERT_MSG       = "App Boot Error";
    final String ALERT_BUTTON    = "Finish";

    /**
     * Set only on the API 15 path, where the callback uses it as the dialog context and to load
     * the URL.
     */
    CordovaActivity that = null;
    Bundle state = null;
    /**
     * While false, dispatchKeyEvent swallows back-key presses.
     */
    boolean flg_back_key = true;
    
    protected Dialog splashDialog = null;
    
    private static boolean isTablet(Context context) {
        // 600dp smallest width is the threshold separating tablets (locked to landscape) from
        // phones (locked to portrait).
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
    
    private void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
    
    private void setZoomControl() {
        WebView web = (WebView) appView.getEngine().getView();
        WebSettings settings = web.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        
        // On HONEYCOMB and later, the on-screen zoom buttons are hidden while pinch zoom stays on.
        // Older versions set a private field by reflection instead, and if that fails, built-in
        // zoom is switched off entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        } else {
            try {
                Field fieldControl; 
                fieldControl = settings.getClass().getDeclaredField("mBuiltInZoomControls");
                fieldControl.setAccessible(true);
                fieldControl.set(settings, false);
            } catch (Exception e) { //従来端末も含めてズームコントロールを強制的に非表示に
                settings.setBuiltInZoomControls(false);
            }
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN event is consumed; the matching ACTION_UP still goes to the
        // superclass.
        if(!flg_back_key && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        super.init();

        setStatusBar();
        
        if (isTablet(this))
            super.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            super.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setZoomControl();
        
        /* スプラッシュ画面の表示 */
        startSplash();
        
        // An exact match, so only API 15 devices take the asset-copy path.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        	flg_back_key = false;
        	that = this;
        	this.state = state;
        	new AssetCopyTask(
        		this.getApplicationContext(),
        		fileAction
        	).execute();
        }
        else {        
        	/* アプリ画面の表示 */
			super.loadUrl(Config.getStartUrl());
			
			/* スプラッシュ画面削除 */
			removeSplash();
        }
    }
    
    /*
     *  ファイルコピー終了後の処理
     */
    private AssetCopyTask.Callback fileAction = new AssetCopyTask.Callback() {

		// Shows a one-button dialog whose button finishes the activity. The dialog is cancelable,
		// so dismissing it another way leaves the activity open with the back key enabled again.
		@Override
		public void onFailure() {
			AlertDialog.Builder builder = new AlertDialog.Builder(that);
			builder.setTitle(ALERT_TITLE);
			builder.setMessage(ALERT_MSG);
			builder.setPositiveButton(
				ALERT_BUTTON,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}
			);
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
			flg_back_key=true;
		}

		@Override
		public void onSuccess(String url) {
			// The back key is re-enabled before the page loads.
			flg_back_key = true;
        
			/* アプリ画面の表示 */
			that.loadUrl(url);

			/* スプラッシュ画面削除 */
			removeSplash();
		}
    	
    };
	
    /*
     * スプラッシュ画面の削除
     */
	protected void removeSplash(){
		// The Handler binds to the calling thread's looper, here the main thread, so the dismissal
		// runs there after 3000 ms. The null check keeps a second call from dismissing twice.
		new Handler().postDelayed(
			new Runnable(){
				@Override
				public void run(){
					/* 画面の削除 */
			        if (splashDialog != null)
			        {
			        	splashDialog.dismiss();
			            splashDialog = null;
			        }
				}
			}, 3000
		);
	}
	
	/*
	 * スプラッシュ画面の表示
	 */
	protected void startSplash(){
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point point = new Point();
        disp.getSize(point);
        splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        // point.x is the width in pixels in the current orientation; 1600 or more selects the
        // double-size layout.
        if(point.x >= DISPLAY_LARGE) {
        	splashDialog.setContentView(R.layout.splash_2x);
        }
        else {
        	splashDialog.setContentView(R.layout.splash);
        }
        // Not cancelable, so the back key cannot dismiss the splash early.
        splashDialog.setCancelable(false);
        splashDialog.show();
	}
}
