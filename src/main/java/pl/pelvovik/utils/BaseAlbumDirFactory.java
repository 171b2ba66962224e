/*
 * Builds the album path by string concatenation on the external storage root; the directory is
 * only named here, not created.
 */
package pl.pelvovik.utils;

import android.os.Environment;

import java.io.File;

/**
 * Album directories under the camera folder of the external storage, e.g. /sdcard/dcim/albumName.
 */
public class BaseAlbumDirFactory extends AlbumStorageDirFactory {

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStorageDirectory() + "/dcim/" + albumName);
	}
}
