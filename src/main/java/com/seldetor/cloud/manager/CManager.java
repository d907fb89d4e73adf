/*
 * Acts as a single entry point over four cloud storage services. It maps a service type to that
 * service's shared login object, a new download object or a local storage root, and passes sync,
 * download, upload and file-info requests to CSyncManager. Shared state is the current service
 * type (cType), which most file operations use, plus the context, the activity from the last
 * authentication, a one-shot sync flag and a cancel-download flag. File operations (add, copy,
 * move, rename, delete) change files under the service's local root, write matching CFileItem rows
 * through CDatabaseManager with sync status 2, and then request a sync. Call assignContext before
 * anything that builds download objects or checks connectivity, and call setServiceType before any
 * method that reads cType.
 */
package com.seldetor.cloud.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.CSyncManager;
import com.seldetor.cloud.manager.sync.download.CSyncDownloadFolderListener;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.manager.sync.folder.CSyncFolderListener;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.cloud.service.box.CBoxDownload;
import com.seldetor.cloud.service.box.CBoxLogin;
import com.seldetor.cloud.service.dropbox.CDropBoxDownload;
import com.seldetor.cloud.service.dropbox.CDropBoxLogin;
import com.seldetor.cloud.service.googledrive.CGoogleDriveDownload;
import com.seldetor.cloud.service.googledrive.CGoogleDriveLogin;
import com.seldetor.cloud.service.onedrive.COneDriveDownload;
import com.seldetor.cloud.service.onedrive.COneDriveLogin;
import com.seldetor.config.Global;
import com.seldetor.manager.FileManager;
import com.seldetor.model.CFileItem;
import com.seldetor.model.FileItem;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.CParserFiles;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Enum singleton: all callers share the fields below. The only synchronized method is
 * deleteLocalCopy.
 */
public enum CManager {
    INSTANCE;

    /**
     * performSyncAllWithPriority uses its own order (Dropbox, Google Drive, Box, OneDrive), not
     * this declaration order.
     */
    public enum CServiceType {
        DROPBOX,
        BOX,
        GOOGLEDRIVE,
        ONEDRIVE
    }

    /**
     * One-shot override set by setSyncEnableTemporary and cleared by the next isSyncEnable() call.
     */
    private boolean isSyncEnable = false;
    /**
     * Null until setServiceType is called. isAuthenticationSuccessful and isAuthenticating call
     * through without a null check, so they need this set.
     */
    private CServiceType cType;
    private Context context;
    private Activity activity;
    /**
     * Every start* method resets this to false except startGetFileStatus. cancelDownload sets it
     * to true, and download code reads it through isCancelDownload().
     */
    boolean isCancelDownload = false;

