// Stand-in for Firebase Storage's FirebaseStorage: objects live under the app's files dir, in firebase-storage/.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(
                new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firebase-storage"));
    }
}
