/*
 * Turns a File's absolute path into a document id inside a tree the user granted, and asks the
 * provider to delete that document. The context supplies the ContentResolver, and the tree Uri
 * names the volume and carries the granted access.
 */
package com.fenremex.security.util;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Deletes files on a removable card through a document tree the user granted (the card's root,
 * picked with ACTION_OPEN_DOCUMENT_TREE).
 */
public class SdCardDeleter {
    private Context context;
    private Uri treeUri;

    public SdCardDeleter(Context context, Uri treeUri) {
        this.context = context;
        this.treeUri = treeUri;
    }

    /**
     * The tree's document id is "<volume>:<folder>", and a file's document id is "<volume>:" and
     * its path below the volume's root, e.g. /storage/1234-5678/dir/a.apk is "1234-5678:dir/a.apk".
     * Returns false when the file is not on the tree's volume or could not be deleted.
     */
    public boolean delete(File file) {
        // Keeps only the text before the first colon. A tree id without a colon yields the whole
        // id as the volume.
        String volume = DocumentsContract.getTreeDocumentId(treeUri).split(":")[0];
        String path = file.getAbsolutePath();
        // Finds the first "/volume/" anywhere in the path. For /storage/1234-5678/dir/a.apk, start
        // is 8.
        int start = path.indexOf("/" + volume + "/");
        if (start < 0)
            return false;
        // The offset skips the volume and its two slashes. Continuing that example, 8 + 9 + 2 = 19
        // lands on "dir/a.apk".
        String documentId = volume + ":" + path.substring(start + volume.length() + 2);
        Uri document = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
        try {
            // Returns the provider's own result. A document the provider cannot find throws
            // FileNotFoundException, which becomes false.
            return DocumentsContract.deleteDocument(context.getContentResolver(), document);
        } catch (FileNotFoundException e) {
            return false;
        }
    }
}
