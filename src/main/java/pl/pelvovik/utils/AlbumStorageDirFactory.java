/*
 * Abstract factory that maps an album name to a storage File.
 */
package pl.pelvovik.utils;

import java.io.File;

public abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
