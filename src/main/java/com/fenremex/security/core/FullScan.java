/*
 * Scans every file under the device's storage roots after the items inherited from AppScanTask,
 * presenting both as one cursor. count() must run first: it counts the superclass items and fills
 * roots and foundFiles, which hasNext and next then walk. next moves through the superclass items
 * while super.hasNext is true, then through foundFiles by fileIndex, and sets superPhase so scan
 * either delegates to the superclass or scans currentPath with the engine. Each scan reports one
 * ScanEvent to the listener.
 */
package com.fenremex.security.core;

import android.content.Context;
import android.os.Build;

import com.watchdog.security.R;
import com.fenremex.security.SecurityApplication;
import com.fenremex.security.exception.AvException;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.ScanEvent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class FullScan extends AppScanTask implements ScanTarget, Serializable {

    /**
     * Storage directories to walk; filled by collectRoots, and on API 19+ replaced wholesale by
     * the primary storage list.
     */
    private Queue<File> roots = new LinkedList<>();
    /**
     * Absolute paths of all files found under roots; count appends to it without clearing it
     * first, and next reads it by fileIndex.
     */
    private ArrayList<String> foundFiles = new ArrayList<>();
    private int fileIndex = 0;
    private String currentPath = null;
    private boolean superPhase = false;

    public FullScan(Context context, ScanEngine engine) {
        super(context, engine);
    }

    private int collectFiles() {
        for (File root : roots) {
            // The ".*" regex accepts every file name and TrueFileFilter descends into every
            // subdirectory; listFiles returns files only, so directories themselves are never
            // scanned.
            Collection<File> files = FileUtils.listFiles(root, new RegexFileFilter(".*"), TrueFileFilter.TRUE);
            for (File file : files)
                foundFiles.add(file.getAbsolutePath());
        }

        return foundFiles.size();
    }

    private void collectRoots() {
        int api = Build.VERSION.SDK_INT;

        StorageLocations.StorageLocationBase fixedLocations = new StorageLocations.FixedStorageLocations(context);
        roots.addAll(fixedLocations.getLocations());

        if (api >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Any exception from the XML-based lookup is swallowed, and the scan goes on with the
            // roots gathered so far.
            try {
                StorageLocations.StorageLocationBase xmlLocations = new StorageLocations.XmlStorageLocations(context);
                xmlLocations.refresh(roots);
                roots.addAll(xmlLocations.getLocations());
            } catch (Exception e) {
            }
        }

        // On API 19+ the primary storage list replaces the collected roots.
        if (api >= Build.VERSION_CODES.KITKAT) {
            StorageLocations.StorageLocationBase primaryLocations = new StorageLocations.PrimaryStorageLocations(context);
            primaryLocations.refresh(roots);
            roots = primaryLocations.getLocations();
        }
    }

    @Override
    public int count() {
        // Example: 5 superclass items and 120 files found under the roots give a total of 125.
        int total = super.count();
        collectRoots();
        total += collectFiles();
        return total;
    }

    @Override
    public void scan(Listener listener) throws AvException {
        if (superPhase)
            super.scan(listener);
        else {
            // File-phase items carry only the path, with no package name, unlike SingleFileScan.
            AppInfo appInfo = new AppInfo(currentPath);

            listener.accept(new ScanEvent(appInfo, engine.scanJson(currentPath)));
        }
    }

    @Override
    public boolean hasNext() {
        return (super.hasNext() || fileIndex < foundFiles.size());
    }

    // Items of the superclass are scanned first, then the collected files.
    @Override
    public void next() {
        if (super.hasNext()) {
            superPhase = true;
            super.next();
        } else if (hasNext()) {
            superPhase = false;
            // fileIndex only ever moves forward, so each collected path is handed out once.
            currentPath = foundFiles.get(fileIndex++);
        }
    }

    @Override
    public String getTitle() {
        Context ctx = context;
        if (ctx == null) {
            ctx = SecurityApplication.getAppContext();
        }
        return ctx.getResources().getString(R.string.full_scan);

    }

    @Override
    public int getKind() {
        // Kind 1 marks a full scan; SingleFileScan reports 2.
        return 1;
    }
}
