/*
 * Deletes folder trees. delFolder empties a folder through delAllFile, which calls delFolder again
 * for each subfolder, and then removes the emptied folder itself.
 */
package com.quararex.zuqiushijie;

import android.content.res.AssetManager;

import java.io.File;

public class FileManager {
    private AssetManager assetManager = null;
    private FileManagerDelegate delegate = null;

    public void setAssetManager(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    public void setDelegate(FileManagerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * 清空目录
     */
    public void delAllFile(String path) {
        File[] files = new File(path).listFiles();
        // listFiles returns null for a missing path or one that is not a folder, so such a path is
        // left alone and nothing is thrown.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                delFolder(file.getPath());
            } else {
                // The result of delete is ignored. A file that stays makes the parent folder's
                // delete fail silently too.
                file.delete();
            }
        }
    }

    /**
     * 删除目录及其中所有文件
     */
    public void delFolder(String path) {
        delAllFile(path);
        // This must come after delAllFile, because File.delete removes only an empty directory.
        new File(path).delete();
    }
}
