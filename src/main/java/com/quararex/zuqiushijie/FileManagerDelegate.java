/*
 * Callbacks through which a FileManager reports each copied item, each copied file's length and
 * result, and each asset copy by index.
 */
package com.quararex.zuqiushijie;

public interface FileManagerDelegate {

    public void didCopyItemWithFile( String sourcePath,String  destPath);

    public void didCopiedFile(FileManager fileManager,int fileLength,boolean result);

    public void didCopiedFileFromAssets(FileManager fileManager,int index,boolean result);
}
