package com.daldedor.lib;

import android.content.Context;

import java.io.File;

public class FileFunctions {

    /**
     * Replaces the app file strExistingFilename with strNewFilename, both in the app's files
     * folder. Returns false, leaving the existing file in place, when there is no new file.
     */
    public static boolean replaceExistingWithNew(String strExistingFilename, String strNewFilename, Context objContext) {
        File objNewFile = new File(objContext.getFilesDir(), strNewFilename);
        if (!objNewFile.exists()) {
            return false;
        }
        File objExistingFile = new File(objContext.getFilesDir(), strExistingFilename);
        if (objExistingFile.exists() && !objExistingFile.delete()) {
            return false;
        }
        return objNewFile.renameTo(objExistingFile);
    }
}
