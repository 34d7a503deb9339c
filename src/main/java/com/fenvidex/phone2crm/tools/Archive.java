/*
 * Copies the files named in _files into one ZIP archive at _zipFile, skipping any path that ends
 * in .zip or .doc. The constructor only stores the two values, and zip() does all the work. It
 * streams each source file through one shared buffer into its own entry. The archive is closed
 * even when a source file fails to open or read.
 */
package com.fenvidex.phone2crm.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Archive {
    private static final String LOG_TAG = "Archive";
    private static final int BUFFER_SIZE = 2048;
    private String[] _files;
    private String _zipFile;

    public Archive(String[] files, String zipFile) {
        _files = files;
        _zipFile = zipFile;
    }

    public void zip() throws IOException {
        FileOutputStream dest = new FileOutputStream(_zipFile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
        try{
            byte data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < _files.length; i++) {
                //exclude zip and doc
                if (_files[i].endsWith(".zip") || _files[i].endsWith(".doc"))
                    continue;

                Log.i(LOG_TAG, "Zip Compress; Adding: " + _files[i], 8);
                FileInputStream fi = new FileInputStream(_files[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try{
                    // The entry name is the text after the last slash, so "/x/calls/a.mp4" becomes
                    // "a.mp4". A path with no slash is kept whole, because lastIndexOf gives -1.
                    // Two inputs with the same base name make putNextEntry throw a ZipException.
                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                }
                finally {
                    origin.close();
                }
            }
        }
        finally {
            out.close();
        }
    }
}
