/*
 * Stand-in for the Microsoft Live SDK (com.microsoft.live, OneDrive; not to be had here): the
 * OneDrive client, over the local OneDrive folder (com.localcloud.LocalCloudClient). Paths: "me"
 * (the account: name), "<folder id>/files" (the children, in "data"), "<id>" (one item),
 * "<file id>/content" (a download); the top folder is "me/skydrive", other ids are "folder.N" and
 * "file.N". Items are {id, name, type ("folder" or "file"), size, link, updated_time,
 * parent_id}. A call the service refuses answers {"error": {"code", "message"}}.
 */
package com.microsoft.live;

import com.localcloud.LocalCloudClient;
import com.localcloud.LocalCloudFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each OneDrive call from the local folder, not the REST service: every call first opens a
 * LocalCloudClient with the session's access token, and items become the JSON objects described
 * above. An IOException from the service becomes the error object in get, post, delete and upload,
 * while one from opening the client or from download, and a JSON failure in get, post or upload,
 * throws LiveOperationException. uploadAsync runs the private upload on its own thread and calls
 * no listener once LiveOperation.cancel has interrupted that thread.
 */
public class LiveConnectClient {
	private static final String FILES = "/files";
	private static final String CONTENT = "/content";

	private final LiveConnectSession session;

	public LiveConnectClient(LiveConnectSession session) {
		this.session = session;
	}

	public LiveOperation get(String path) throws LiveOperationException {
		try {
			LocalCloudClient client = client();
			if (path.equals("me")) {
				JSONObject me = new JSONObject();
				me.put("id", "me");
				me.put("name", client.accountName());
				return new LiveOperation(me);
			}
			if (path.endsWith(FILES)) {
				JSONArray data = new JSONArray();
				for (LocalCloudClient.Item item : client.children(path.substring(0, path.length() - FILES.length())))
					data.put(json(item));
				return new LiveOperation(new JSONObject().put("data", data));
			}
			return new LiveOperation(json(client.item(path)));
		} catch (IOException e) {
			return new LiveOperation(error(e));
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage());
		}
	}

	public LiveDownloadOperation download(String path) throws LiveOperationException {
		try {
			String id = path.endsWith(CONTENT) ? path.substring(0, path.length() - CONTENT.length()) : path;
			LocalCloudClient client = client();
			LocalCloudClient.Item item = client.item(id);
			if (item.folder)
				throw new LiveOperationException("Not a file: " + id);
			return new LiveDownloadOperation(client.download(id), (int) item.size);
		} catch (IOException e) {
			throw new LiveOperationException(e.getMessage());
		}
	}

	public LiveOperation upload(String parentId, String filename, File file, OverwriteOption option)
			throws LiveOperationException {
		return new LiveOperation(upload(parentId, filename, file, option, null));
	}

	/** Uploads on a thread of its own; the listener is called on that thread. */
	public LiveOperation uploadAsync(final String parentId, final String filename, final File file,
			final LiveUploadOperationListener listener) throws LiveOperationException {
		client();
		final LiveOperation operation = new LiveOperation(null);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					operation.setResult(upload(parentId, filename, file, OverwriteOption.Rename, new LocalCloudFolder.Progress() {
						@Override
						public void onProgress(long done, long total) {
							listener.onUploadProgress((int) total, (int) (total - done), operation);
						}
					}));
				} catch (LiveOperationException e) {
					if (!Thread.currentThread().isInterrupted())
						listener.onUploadFailed(e, operation);
					return;
				}
				if (!Thread.currentThread().isInterrupted())
					listener.onUploadCompleted(operation);
			}
		}, "OneDrive upload");
		operation.setWorker(thread);
		thread.start();
		return operation;
	}

	/** Makes the folder {"name": ...} in the folder parentId. */
	public LiveOperation post(String parentId, JSONObject body) throws LiveOperationException {
		try {
			return new LiveOperation(json(client().createFolder(parentId, body.getString("name"))));
		} catch (IOException e) {
			return new LiveOperation(error(e));
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage());
		}
	}

	public LiveOperation delete(String id) throws LiveOperationException {
		try {
			client().delete(id);
			return new LiveOperation(new JSONObject());
		} catch (IOException e) {
			return new LiveOperation(error(e));
		}
	}

	private JSONObject upload(String parentId, String filename, File file, OverwriteOption option,
			LocalCloudFolder.Progress progress) throws LiveOperationException {
		try {
			return json(client().upload(parentId, filename, file, option == OverwriteOption.Overwrite, progress));
		} catch (IOException e) {
			if (Thread.currentThread().isInterrupted())
				throw new LiveOperationException("Upload cancelled");
			return error(e);
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage());
		}
	}

	private LocalCloudClient client() throws LiveOperationException {
		try {
			return LocalCloudClient.oneDrive(session == null ? null : session.getAccessToken());
		} catch (IOException e) {
			throw new LiveOperationException(e.getMessage());
		}
	}

	private static JSONObject json(LocalCloudClient.Item item) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", item.id);
		json.put("name", item.name);
		json.put("type", item.folder ? "folder" : "file");
		json.put("size", item.size);
		json.put("link", item.downloadUrl);
		json.put("updated_time", item.modified);
		json.put("parent_id", item.parentId);
		return json;
	}

	private static JSONObject error(IOException e) {
		JSONObject error = new JSONObject();
		try {
			error.put("code", e instanceof FileNotFoundException ? "resource_not_found" : "request_failed");
			error.put("message", e.getMessage());
			return new JSONObject().put("error", error);
		} catch (JSONException impossible) {
			throw new IllegalStateException(impossible);
		}
	}
}
