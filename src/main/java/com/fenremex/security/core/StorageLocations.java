/*
 * Builds queues of readable storage roots to scan, using one of three strategies. One derives
 * roots from the app's external file directories; one reads mount points from the system
 * storage_list XML resource; one uses a fixed list of common SD card paths plus primary external
 * storage. addIfValid canonicalizes each candidate and keeps it only if it exists, is readable and
 * is not already queued. refresh drops roots that turn out to be the same storage under another
 * path.
 */
package com.fenremex.security.core;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.xmlpull.v1.XmlPullParserException;

public class StorageLocations {

    public static class PrimaryStorageLocations extends StorageLocationBase {
        private File[] externalDirs;

        public PrimaryStorageLocations(Context context) {
            super(context);

            // One entry per storage volume; an entry is null when its volume is unavailable.
            externalDirs = ContextCompat.getExternalFilesDirs(context, null);
            for (File externalDir : externalDirs) {
                if (externalDir == null) {
                    continue;
                }

                // Walks up from the app's own directory to the top of its volume.
                String rootPath = getStorageRoot(externalDir);
                // A result of "/" means no separate volume boundary was found, so that directory
                // adds nothing.
                if (rootPath == null || rootPath.equals("/")) {
                    continue;
                }

                File root = new File(rootPath);

                addIfValid(locations, root);
            }

            // Falls back to primary external storage when no volume root qualified.
            if (locations.isEmpty()) {
                File root = Environment.getExternalStorageDirectory();
                addIfValid(locations, root);
            }
        }

        @Override
        public void refresh(Queue<File> duplicates) {
            locations.clear();

            for (File externalDir : externalDirs) {
                if (externalDir == null) {
                    continue;
                }

                boolean isIntersecting = false;

                for (File duplicate : duplicates) {
                    // Example: directory /storage/emulated/0/Android/data/x/files with duplicate
                    // /storage/emulated/0 adds /storage/emulated/0.
                    if (!externalDir.getAbsolutePath().startsWith(duplicate.getAbsolutePath())) {
                        continue;
                    }

                    addIfValid(locations, duplicate);
                    isIntersecting = true;
                    break;
                }

                if (!isIntersecting) {
                    String rootPath = getStorageRoot(externalDir);
                    if (rootPath == null || rootPath.equals("/")) {
                        continue;
                    }

                    File root = new File(rootPath);

                    addIfValid(locations, root);
                }
            }

            if (locations.isEmpty()) {
                File root = Environment.getExternalStorageDirectory();
                addIfValid(locations, root);
            }
        }
    }

    public static class XmlStorageLocations extends StorageLocationBase {
        public XmlStorageLocations(Context context) throws IOException, XmlPullParserException {
            super(context);
            File userLocation = Environment.getExternalStorageDirectory();
            addIfValid(locations, userLocation);
            // The resource id is looked up by name in the android package at runtime.
            int id = Resources.getSystem()
                    .getIdentifier("storage_list", "xml", "android");
            XmlResourceParser parser = context.getResources().getXml(id);
            try {
                int eventType = parser.getEventType();

                while (eventType != XmlResourceParser.END_DOCUMENT) {
                    // Only start tags named storage are examined; getName is null for text events,
                    // hence the null check.
                    if (parser.getName() != null && eventType == XmlResourceParser.START_TAG
                            && parser.getName().equalsIgnoreCase("storage")) {
                        String path = null;
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i) != null
                                    && parser.getAttributeName(i)
                                    .equalsIgnoreCase("mountPoint")) {
                                path = parser.getAttributeValue(i);
                                break;
                            }
                        }
                        // Storage tags without a mountPoint attribute are ignored.
                        if (path != null) {
                            File location = new File(path);
                            addIfValid(locations, location);
                        }
                    }
                    eventType = parser.next();
                }
            } finally {
                parser.close();
            }
        }
    }

    public static class FixedStorageLocations extends StorageLocationBase {
        public FixedStorageLocations(Context context) {
            super(context);
            // Tried after primary external storage; only paths that exist and are readable are
            // kept.
            String[] mLocations = {"/storage/sdcard1/", "/mnt/sdcard2/", "/mnt/extSdCard/"};

            File userLocation = Environment.getExternalStorageDirectory();
            addIfValid(locations, userLocation);

            for (String s : mLocations) {
                File location = new File(s);
                addIfValid(locations, location);
            }
        }
    }

    public static abstract class StorageLocationBase {
        protected Context context;
        protected Queue<File> locations = new LinkedList<>();

        public StorageLocationBase(Context context) {
            this.context = context;
        }

        public Queue<File> getLocations() {
            return locations;
        }

        public void refresh(Queue<File> duplicates) {
            // The set checked is the current locations plus the duplicates given by the caller.
            Queue<File> regularDuplicates = new LinkedList<File>(locations);

            regularDuplicates.addAll(duplicates);

            // The first pass deletes leftover marker files everywhere, so only markers created in
            // the second pass count.
            for (File duplicate : regularDuplicates) {
                new File(duplicate.getAbsolutePath() + File.separator + ".fenremex").delete();
            }

            for (File duplicate : regularDuplicates) {
                File fp = new File(duplicate.getAbsolutePath() + File.separator + ".fenremex");
                // An existing marker was created earlier in this pass at the same directory under
                // another path, so this entry is an alias and is removed. Example: /sdcard then
                // /storage/emulated/0 keeps /sdcard.
                if (fp.exists()) {
                    locations.remove(duplicate);
                    continue;
                }

                try {
                    // If the marker cannot be created, aliases of this location go undetected.
                    fp.createNewFile();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Returns the highest ancestor on the same volume, judged by equal total space; null input
     * gives null.
     */
    public static String getStorageRoot(File target) {
        if (target == null) {
            return null;
        }

        long vol = target.getTotalSpace();

        // Walk up while the parent still lies on the same volume.
        while (true) {
            File parent = target.getParentFile();
            // Example: /storage/card/Android/data reports the same total space up to
            // /storage/card, whose parent differs, so /storage/card is returned.
            if (parent == null || parent.getTotalSpace() != vol) {
                return target.getAbsolutePath();
            }
            target = parent;
        }
    }

    public static void addIfValid(Queue<File> list, File entry) {
        File canonical = entry;

        try {
            // Canonicalization resolves symlinks and relative parts so aliases compare equal in
            // contains; on failure the original file is kept.
            canonical = entry.getCanonicalFile();
        } catch (IOException | NullPointerException e) {
            // Ignore
        }

        // A null entry leaves canonical null and is rejected here.
        if (canonical == null || !canonical.exists() || !canonical.canRead() || list.contains(canonical)) {
            return;
        }

        list.offer(canonical);
    }
}
