/*
 * Builds template picture paths inside a template_pictures folder under the app's external files
 * directory. templateDirectory returns that folder, and pictureFile returns the stored file name
 * inside it. Neither method creates or checks anything on disk.
 */
package com.mivolix.android.transitcheck.support;

import com.mivolix.android.transitcheck.AppReve;

import java.io.File;

public class TemplatePictureFile {

    private final String fileName;

    public TemplatePictureFile(String fileName) {
        this.fileName = fileName;
    }

    public static File templateDirectory() {
        return new File(
            AppReve.getInstance2()
                .getExternalFilesDir(null),
            "/template_pictures/"
        );
    }

    public File pictureFile() {
        return new File(
            AppReve.getInstance2()
                .getExternalFilesDir(null),
            "/template_pictures/" +
                fileName
        );
    }

}
