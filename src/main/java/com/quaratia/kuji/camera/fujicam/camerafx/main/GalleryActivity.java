/*
 * Hosts the picture list fragment in one container and, when opened through a send intent with a
 * MIME type, hands the shared stream URI to that fragment as if its own picker had returned it.
 * The stateSaved flag, set in onSaveInstanceState and cleared in onResume, makes showFragment drop
 * transactions once state is saved instead of committing them. getBackgroundHandler lazily starts
 * one shared background thread, whose looper onDestroy quits along with closing the usage session
 * started in onCreate. onNewIntent reactivates that session if it has lapsed and then calls
 * updateListener.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.VoidCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.main.details.PictureListFragment;

public class GalleryActivity
        extends BaseActivity
{
	private VoidCallback updateListener;
	private Handler backgroundHandler;
	private boolean sharing = false;
	private boolean stateSaved = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		initViews();
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// After recreation the fragment manager restores the existing list fragment, so adding
		// another here would stack a duplicate.
		if( savedInstanceState == null )
			this.showFragment(new PictureListFragment(), false);

		if (AppSettings.i()) {
		}

		session = AppSettings.usage().startSession();

		// Only ACTION_SEND with a non-null type counts as a share; other intents just show the
		// list.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			sharing=true;
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			handleSharedUri(uri);
		}
	}

	private void initViews() {}

	/**
	 * A shared image takes the picker's own result path into the list fragment, posted so that it
	 * runs once the fragment's view exists.
	 */
	private void handleSharedUri(final Uri uri) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// The lookup works because showFragment tags each fragment with its simple class
				// name; if no list fragment is attached yet, the shared URI is dropped.
				android.support.v4.app.Fragment list = getSupportFragmentManager().findFragmentByTag(PictureListFragment.class.getSimpleName());
				if (list != null) {
					list.onActivityResult(10002, RESULT_OK, new Intent().setData(uri));
				}
			}
		});
	}

	public void reload() {}

	/**
	 * Replaces whatever the container holds; when state is already saved the request is ignored
	 * entirely, so callers get no fragment and no error.
	 */
	public void showFragment( Fragment fragment, boolean addToBackStack )
	{
		if( !stateSaved )
		{
			String name = fragment.getClass().getSimpleName();
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.replace( R.id.main_content_fragment_layout, fragment, name );
			if( addToBackStack )
				trans.addToBackStack(null);
			trans.commit();
		}

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("TAG", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	}

	@Override
	protected void onNewIntent( Intent intent )
	{

		//refresh session
		if( !session.isActive() )
		{
			session = session.restart();
		}

		if (updateListener != null)
			updateListener.onDone();
	}


	@Override
	protected void onDestroy()
	{
		session.close();
		if( backgroundHandler != null )
		{
			// From API 18, quitSafely lets messages already due run before the thread stops; older
			// versions can only quit, which discards everything pending.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				this.backgroundHandler.getLooper().quitSafely();
			} else {
				this.backgroundHandler.getLooper().quit();
			}
			backgroundHandler = null;
		}
		super.onDestroy();
	}

	@Override
    public Handler getBackgroundHandler()
    {
		// Created on first call and reused until onDestroy clears it; a call after that starts a
		// fresh thread.
		if( backgroundHandler == null )
		{
			HandlerThread handlerThread = new HandlerThread("background");
			handlerThread.start();
			backgroundHandler = new Handler(handlerThread.getLooper());
		}
        return backgroundHandler;
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		stateSaved = false;
	}

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Set before super so any showFragment call from here on is skipped until the next
        // onResume.
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    public boolean isLocked()
    {
        return false;
    }

}
