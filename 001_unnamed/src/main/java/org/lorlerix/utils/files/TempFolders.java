package org.lorlerix.utils.files;

/**
 * The folders under the system temp folder that hold the agent's temporary files.
 */
public enum TempFolders {
    UNIQUE_DOWNLOAD_RESOURCES_FOLDER("DownloadResources");

    private final String folderName;

    TempFolders(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }
}
