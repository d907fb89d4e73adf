/*
 * Describes one drawer row: its label, icon resource id, MenuType and an optional File, and maps
 * the cloud menu types to the matching CServiceType.
 */
package com.seldetor.ui.view.navigationdrawer;

import com.seldetor.cloud.manager.CManager.CServiceType;

import java.io.File;

public class SlidingMenuItem {
	private String name = "";
	private int iconId = -1;
	/**
	 * UNKNOW is also the adapter's initial selection, so a default item matches it until something
	 * is selected.
	 */
	private MenuType menuType = MenuType.UNKNOW;
	private File file;
	
	public enum MenuType {
		LIBRARY,
		ALL_FILES,
		DROPBOX,
		BOX,
		GOOGLEDRIVE,
		ONEDRIVE,
		RECENT_ALL,
		RECENT_ITEM,
		ADD_NEW,
		UNKNOW	
	}

	public SlidingMenuItem() {
	}

	public SlidingMenuItem(MenuType  menuType, String itemName, int iconId) {
		this.menuType = menuType;
		this.name = itemName;
		this.iconId = iconId;
	}
	
	public MenuType getMenuType() {
		return menuType;
	}

	public void setMenuType(MenuType menuType) {
		this.menuType = menuType;
	}
	
	/**
	 * Returns null for every type except BOX, DROPBOX, GOOGLEDRIVE and ONEDRIVE; the adapter
	 * relies on that null to hide the settings button.
	 */
	public CServiceType getCloudType () {
		CServiceType type = null;
		switch (menuType) {
		case BOX:
			type = CServiceType.BOX;
			break;
		case DROPBOX:
			type = CServiceType.DROPBOX;
			break;
		case GOOGLEDRIVE:
			type = CServiceType.GOOGLEDRIVE;
            break;
		case ONEDRIVE:
			type = CServiceType.ONEDRIVE;
			break;
		default:
			break;
		}
		
		return type;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		// A RECENT_ALL item always titles as "Recent" whatever its name; every other type returns
		// name unchanged.
		return menuType.equals(MenuType.RECENT_ALL) ? "Recent" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
	
	
}
