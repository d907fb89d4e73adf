/*
 * Lists the user's saved signatures in a grid and lets them be picked, edited, added or deleted.
 * The in-memory list signs is backed by one JSON string in AppPreferences: an object whose "sign"
 * array holds id, data, color and width. saveData rewrites that string after each change, while
 * files named by signature id live under Global.TEMPS_DIR_SIGNATURE. loadData reads the JSON on a
 * worker thread and merges it on the UI thread; verifyData then deletes files whose name matches
 * no id. When the KEY_PICK_SIGN extra is true, tapping returns the signature to the caller;
 * otherwise it opens SignatureDrawerActivity, whose result updates, adds or removes an entry by
 * id.
 */
package com.seldetor.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.seldetor.config.Global;
import com.seldetor.manager.ActivityStackManager;
import com.seldetor.model.Signature;
import com.seldetor.ui.view.SignatureGridAdapter;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.SystemUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private GridView gridView;
	private boolean pick;
	private List<Signature> signs;
	private SignatureGridAdapter adapter;
	private TextView count;
	private ProgressDialog progressDialog;

	/**
	 * The extra's name is this whole string, so callers must pass it exactly.
	 */
	public static final String KEY_PICK_SIGN = "Pick or Manage Signature?";
	/**
	 * One request code serves both create and edit launches. onActivityResult tells them apart
	 * only by whether the returned id is already in signs.
	 */
	private static final int REQ_CODE_CREATE_SIGN = 0xbf;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.signature_mng, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_signature_add:
			Intent intent = new Intent(SignatureActivity.this, SignatureDrawerActivity.class);
			startActivityForResult(intent, REQ_CODE_CREATE_SIGN);
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// In multi-select mode a tap toggles the item and relabels the counter: 0 shows nothing, 1
		// shows "1 selected" and 3 shows "3 selecteds".
		if (adapter.isMultiMode()) {
			adapter.toggleChecked(pos);
			int c = adapter.getCheckedItemCount();
			if (c == 0)
				count.setText("");
			else if (c == 1)
				count.setText(c + " selected");
			else
				count.setText(c + " selecteds");
		} else {
			Signature sign = signs.get(pos);
			Intent intent = new Intent();
			// sign_data carries the signature's toString form, the same string saveData stores and
			// loadData passes to parse.
			intent.putExtra("sign_data", sign.toString());
			intent.putExtra("sign_id", sign.getId());
			intent.putExtra("sign_color", sign.getColor());
			intent.putExtra("sign_width", sign.getWidth());
			if (pick) {
				// -1 equals RESULT_OK, so the caller receives these extras for the chosen
				// signature.
				setResult(-1, intent);
				finish();
			} else {
				intent.setClass(this, SignatureDrawerActivity.class);
				startActivityForResult(intent, REQ_CODE_CREATE_SIGN);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		if (!adapter.isMultiMode()) {
			// Starts the action mode (whose onCreateActionMode creates the counter view) and
			// enables multi mode. It then reuses onItemClick so the pressed item becomes the first
			// checked one.
			startActionMode(new ActionModeMultiSelection());
			adapter.enterMultiMode();
			onItemClick(parent, view, pos, id);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The editor result has three outcomes. Non-empty sign_data with a known id updates that
		// signature, and with an unknown id it appends a new one. Empty sign_data removes the
		// signature with the returned id along with its file.
		if (resultCode == RESULT_OK && requestCode == REQ_CODE_CREATE_SIGN) {
			String signature = data.getStringExtra("sign_data");
			if (!TextUtils.isEmpty(signature)) {
				int color = data.getIntExtra("sign_color", Color.RED);
				float width = data.getFloatExtra("sign_width", 1.0f);
				String id = data.getStringExtra("sign_id");
				for (Signature sign : signs) {
					if (id.equals(sign.getId())) {
						sign.parse(signature);
						sign.setColor(color);
						sign.setWidth(width);
						// Both ImageLoader caches are emptied so images cached for the old drawing
						// are dropped.
						ImageLoader.getInstance().clearDiscCache();
						ImageLoader.getInstance().clearMemoryCache();
						saveData();
						adapter.notifyDataSetChanged();
						return;
					}
				}
				Signature sign = new Signature();
				sign.parse(signature);
				sign.setWidth(width);
				sign.setId(id);
				sign.setColor(color);
				signs.add(sign);
				saveData();
				adapter.notifyDataSetChanged();
				// Only a newly added signature ends a pick session, and the editor's own result
				// extras are handed back to the caller.
				if (pick) {
					setResult(-1, data);
					finish();
				}
				return;
			}else{
				String id = data.getStringExtra("sign_id");
				if(!TextUtils.isEmpty(id)){
					for (int i=0;i<signs.size();i++) {
						Signature sign = signs.get(i);
						if (id.equals(sign.getId())) {
							// The path is the folder string plus the id, so it relies on
							// TEMPS_DIR_SIGNATURE ending in a separator.
							File file = new File(Global.TEMPS_DIR_SIGNATURE + id);
							if (file.exists()) {
								file.delete();
							}
							// Removing by index inside the loop does no harm because the method
							// returns right after.
							signs.remove(i);
							saveData();
							adapter.notifyDataSetChanged();
							return;
						}
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		SystemUtils.onActivityCreateSetTheme(this, true);
		ActivityStackManager.INSTANCE.addToStack(this);
		setContentView(R.layout.signature);
		setTitle(R.string.sign_list_mine);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		pick = getIntent().getBooleanExtra(KEY_PICK_SIGN, false);
		signs = new ArrayList<Signature>();
		adapter = new SignatureGridAdapter(this, signs);
		gridView = (GridView) findViewById(R.id.signatures);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		gridView.setAdapter(adapter);
		// The dialog stays up until loadData dismisses it on the UI thread; both of its paths do
		// so.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
		new Thread() {
			@Override
			public void run() {
				loadData();
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing is dismissed so its window does not outlive the activity.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		ActivityStackManager.INSTANCE.removeFromStack(this);
		super.onDestroy();
	}

	private void loadData() {
		String saved = AppPreferences.INSTANCE.getSavedSignature();
		// signs is still empty at this point, so verifyData, running here on the worker thread,
		// deletes every regular file in the signature folder.
		if (TextUtils.isEmpty(saved)) {
			verifyData();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
				}
			});
			return;
		}
		final List<Signature> loaded = new ArrayList<Signature>();
		try {
			// A JSONException stops parsing at the bad entry. Entries parsed before it are kept,
			// because loaded is merged afterwards in any case.
			JSONObject json = new JSONObject(saved);
			JSONArray array = json.getJSONArray("sign");
			for (int i = 0; i < array.length(); i++) {
				JSONObject child = array.getJSONObject(i);
				String data = child.getString("sign_data");
				String id = child.getString("sign_id");
				float width = (float) child.getDouble("sign_width");
				int color = child.getInt("sign_color");
				Signature sig = new Signature();
				sig.parse(data);
				sig.setId(id);
				sig.setWidth(width);
				sig.setColor(color);
				loaded.add(sig);
			}
		} catch (JSONException e) {
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// signs is only changed on the UI thread, right before the adapter is notified.
				signs.addAll(loaded);
				// verifyData runs after the merge so files that belong to loaded signatures
				// survive.
				verifyData();
				adapter.notifyDataSetChanged();
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * A missing folder, or a path that is not a folder, leaves everything as it is. Otherwise each
	 * regular file whose name equals no signature id is deleted.
	 */
	private void verifyData() {
		File folder = new File(Global.TEMPS_DIR_SIGNATURE);
		if (!folder.exists() || !folder.isDirectory())
			return;
		File[] files = folder.listFiles();
		for (File file : files) {
			if (!file.exists() || file.isDirectory())
				continue;
			boolean found = false;
			for (Signature sign : signs) {
				if (sign.getId().equals(file.getName())) {
					found = true;
					break;
				}
			}
			if (!found)
				file.delete();
		}
	}

	private void saveData() {
		// An empty list is stored as an empty string, which loadData treats as nothing saved.
		if (signs.size() == 0) {
			AppPreferences.INSTANCE.saveSignature("");
			return;
		}
		JSONObject result = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (Signature sign : signs) {
				JSONObject child = new JSONObject();
				// These key names must match those read in loadData and onActivityResult.
				child.put("sign_id", sign.getId());
				child.put("sign_data", sign.toString());
				child.put("sign_color", sign.getColor());
				child.put("sign_width", sign.getWidth());
				array.put(child);
			}
			result.put("sign", array);
			AppPreferences.INSTANCE.saveSignature(result.toString());
		} catch (JSONException e) {
		}
	}

	/*
	 * ActionMode for selecting several signatures
	 */
	private class ActionModeMultiSelection implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getSupportMenuInflater().inflate(R.menu.signature_multi, menu);
			// A new counter view is made for each action mode. onItemClick and the select-all and
			// select-none items write to it.
			count = new TextView(getApplicationContext());
			mode.setCustomView(count);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the action mode that the menu did not change.
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			boolean isSelected = true;
			switch (item.getItemId()) {
			case R.id.menu_signature_select_all:
				adapter.selectAll();
				int c = adapter.getCheckedItemCount();
				if (c == 0)
					count.setText("");
				else if (c == 1)
					count.setText(c + " selected");
				else
					count.setText(c + " selecteds");
				break;
			case R.id.menu_signature_select_none:
				adapter.selectNone();
				count.setText("");
				break;
			case R.id.menu_signature_delete:
				// Files are removed on a worker thread. The list entries are then removed and saved,
				// and the action mode is closed, on the UI thread.
				if (adapter.getCheckedItemCount() != 0) {
					progressDialog = ProgressDialog.show(SignatureActivity.this, null, getString(R.string.loading));
					// The checked items are taken once, before the thread starts. The worker
					// deletes their files, and the UI-thread step below removes the same items
					// from signs.
					final List<Signature> checkeds = adapter.getCheckedItems();
					new Thread() {
						@Override
						public void run() {
							for (Signature checked : checkeds) {
								File file = new File(Global.TEMPS_DIR_SIGNATURE + checked.getId());
								if (file.exists())
									file.delete();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									for (Signature checked : checkeds)
										signs.remove(checked);
									saveData();
									adapter.notifyDataSetChanged();
									// Finishing the mode calls onDestroyActionMode, which takes
									// the adapter out of multi mode.
									mode.finish();
									progressDialog.dismiss();
								}
							});
						}
					}.start();
				}
				break;
			default:
				// Items not handled here return false.
				isSelected = false;
			}
			return isSelected;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			adapter.exitMultiMode();
		}
	}
}
