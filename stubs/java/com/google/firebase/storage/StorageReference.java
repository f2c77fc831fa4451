// Stand-in for Firebase Storage's StorageReference: a local file that putBytes writes and getBytes reads.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes files under the app's files dir on the calling thread instead of Firebase's
 * cloud storage. Each task comes back already complete, and a missing object fails with
 * FileNotFoundException rather than a StorageException.
 */
public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    public UploadTask putBytes(byte[] bytes) {
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return new UploadTask(new UploadTask.TaskSnapshot(), null);
        } catch (IOException e) {
            return new UploadTask(null, e);
        }
    }

    /**
     * Fails when the object is missing or larger than maxDownloadSizeBytes.
     */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        try {
            if (!file.isFile()) {
                throw new FileNotFoundException("Object does not exist at location: " + file);
            }
            if (file.length() > maxDownloadSizeBytes) {
                throw new IOException("Object is larger than " + maxDownloadSizeBytes + " bytes: " + file);
            }
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            return new Task<byte[]>(bytes, null);
        } catch (IOException e) {
            return new Task<byte[]>(null, e);
        }
    }
}
