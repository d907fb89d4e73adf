/*
 * Lets the user pick a stamp from a Standard tab and a Custom tab, each a fragment in a ViewPager
 * kept in step with action-bar tabs. The Custom tab's menu can add an image from the gallery or
 * the camera. The user then picks Large, Medium or Small, and CompressAsyncTask writes a stamp
 * file into the temp stamp folder off the UI thread. Every path ends in finishActivity or a
 * fragment's own finish. These set RESULT_CANCELED for an empty result, or RESULT_OK with the
 * stamp-type flag and either a file path or a stamp name.
 */
package com.seldetor.activity.viewfile.subview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.seldetor.activity.R;
import com.seldetor.config.Global;
import com.seldetor.manager.ActivityStackManager;
import com.seldetor.manager.FileManager;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.SystemUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DrawerStamp extends SherlockFragmentActivity {
	/**
	 * Boolean extra naming which tab produced the result; this activity and both fragments write
	 * it under this key.
	 */
	public static final String KEY_STAMP_TYPE_STANDARD = "IsStandardStamp";
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell a gallery
	 * pick from a camera capture.
	 */
	private static final int REQ_CODE_PICK_PHOTO = 218;
	private static final int REQ_CODE_TAKE_PHOTO = 28;
	/**
	 * These labels are both the size-dialog button texts and the mode CompressAsyncTask compares
	 * with equals, so renaming one changes both.
	 */
	private static final String CUSTOM_SIZE_SMALL = "Small";
	private static final String CUSTOM_SIZE_MEDIUM = "Medium";
	private static final String CUSTOM_SIZE_LARGE = "Large";
	private static final String KEY_TAKE_PICTURE = "takePicturePath";

	private TabsAdapter mTabsAdapter;
	private ViewPager mViewPager;
	private ProgressDialog progressDialog;
	/**
	 * File the camera was told to write to. It is saved across recreation and set to null once a
	 * scaled copy replaces it.
	 */
	private File takePicture;
	/**
	 * True while page 0 (Standard) is shown; it controls the menu items and the flag in
	 * finishActivity's result.
	 */
	private boolean isStandard;

	/**
	 * Bridges action-bar tabs and ViewPager pages: the tab order in mTabs equals the page order,
	 * so index i is both tab i and page i.
	 */
	private static class TabsAdapter extends FragmentStatePagerAdapter
			implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
		private final DrawerStamp host;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		private final ViewPager mViewPager;

		static final class TabInfo {
			private final Class<?> clazz;
			private final Bundle args;

			TabInfo(Class<?> _clazz, Bundle _args) {
				clazz = _clazz;
				args = _args;
			}
		}

		/**
		 * Installs itself as the pager's adapter and page listener, so it must be built after the
		 * pager exists and before tabs are added.
		 */
		public TabsAdapter(DrawerStamp activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			host = activity;
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		/**
		 * The TabInfo is both the tab's tag and the list entry; onTabSelected finds the page by
		 * comparing identity with that tag.
		 */
		public void addTab(ActionBar.Tab tab, Class<?> clazz, Bundle args) {
			TabInfo info = new TabInfo(clazz, args);
			tab.setTag(info);
			tab.setTabListener(this);
			mTabs.add(info);
			host.getSupportActionBar().addTab(tab);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Builds a fresh fragment from the class name and args; the state pager adapter may
			// call this again after dropping a page.
			return Fragment.instantiate(host, info.clazz.getName(), info.args);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the tab bar in step with swipes and recomputes isStandard, then rebuilds the
			// menu so onPrepareOptionsMenu sees the new value.
			host.getSupportActionBar().setSelectedNavigationItem(position);
			host.isStandard = (position == 0);
			host.supportInvalidateOptionsMenu();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			Object tag = tab.getTag();
			// Matches by reference to the TabInfo stored as the tag; at most one entry matches,
			// since each addTab call creates a new TabInfo.
			for (int i = 0; i < mTabs.size(); i++) {
				if (mTabs.get(i) == tag) {
					mViewPager.setCurrentItem(i);
				}
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.stamp_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The gallery and camera actions only make sense on the Custom tab, so they are hidden
		// while isStandard is true.
		menu.findItem(R.id.add_new_picture).setVisible(!isStandard);
		menu.findItem(R.id.access_camera).setVisible(!isStandard);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// Up/home with a null stamp sets RESULT_CANCELED.
			finishActivity(null);
			return true;
		}
		case R.id.add_new_picture: {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(photoPickerIntent, REQ_CODE_PICK_PHOTO);
			return true;
		}
		case R.id.access_camera: {
			Intent photoCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// A nanoTime suffix gives each capture a distinct name in the temp stamp folder.
			takePicture = new File(Global.TEMPS_DIR_STAMP, "camellia-stamp" + System.nanoTime() + ".png");
			photoCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(takePicture));
			startActivityForResult(photoCamera, REQ_CODE_TAKE_PHOTO);
			return true;
		}
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK removes the camera's half-made file so it is not left in
		// the stamp folder.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQ_CODE_PICK_PHOTO: {
				if (data != null && data.getData() != null) {
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					// Resolves the content Uri to a file path through the MediaStore DATA column;
					// if the cursor is null, empty or lacks the column, picturePath stays null.
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					String picturePath = null;
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							if (columnIndex >= 0) {
								picturePath = cursor.getString(columnIndex);
							}
						}
						cursor.close();
					}
					// A null path is allowed here; preprocessImage answers it with a toast.
					preprocessImage(picturePath, false);
				}
				break;
			}
			case REQ_CODE_TAKE_PHOTO: {
				if (takePicture != null && takePicture.exists()) {
					preprocessImage(takePicture.getPath(), true);
				} else {
					// A successful camera result with no file on disk ends the activity as
					// cancelled.
					finishActivity(null);
				}
				break;
			}
			}
		} else {
			if (takePicture != null && takePicture.exists()) {
				takePicture.delete();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera output path saved by onSaveInstanceState, so a camera result that
		// arrives after recreation can still be found.
		if (savedInstanceState != null && savedInstanceState.getString(KEY_TAKE_PICTURE) != null) {
			takePicture = new File(savedInstanceState.getString(KEY_TAKE_PICTURE));
		}

		SystemUtils.forceOverflowMenuButton(this);
		SystemUtils.onActivityCreateSetTheme(this, true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Registered here and removed in onDestroy; the two calls must stay paired.
		ActivityStackManager.INSTANCE.addToStack(this);

		mViewPager = new ViewPager(DrawerStamp.this);
		mViewPager.setId(R.id.view_pager);
		setContentView(mViewPager);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.title_stamp);

		mTabsAdapter = new TabsAdapter(this, mViewPager);
		// Both fragments receive the activity's saved-state bundle as arguments; it is null on a
		// first launch.
		mTabsAdapter.addTab(actionBar.newTab().setText("Standard"), DrawerStampStandFragment.class, savedInstanceState);
		mTabsAdapter.addTab(actionBar.newTab().setText("Custom"), DrawerStampCustomFragment.class, savedInstanceState);

		// Page 0 is shown first, so the menu starts in Standard mode.
		isStandard = true;
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (takePicture != null) {
			outState.putString(KEY_TAKE_PICTURE, takePicture.getPath());
		}
	}

	@Override
	protected void onDestroy() {
		ActivityStackManager.INSTANCE.removeFromStack(this);
		super.onDestroy();
	}

	/**
	 * Shows the size choice for a usable path. The positive button is Large, neutral is Medium,
	 * negative is Small; cancelling the dialog leaves the activity open. needDeleteAfter marks the
	 * source as a camera temp file.
	 */
	private void preprocessImage(final String imagePath, final boolean needDeleteAfter) {
		if (!TextUtils.isEmpty(imagePath)) {
			new AlertDialog.Builder(DrawerStamp.this).setCancelable(true).setMessage(R.string.stamp_size_title)
					.setPositiveButton(CUSTOM_SIZE_LARGE, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new CompressAsyncTask(CUSTOM_SIZE_LARGE, imagePath, needDeleteAfter).execute();
						}
					}).setNeutralButton(CUSTOM_SIZE_MEDIUM, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new CompressAsyncTask(CUSTOM_SIZE_MEDIUM, imagePath, needDeleteAfter).execute();
						}
					}).setNegativeButton(CUSTOM_SIZE_SMALL, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new CompressAsyncTask(CUSTOM_SIZE_SMALL, imagePath, needDeleteAfter).execute();
						}
					}).create().show();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(DrawerStamp.this, "Unable to use selected image", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * An empty or null path cancels; otherwise it returns the path together with the current
	 * isStandard value.
	 */
	private void finishActivity(String fileStamp) {
		if (TextUtils.isEmpty(fileStamp)) {
			setResult(Activity.RESULT_CANCELED);
		} else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(KEY_STAMP_TYPE_STANDARD, isStandard);
			returnIntent.putExtra("file_path_stamp", fileStamp);
			setResult(Activity.RESULT_OK, returnIntent);
		}
		DrawerStamp.this.finish();
	}

	private void showProgressDialog(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The dialog is created on the UI thread because callers may run elsewhere; the
				// field is read back by hideProgressDialog.
				progressDialog = ProgressDialog.show(DrawerStamp.this, "", message);
			}
		});
	}

	private void hideProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Dismisses only a dialog that exists and is still showing.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Produces the stamp file in the background and returns its path, or null on any failure.
	 * onPostExecute turns null into a cancelled result.
	 */
	private class CompressAsyncTask extends AsyncTask<Void, Void, String> {
		private String fileStamp;
		private String typeCrop;
		/**
		 * True when fileStamp is the camera's temp file, which may be reused as the output or
		 * deleted after scaling.
		 */
		private boolean deleted;

		public CompressAsyncTask(String newTypeCrop, String newFileStamp, boolean needDeleteAfter) {
			typeCrop = newTypeCrop;
			fileStamp = newFileStamp;
			deleted = needDeleteAfter;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog("Cropping...");
		}

		@Override
		protected String doInBackground(Void... params) {
			// Default output is a new nanoTime-named PNG in the temp stamp folder.
			String outFileStamp = Global.TEMPS_DIR_STAMP + "camellia-stamp" + System.nanoTime() + ".png";
			if (CUSTOM_SIZE_LARGE.equals(typeCrop)) {
				// Large keeps full size: a camera file is returned as is, and a gallery image is
				// copied so the original stays untouched.
				if (deleted && takePicture.exists()) {
					outFileStamp = fileStamp;
				} else {
					FileManager.copyFile(fileStamp, outFileStamp);
				}
			} else {
				File f = new File(fileStamp);
				// A missing, unreadable or directory source, or a failed decode, yields null.
				if (f.exists() && !f.isDirectory() && f.canRead()) {
					Bitmap originalBitmap = BitmapFactory.decodeFile(fileStamp);
					if (originalBitmap != null) {
						// Medium divides each side by 2 and Small by 4, using integer division;
						// for example, 1000x750 gives 500x375 (Medium) or 250x187 (Small).
						int newWidth = originalBitmap.getWidth() / (CUSTOM_SIZE_MEDIUM.equals(typeCrop) ? 2 : 4);
						int newHeight = originalBitmap.getHeight() / (CUSTOM_SIZE_MEDIUM.equals(typeCrop) ? 2 : 4);
						originalBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, false);

						FileOutputStream outf = null;
						try {
							outf = new FileOutputStream(outFileStamp);
							originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, outf);
						} catch (FileNotFoundException e) {
							// If the output file cannot be opened, the result becomes null and the
							// activity finishes as cancelled.
							outFileStamp = null;
						} finally {
							if (outf != null) {
								try {
									outf.close();
								} catch (IOException e) {
								}
							}
						}
						// The camera original is removed only after the scaled copy has been
						// written, and takePicture is cleared so it is not reused.
						if (deleted && takePicture.exists()) {
							takePicture.delete();
							takePicture = null;
						}
					} else {
						outFileStamp = null;
					}
				} else {
					outFileStamp = null;
				}
			}
			return outFileStamp;
		}

		@Override
		protected void onPostExecute(String outFileStamp) {
			// Runs on the UI thread: closes the progress dialog, then finishes with the path or
			// cancels on null.
			hideProgressDialog();
			finishActivity(outFileStamp);
		}
	}
}