    /**
     * Builds the Dropbox and Box sessions directly and the OneDrive session with buildSessionAsyn.
     * Google Drive gets no session here. The same context is then passed to CSyncManager.
     */
    public void assignContext(Context context) {
        this.context = context;
        getLoginService(CServiceType.DROPBOX).buildSession();
        getLoginService(CServiceType.ONEDRIVE).buildSessionAsyn();
        getLoginService(CServiceType.BOX).buildSession();

        CSyncManager.INSTANCE.assignContext(context);
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Only swaps the context. Unlike assignContext, it does not rebuild sessions or update
     * CSyncManager.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setServiceType(CServiceType type) {
        cType = type;
    }

    /**
     * Joins the service root and shortPath as plain strings with no separator added, so shortPath
     * must carry its own leading separator if one is needed. A null type makes the switch throw
     * NullPointerException.
     */
    public File getFilePathInStograte(CServiceType type, String shortPath) {
        File result = null;
        switch (type) {
            case DROPBOX:
                result = new File(Global.CLOUD_DROPBOX_DIR + shortPath);
                break;
            case BOX:
                result = new File(Global.CLOUD_BOX_DIR + shortPath);
                break;
            case GOOGLEDRIVE:
                result = new File(Global.CLOUD_GOOGLEDRIVER_DIR + shortPath);
                break;
            case ONEDRIVE:
                result = new File(Global.CLOUD_ONEDRIVE_DIR + shortPath);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * The map always has all four keys, each set to that service's current login state.
     */
    public HashMap<CServiceType, Boolean> getAvailableCloudServices() {
        HashMap<CServiceType, Boolean> listAvailabeCloude = new HashMap<>();
        listAvailabeCloude.put(CServiceType.DROPBOX, isLogged(CServiceType.DROPBOX));
        listAvailabeCloude.put(CServiceType.BOX, isLogged(CServiceType.BOX));
        listAvailabeCloude.put(CServiceType.GOOGLEDRIVE, isLogged(CServiceType.GOOGLEDRIVE));
        listAvailabeCloude.put(CServiceType.ONEDRIVE, isLogged(CServiceType.ONEDRIVE));
        return listAvailabeCloude;
    }

    public DropboxAPI<AndroidAuthSession> getDropboxAPI() {
        return CDropBoxLogin.getInstance().getApi();
    }

    /**
     * The activity is stored only when cType resolves to a login service. Otherwise the call does
     * nothing and the callback is never passed on.
     */
    public void startAuthentication(Activity activity, CBaseLogin.CLoginListener callback) {
        if (getLoginService(cType) != null) {
            this.activity = activity;
            getLoginService(cType).startAuthentication(callback);
        }
    }

    public boolean isLogged() {
        return getLoginService(cType) != null ? getLoginService(cType).isLogged() : false;
    }

    /**
     * A null type gives no login service, so the result is false.
     */
    public boolean isLogged(CServiceType type) {
        CBaseLogin cloud = getLoginService(type);
        return cloud != null ? getLoginService(type).isLogged() : false;
    }

    public boolean isAuthenticationSuccessful() {
        return getLoginService(cType).isAuthenticationSuccessful();
    }

    public boolean isAuthenticating() {
        return getLoginService(cType).isAuthenticating();
    }

    public CServiceType getServiceType() {
        return cType;
    }

    /**
     * Checks the prefixes in a fixed order and the first match wins, which matters if one root is
     * a prefix of another. A null or empty path, or a path under none of the roots, gives null.
     */
    public CServiceType getServiceTypeFromFile(String path) {
        CServiceType type = null;
        if (!TextUtils.isEmpty(path)) {
            if (path.startsWith(Global.CLOUD_DROPBOX_DIR)) {
                type = CServiceType.DROPBOX;
            } else if (path.startsWith(Global.CLOUD_GOOGLEDRIVER_DIR)) {
                type = CServiceType.GOOGLEDRIVE;
            } else if (path.startsWith(Global.CLOUD_BOX_DIR)) {
                type = CServiceType.BOX;
            } else if (path.startsWith(Global.CLOUD_ONEDRIVE_DIR)) {
                type = CServiceType.ONEDRIVE;
            }
        }

        return type;
    }

    /**
     * Returns the services' shared getInstance() objects, so login state persists across calls. A
     * null type gives null.
     */
    public CBaseLogin getLoginService(CServiceType cType) {
        CBaseLogin obj = null;
        if (cType != null) {
            switch (cType) {
                case DROPBOX:
                    obj = CDropBoxLogin.getInstance();
                    break;
                case BOX:
                    obj = CBoxLogin.getInstance();
                    break;
                case GOOGLEDRIVE:
                    obj = CGoogleDriveLogin.getInstance();
                    break;
                case ONEDRIVE:
                    obj = COneDriveLogin.getInstance();
                    break;
                default:
                    break;
            }
        }

        return obj;
    }

    /**
     * Removes the stored account info, logs out, clears the database rows, and then deletes the
     * service's local root directory. The login call is not null-checked, but every enum value
     * maps to a service.
     */
    public void logout(CServiceType type) {
        if (type != null) {
            AppPreferences.INSTANCE.removeCloudInfo(type);
            CManager.INSTANCE.getLoginService(type).logout();
            CDatabaseManager.INSTANCE.clearData(type);
            FileManager.deleteFile(getServiceDir(type));
        }
    }

    /**
     * Does the same local cleanup as logout for the current service, but keeps the stored account
     * and the login session.
     */
    public void clearCache() {
        CDatabaseManager.INSTANCE.clearData(cType);
        FileManager.deleteFile(getServiceDir(cType));
    }


    public void setSyncEnableTemporary() {
        isSyncEnable = true;
    }

    /**
     * A pending temporary override returns true once and is cleared. Otherwise the saved mode
     * decides: "Disable" gives false, "Wifi" needs Wi-Fi, and "Wifi + 3G" accepts either Wi-Fi or
     * 3G. Any other mode string gives false.
     */
    public boolean isSyncEnable() {
        boolean result = false;
        if (isSyncEnable) {
            isSyncEnable = false;
            result = true;
        } else {
            String syncMode = AppPreferences.INSTANCE.getCloudSyncMode();
            if (!syncMode.equals("Disable")) {
                if (syncMode.equals("Wifi")) {
                    result = CUtils.isConnectedWifi(context);
                } else if (syncMode.equals("Wifi + 3G")) {
                    if (CUtils.isConnectedWifi(context) || CUtils.isConnected3G(context)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unlocks full sync before starting, so that start can run a full sync.
     */
    public void start(CSyncListener listener, CSyncFolderListener getListFilesListener) {
        CSyncManager.INSTANCE.unlockFullSync();
        CSyncManager.INSTANCE.start(listener, getListFilesListener);
    }

    public void setupListener(Context context, CSyncListener main) {
        CSyncManager.INSTANCE.setupListener(context, main);
    }

    public void stop() {
        CSyncManager.INSTANCE.stop();
    }

    /**
     * Wraps a single service in a request list. A null type returns false and sends no request.
     */
    public boolean performSync(CServiceType type) {
        boolean result = false;
        if (type == null)
            return result;

        ArrayList<CServiceType> listSyncServices = new ArrayList<>();
        listSyncServices.add(type);
        result = CSyncManager.INSTANCE.performRequest(listSyncServices);
        return result;
    }

    /**
     * Moves the priority service to the front. For example, BOX gives [BOX, DROPBOX, GOOGLEDRIVE,
     * ONEDRIVE], and null keeps the default order.
     */
    public boolean performSyncAllWithPriority(CServiceType priority) {
        ArrayList<CServiceType> listSyncServices = new ArrayList<>();
        listSyncServices.add(CServiceType.DROPBOX);
        listSyncServices.add(CServiceType.GOOGLEDRIVE);
        listSyncServices.add(CServiceType.BOX);
        listSyncServices.add(CServiceType.ONEDRIVE);
        if (priority != null) {
            listSyncServices.remove(priority);
            listSyncServices.add(0, priority);
        }
        boolean result = CSyncManager.INSTANCE.performRequest(listSyncServices);
        return result;
    }

    /**
     * Clears any earlier cancel so it does not abort this new request.
     */
    public void startDownloadFolder(CServiceType type, final CSyncDownloadFolderListener listener, String parentID) {
        isCancelDownload = false;
        CSyncManager.INSTANCE.performDownloadFolderRequest(type, listener, parentID);
    }

    /**
     * Builds a new download object for each call. A null type gives no service, so type must be
     * non-null here.
     */
    public void startDownload(CServiceType type, final CBaseDownload.CDownloadListener listener, CFileItem cFileItem) {
        isCancelDownload = false;
        CBaseDownload service = getDownloadService(type);
        service.startDownloadData(listener, cFileItem);
    }


    public void cancelDownload() {
        isCancelDownload = true;
    }

    public void removeCancelDownload() {
        isCancelDownload = false;
    }

    public boolean isCancelDownload() {
        return isCancelDownload;
    }

    /**
     * Returns a new instance on each call, built with the context held at that moment, unlike the
     * shared login objects.
     */
    private CBaseDownload getDownloadService(CServiceType cType) {
        CBaseDownload obj = null;
        if (cType != null) {
            switch (cType) {
                case DROPBOX:
                    obj = new CDropBoxDownload(context);
                    break;
                case BOX:
                    obj = new CBoxDownload(context);
                    break;
                case GOOGLEDRIVE:
                    obj = new CGoogleDriveDownload(context);
                    break;
                case ONEDRIVE:
                    obj = new COneDriveDownload(context);
                    break;
                default:
                    break;
            }
        }

        return obj;
    }

    public void startImportFile(CServiceType type, List<CFileItem> listFiles, File download) {
        isCancelDownload = false;
        CSyncManager.INSTANCE.performDownloadFilesRequest(type, listFiles, download);
    }

    /**
     * Normalizes parentID with CUtils.validateParentID before queuing, in the same way the file
     * rows built below normalize their parent IDs.
     */
    public void startUploadFile(final CServiceType pType, List<FileItem> listFiles, String parentID, boolean isExport, boolean hasFileChange) {
        isCancelDownload = false;
        parentID = CUtils.validateParentID(pType, parentID);
        CSyncManager.INSTANCE.performUploadFilesRequest(pType, listFiles, parentID, isExport, hasFileChange);
    }

    public void startGetFileStatus(final CServiceType pType, final CSyncFileListener listener, CFileItem cFileItem) {
        CSyncManager.INSTANCE.performGetFileInfoRequest(pType, listener, cFileItem);
    }

    /**
     * Returns the root strings that logout and clearCache delete. A null type makes the switch
     * throw.
     */
    private String getServiceDir(CServiceType type) {
        String dir = "";
        switch (type) {
            case DROPBOX:
                dir = Global.CLOUD_DROPBOX_DIR;
                break;
            case BOX:
                dir = Global.CLOUD_BOX_DIR;
                break;
            case GOOGLEDRIVE:
                dir = Global.CLOUD_GOOGLEDRIVER_DIR;
                break;
            case ONEDRIVE:
                dir = Global.CLOUD_ONEDRIVE_DIR;
                break;
            default:
                break;
        }

        return dir;
    }

    /**
     * A null type gives an empty string instead of a preferences lookup.
     */
    public String getCloudAccountName(CServiceType pType) {
        return pType == null ? "" : AppPreferences.INSTANCE.getCloudAccount(pType);
    }

    /**
     * Always looks up the parent path under the current service, cType.
     */
    public String getParrentPath(String fileId) {
        return CDatabaseManager.INSTANCE.getParentPath( cType, fileId);
    }

    /**
     * For Dropbox the file ID is itself the path. The other services look the path up in the
     * database. All four values are covered, and a null type throws.
     */
    public String getCurrentPath(CServiceType pType, String fileId) {
        String result = "";
        switch (pType){
            case DROPBOX:
                result = fileId;
                break;
            case ONEDRIVE:
                result = CDatabaseManager.INSTANCE.getFilePath(pType, fileId);
                break;
            case BOX:
                result = CDatabaseManager.INSTANCE.getFilePath(pType, fileId);
                break;
            case GOOGLEDRIVE:
                result = CDatabaseManager.INSTANCE.getFilePath(pType, fileId);
                break;

        }

        return result;
    }

    /**
     * Only Google Drive changes the name. It passes the name through
     * CUtils.getFileNameWithoutExtension and adds System.nanoTime() and ".pdf", so each stored
     * name is unique. Other services keep the name as given, including the ".pdf" that
     * validateFileName adds to files.
     */
    private String getFileNameInStorage(CServiceType type, String fileNameInStorage) {
        switch (type) {
            case GOOGLEDRIVE:
                fileNameInStorage = CUtils.getFileNameWithoutExtension(fileNameInStorage) + System.nanoTime() + ".pdf";
                break;
            default:
                break;
        }
        return fileNameInStorage;
    }

    /**
     * Returns null when the type is null or that service is not logged in, so no database lookup
     * happens.
     */
    public CFileItem getFileItemByFileData(CServiceType pType, String fileData) {
        CFileItem cFileItem = null;
        if (pType != null && isLogged(pType)) {
            cFileItem = CDatabaseManager.INSTANCE.getFileItemByFileData(pType, fileData);
        }
        return cFileItem;
    }

    /**
     * The mode flag goes straight to the database. validateFileName passes true and
     * deleteLocalCopy passes false.
     */
    public ArrayList<CFileItem> getListFileByParent(CServiceType type, String parentFolder, boolean mode) {
        ArrayList<CFileItem> listFile = CDatabaseManager.INSTANCE.getListFileByParent(type, parentFolder, mode);
        return listFile;
    }

    /**
     * For each source item, the name is made unique among the destination's siblings, the file is
     * copied into the local directory for topPathNew, and a new status-2 row is inserted. An
     * IOException skips only that item. One sync runs after the loop, even if some copies failed.
     */
    public void copyTo(CServiceType pType, List<CFileItem> listCFileItemSrc, String topPathNew){

        if (listCFileItemSrc != null && !listCFileItemSrc.isEmpty()){
            for (CFileItem itemSrc : listCFileItemSrc){
                String fileNameNew = CUtils.getFileNameWithoutExtension(itemSrc.getName());

                // The item's directory flag selects which siblings to compare against, but the
                // inserted row is always stored as a file (setIsDirectory(0)).
                fileNameNew = validateFileName(pType, topPathNew, fileNameNew, itemSrc.isDirectory());

                String filePathNew = getFileNameInStorage(pType, fileNameNew );
                String topPath = getCurrentPath(pType, topPathNew);
                File dstFile = new File(getFilePathInStograte(pType, topPath), filePathNew);
                File srcFile = itemSrc.getDataFile();
                try {
                    FileManager.copyFile2(srcFile, dstFile);
                    CFileItem cFileItem = new CFileItem();
                    cFileItem.setName(fileNameNew);
                    cFileItem.setData(dstFile.getPath());
                    // The file ID is the normalized parent plus the stored name, which matches how
                    // addNewFile and moveTo build IDs.
                    String parentPath = CUtils.validateParentID(pType, topPathNew);
                    cFileItem.setFileID(parentPath + filePathNew);
                    cFileItem.setParentID(parentPath);
                    cFileItem.setSyncDate(dstFile.lastModified());
                    cFileItem.setSyncStatus(2);
                    cFileItem.setIsDirectory(0);

                    CDatabaseManager.INSTANCE.addNewFile(pType, cFileItem);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            performSync(pType);

        }
    }

    /**
     * Copies from the current service into pType, then removes the source from cType. If pType
     * equals cType and the first item's normalized parent equals the destination, it returns
     * early, because the move would change nothing. pType must be non-null for equals.
     */
    public void moveTo(CServiceType pType, List<CFileItem> listCFileItemSrc, String topPathNew){

        if (listCFileItemSrc != null && !listCFileItemSrc.isEmpty()){
            if (pType.equals(cType)){
                String cPath = CUtils.validateParentID(pType, listCFileItemSrc.get(0).getParentID());
                String nPath = CUtils.validateParentID(pType, topPathNew);
                if (cPath.equals(nPath)){
                    return;
                }
            }
            for (CFileItem itemSrc : listCFileItemSrc){
                String fileNameNew = CUtils.getFileNameWithoutExtension(itemSrc.getName());

                fileNameNew = validateFileName(pType, topPathNew, fileNameNew, itemSrc.isDirectory());

                String filePathNew = getFileNameInStorage(pType, fileNameNew );

                String topPath = getCurrentPath(pType, topPathNew);
                File dstFile = new File(getFilePathInStograte(pType, topPath), filePathNew);
                File srcFile = itemSrc.getDataFile();
                try {
                    FileManager.copyFile2(srcFile, dstFile);
                    CFileItem cFileItem = new CFileItem();
                    cFileItem.setName(fileNameNew);
                    cFileItem.setData(dstFile.getPath());
                    String parentPath = CUtils.validateParentID(pType, topPathNew);
                    cFileItem.setFileID(parentPath + filePathNew);
                    cFileItem.setParentID(parentPath);
                    cFileItem.setSyncDate(dstFile.lastModified());
                    cFileItem.setSyncStatus(2);
                    cFileItem.setIsDirectory(0);

                    // The source is removed only if the insert succeeded (rs != -1), so a failed
                    // insert keeps the original. Items already in the cloud are marked for
                    // deletion so sync can remove them remotely. Local-only items are deleted at
                    // once.
                    long rs = CDatabaseManager.INSTANCE.addNewFile(pType, cFileItem);
                    if (rs != -1){
                        if (itemSrc.alreadyInTheCloud()) {
                            CDatabaseManager.INSTANCE.markDeleteFiles(cType, itemSrc);
                        } else {
                            deleteFileLocal(cType, itemSrc);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // Syncs the destination service first and then the source service, in a single
            // request.
            ArrayList<CServiceType> listSyncServices = new ArrayList<>();
            listSyncServices.add(pType);
            listSyncServices.add(cType);
            CSyncManager.INSTANCE.performRequest(listSyncServices);
        }
    }

    /**
     * Creates a file or folder under the current service. Folders are named without ".pdf" by
     * validateFileName and get a modified time of now. Files do not get a modified time.
     */
    public void addNewFile(boolean isFile, String fileName, String topPath) {

        fileName = validateFileName(cType, topPath, fileName, !isFile);

        String fileNameStored = getFileNameInStorage( cType, fileName );
        String parentFolderPath = getCurrentPath(cType, topPath);
        File file = FileManager.newCloudFile(context, isFile, getFilePathInStograte(cType, parentFolderPath), fileNameStored );

        CFileItem cFileItem = new CFileItem();
        cFileItem.setName(fileName);
        cFileItem.setData(file.getPath());
        String parentPath = CUtils.validateParentID(cType, topPath);
        cFileItem.setFileID(parentPath + fileNameStored);
        cFileItem.setParentID(parentPath);
        cFileItem.setSyncStatus(2);
        cFileItem.setIsDirectory(isFile ? 0 : 1);
        cFileItem.setSyncDate(file.lastModified());
        if (!isFile) {
            cFileItem.setModified(System.currentTimeMillis());
        }

        CDatabaseManager.INSTANCE.addNewFile(cType, cFileItem);
        performSync(cType);
    }

    /**
     * Marks the rows deleted in the current service and then syncs, so the removal reaches the
     * cloud.
     */
    public void markDeleteFile(List<CFileItem> mListFile) {
        CDatabaseManager.INSTANCE.markDeleteFiles(cType, mListFile);
        performSync(cType);
    }

    /**
     * For a single file, a changed item gets status 2 and is kept. An unchanged item with another
     * status is deleted locally. An unchanged item already at status 2 is left alone. A folder is
     * handled over its whole subtree.
     */
    public void deleteParent(CServiceType pType, CFileItem item){
        if (!item.isDirectory()) {
            if (item.hasChange()) {
                item.setSyncStatus(2);
                CDatabaseManager.INSTANCE.updateFileData(pType, item);
            } else if(item.getSyncStatus() != 2) {
                deleteFileLocal(pType, item);
            }
        } else {
            String parentID = getCurrentPath(pType, item.getFileID());

            ArrayList<CFileItem> listChange = new ArrayList<>();
            ArrayList<CFileItem> listDelete = new ArrayList<>();

            ArrayList<CFileItem> listAllFile = CDatabaseManager.INSTANCE.getAllFile(pType);
            for (CFileItem cFileItem : listAllFile){
                String downloadPath = getCurrentPath(pType, cFileItem.getFileID());
                // The added slash stops sibling prefixes from matching. For example, parentID
                // "/docs" matches "/docs" and "/docs/a.pdf" but not "/docs2/a.pdf".
                if (downloadPath.equals(parentID) || downloadPath.startsWith(parentID.endsWith("/") ? parentID : parentID + "/")) {
                    cFileItem.setDownloadPath(downloadPath);
                    // Directories and unchanged files whose status is not 2 become deletion
                    // candidates. Changed files and status-2 files are kept, so local edits
                    // survive.
                    if (cFileItem.isDirectory() || (!cFileItem.hasChange() && cFileItem.getSyncStatus() != 2)) {
                        cFileItem.setDeleted(true);
                        listDelete.add(cFileItem);
                    } else {
                        listChange.add(cFileItem);
                    }
                }
            }

            // Keep folders that still contain changed files
            for (CFileItem f : listDelete){
                if (f.isDirectory()){
                    for (CFileItem c : listChange){
                        // Prefix matching reaches changed files at any depth, so every ancestor
                        // folder of a kept file is kept too.
                        if (c.getDownloadPath().startsWith(f.getDownloadPath() + "/")){
                            f.setDeleted(false);
                            break;
                        }
                    }
                }
            }

            for (CFileItem c : listChange){
                c.setSyncStatus(2);
                CDatabaseManager.INSTANCE.updateFileData(pType, c);
            }

            // Kept folders get status 2 on every service except Dropbox, where their rows stay
            // unchanged.
            for (CFileItem d : listDelete){
                if (d.isDeleted()) {
                    deleteFileLocal(pType, d);
                } else {
                    if (!pType.equals(CServiceType.DROPBOX)) {
                        d.setSyncStatus(2);
                        CDatabaseManager.INSTANCE.updateFileData(pType, d);
                    }
                }
            }
        }
    }

    /**
     * Removes the database row with its children, then the file at the item's data path.
     */
    public void deleteFileLocal(CServiceType type, CFileItem cFileItem) {
        CDatabaseManager.INSTANCE.deleteFileWithChild(type, cFileItem);
        FileManager.deleteFile(cFileItem.getData());
    }

    public void deleteLocalCopies(List<CFileItem> mListFile) {

        for (CFileItem cFileItem : mListFile) {
            deleteLocalCopy(cFileItem);
        }
    }

    /**
     * Synchronized on the enum instance, and because the lock is reentrant, the recursion does not
     * block itself. Folders recurse into children of cType but keep their own rows. A file's local
     * copy is always deleted. A status-2 row is then marked for deletion, and any other row stays
     * with its data path cleared.
     */
    private synchronized void deleteLocalCopy(CFileItem cFileItem) {
        if (cFileItem.isDirectory()) {
            ArrayList<CFileItem> listChild = getListFileByParent(cType, cFileItem.getFileID(), false);
            for (CFileItem cFileChild : listChild) {
                deleteLocalCopy(cFileChild);
            }
        } else {
            if (cFileItem.getDataFile() != null) {
                CParserFiles.removePathOpened(cFileItem.getDataFile().getPath(), cFileItem.getDataFile().getName());
            }
            FileManager.deleteFile( cFileItem.getData());
            if (cFileItem.getSyncStatus() == 2) {
                CDatabaseManager.INSTANCE.markDeleteFiles(cType, cFileItem);
            } else {
                cFileItem.setData("");
                CDatabaseManager.INSTANCE.updateFileData(cType, cFileItem);
            }
        }
    }


    public void renameFile(CFileItem cFileItem, String newName) {
        // Compares against newName plus ".pdf", so renaming to the current name does nothing. This
        // holds only for files, because folder names carry no ".pdf".
        if (!cFileItem.getName().equals(newName + ".pdf")) {

            String fileName = validateFileName(cType, cFileItem.getParentID(), newName, cFileItem.isDirectory());
            String fileNameStored = getFileNameInStorage( cType, fileName );
            String topPath = getCurrentPath(cType, cFileItem.getParentID());

            File newFile = new File(getFilePathInStograte(cType, topPath), fileNameStored);
            File oldFile = cFileItem.getDataFile();

            // Read before the item's fields change below, so the result reflects the original
            // item.
            boolean hasCloud = cFileItem.alreadyInTheCloud();
            // File.renameTo returns false on failure. Then the item, the database and sync are all
            // left untouched.
            boolean isRename = oldFile.renameTo(newFile);
            if (isRename) {
                cFileItem.setData(newFile.getPath());
                cFileItem.setName(fileName);
                String parentPath = cFileItem.getParentID();
                // Adds a trailing slash only when it is missing. "/docs" becomes "/docs/", and
                // "/docs/" stays the same.
                parentPath = parentPath.endsWith("/") ? parentPath : parentPath + "/";
                cFileItem.setFileID(parentPath + fileNameStored);
                cFileItem.setSyncStatus(2);
                cFileItem.setRevision("");
                // The renamed item is inserted as a new row, and the old row is removed only if
                // the insert succeeded.
                long rs = CDatabaseManager.INSTANCE.addNewFile(cType, cFileItem);
                if (rs != -1){
                    if (hasCloud) {
                        CDatabaseManager.INSTANCE.markDeleteFiles(cType, cFileItem);
                    } else {
                        // Only the old row goes: the item already holds the renamed file.
                        CDatabaseManager.INSTANCE.deleteFile(cType, cFileItem);
                    }
                }
                performSync(cType);
            }
        }
    }

    /**
     * Names are compared only against siblings of the same kind, so a folder "Scan" and a file
     * "Scan.pdf" can both exist. File names get ".pdf". For example, with "Scan.pdf" and "Scan
     * (1).pdf" already present, the input "Scan" becomes "Scan (2).pdf". The comparison is exact
     * and case-sensitive.
     */
    public String validateFileName(CServiceType pType, String parrentID, String newFileName, boolean isDirectory) {

        ArrayList<CFileItem> listCFileItem = getListFileByParent(pType, parrentID, true);

        if (isDirectory){
            ArrayList<String> listFileName = new ArrayList<>();
            for (CFileItem cFileItem : listCFileItem){
                if (cFileItem.isDirectory()){
                    listFileName.add(cFileItem.getName());
                }
            }
            int i=1;
            String fileNameOri = newFileName;
            while (listFileName.contains(newFileName)){
                newFileName = fileNameOri + " (" + i + ")";
                i++;
            }
        } else {
            ArrayList<String> listFileName = new ArrayList<>();
            for (CFileItem cFileItem : listCFileItem){
                if (!cFileItem.isDirectory()){
                    listFileName.add(cFileItem.getName());
                }
            }
            int i=1;
            String fileNameOri = newFileName;
            newFileName = newFileName + ".pdf";
            while (listFileName.contains(newFileName)){
                newFileName = fileNameOri + " (" + i + ").pdf";
                i++;
            }
        }

        return newFileName;
    }
}
