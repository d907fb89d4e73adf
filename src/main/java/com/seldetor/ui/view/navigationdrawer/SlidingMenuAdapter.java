/*
 * Feeds an ExpandableListView with a navigation menu of named groups, each holding SlidingMenuItem
 * rows, and reports taps back through a SlidingMenuListener. Group and row views are inflated
 * fresh on every call and their text is tinted white or black by the app's dark-theme preference.
 * A single MenuType kept in selectedItem decides which rows show their selection marker, so after
 * setSelectedItem the list must be redrawn for the marker to move. Cloud-backed rows also get a
 * settings button, whose tap reaches the listener through its own callback, separate from the row
 * tap.
 */
package com.seldetor.ui.view.navigationdrawer;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldetor.cloud.manager.CUtils;
import com.seldetor.ui.view.navigationdrawer.SlidingMenuItem.MenuType;
import com.seldetor.util.AppPreferences;
import com.mbr.camellia.R;

import java.util.List;

public class SlidingMenuAdapter extends BaseExpandableListAdapter {

	private Activity context;
	private List<SlidingMenuGroup> listSlidingMenuGroup;
	private SlidingMenuListener listener;
	/**
	 * Starts as UNKNOW, so no row is marked until setSelectedItem is given a menu type that some
	 * row carries.
	 */
	private MenuType selectedItem = MenuType.UNKNOW;

	public SlidingMenuAdapter (Activity context, 
			SlidingMenuListener listener, 
			List<SlidingMenuGroup> listData) {
		this.context = context;
		this.listSlidingMenuGroup = listData;
		this.listener = listener;
	}
	
	@Override
	public SlidingMenuItem getChild(int groupPosition, int childPosition) {
		return listSlidingMenuGroup.get(groupPosition).getListSlidingMenuItem().get(childPosition);	
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions within a group, so the same child id repeats across groups.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// convertView is not reused; each call inflates a new row view.
		View childView = context.getLayoutInflater().inflate(R.layout.sliding_menu_item, null);
		final SlidingMenuItem menuItem =  listSlidingMenuGroup.get(groupPosition).getListSlidingMenuItem().get(childPosition);
		
		// The listener sits on the row's parentView and captures the item for this position, so
		// the callback receives exactly the item this row was built from.
		childView.findViewById(R.id.parentView).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.menuItemOnclick(menuItem);
			}
		});
		
		((TextView)childView.findViewById(R.id.name)).setText(getFileName(menuItem.getName()));
		((TextView)childView.findViewById(R.id.name)).setTextColor(AppPreferences.INSTANCE.isDarkTheme() 
                ? context.getResources().getColor(R.color.white)
                : context.getResources().getColor(R.color.black));
		int iconId = menuItem.getIconId();
		// Items default to icon id -1, so rows built without an icon take the GONE branch and the
		// icon takes no space.
		if (iconId > 0) {
			((ImageView)childView.findViewById(R.id.icon)).setVisibility(View.VISIBLE);
			((ImageView)childView.findViewById(R.id.icon)).setImageResource(iconId);
		}
		else {
			((ImageView)childView.findViewById(R.id.icon)).setVisibility(View.GONE);
		}
		
		
		/**
		 * Set Color selected item
		 */
		if (checkSelected(menuItem.getMenuType())) {
			childView.findViewById(R.id.selectedView).setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE rather than GONE keeps the marker's space, so selected and unselected rows
			// lay out alike.
			childView.findViewById(R.id.selectedView).setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Set setting for cloud item
		 */
		if (menuItem.getCloudType() != null) {
			// getCloudType is non-null only for BOX, DROPBOX, GOOGLEDRIVE and ONEDRIVE, so only
			// those rows show the settings button.
			childView.findViewById(R.id.setting).setVisibility(View.VISIBLE);
			((ImageView)childView.findViewById(R.id.setting)).setImageResource(AppPreferences.INSTANCE.isDarkTheme() 
							?  R.drawable.menu_dropbox_setting_icon
							: R.drawable.menu_dropbox_setting_light_icon);
			((ImageButton)childView.findViewById(R.id.setting)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.menuSettingOnclick(menuItem);
				}
			});
		}
		else {
			childView.findViewById(R.id.setting).setVisibility(View.GONE);
		}
		return childView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null group list reports zero children here and zero groups in getGroupCount.
		return listSlidingMenuGroup != null ? listSlidingMenuGroup.get(groupPosition).getListSlidingMenuItem().size() : 0;
	}

	@Override
	public SlidingMenuGroup getGroup(int groupPosition) {
		return listSlidingMenuGroup != null ? listSlidingMenuGroup.get(groupPosition) : null;
	}

	@Override
	public int getGroupCount() {
		return listSlidingMenuGroup != null ? listSlidingMenuGroup.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View groupView = context.getLayoutInflater().inflate(R.layout.sliding_menu_group, null);
		String menuName = listSlidingMenuGroup.get(groupPosition).getName();
		
		((TextView)groupView.findViewById(R.id.name)).setText(menuName);
		((TextView)groupView.findViewById(R.id.name)).setTextColor(AppPreferences.INSTANCE.isDarkTheme() 
                ? context.getResources().getColor(R.color.white)
                : context.getResources().getColor(R.color.black));
		int iconId = listSlidingMenuGroup.get(groupPosition).getIconId();
		if (iconId > 0) {
			((ImageView)groupView.findViewById(R.id.icon)).setVisibility(View.VISIBLE);
			((ImageView)groupView.findViewById(R.id.icon)).setImageResource(iconId);
		}
		else {
			((ImageView)groupView.findViewById(R.id.icon)).setVisibility(View.GONE);
		}
			
		((ExpandableListView)parent).expandGroup(groupPosition);
		((ExpandableListView)parent).setGroupIndicator(null);
		// Each time a group is drawn it has just been expanded and the group indicator cleared, so
		// groups stay open and show no arrow.
		return groupView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
		
	  public MenuType getSelectedItem() {
		return selectedItem;
	}
	public void setSelectedItem(MenuType selectedItem) {
		// RECENT_ITEM and ADD_NEW are ignored, leaving the previous selection marked; a null
		// argument throws NullPointerException from equals.
		if (!selectedItem.equals(MenuType.RECENT_ITEM) && !selectedItem.equals(MenuType.ADD_NEW)) {
			this.selectedItem = selectedItem;
		}
	}
	public boolean checkSelected(MenuType selectedItem) {
		// Every row whose MenuType equals the stored one is marked, so rows sharing a type are
		// highlighted together; a null argument returns false.
		return this.selectedItem.equals(selectedItem);
	}
	
	private String getFileName (String origin) {
		// The lowercase check matches any case: "Report.PDF" and "report.pdf" both go to
		// CUtils.getFileNameWithoutExtension, while "notes.txt" is shown unchanged. A null name
		// throws NullPointerException.
		return origin.toLowerCase().endsWith(".pdf") ? CUtils.getFileNameWithoutExtension(origin) : origin; 
	}

}
