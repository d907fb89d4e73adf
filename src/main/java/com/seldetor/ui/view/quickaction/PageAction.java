/*
 * Builds a QuickAction of per-document actions: delete, open in, upload to Dropbox, send by email,
 * and lock or unlock horizontal.
 */
package com.seldetor.ui.view.quickaction;

import android.content.Context;

import com.mbr.camellia.R;

public class PageAction extends QuickAction {

	public static final int DELETE_PAGE = 0;
    public static final int OPEN_IN = 1;
    public static final int UPLOAD_DROPBOX = 2;
    public static final int UPLOAD_EMAIL = 3;
    public static final int LOCK_HORIZONTAL = 4;
	
	private boolean isShow;
	
	public PageAction(Context context, int id) {
		// The second argument goes straight to the QuickAction constructor, in the place where the
		// other subclasses pass their colour type.
		super(context, id);
		addActionItem(new ActionItem(DELETE_PAGE, context.getResources().getString(R.string.tabs_delete_file)));
        addActionItem(new ActionItem(OPEN_IN, context.getResources().getString(R.string.tabs_open_in_file)));
        addActionItem(new ActionItem(UPLOAD_DROPBOX, context.getResources().getString(R.string.tabs_upload_dropbox)));
        addActionItem(new ActionItem(UPLOAD_EMAIL, context.getResources().getString(R.string.tabs_upload_email)));
        addActionItem(new ActionItem(LOCK_HORIZONTAL, context.getResources().getString(R.string.tabs_lock_horizontal)));
        // The unlock item reuses LOCK_HORIZONTAL as its id, so the id alone does not tell the lock
        // and unlock items apart.
        addActionItem(new ActionItem(LOCK_HORIZONTAL, context.getResources().getString(R.string.tabs_unlock_horizontal)));
		isShow = false;
	}
	
	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

}
