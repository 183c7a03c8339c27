package app.dialog;

import app.core.TransitCheckApplication;

import java.io.File;

/**
 * Maps one form id to its picture folders under the app's external files directory, in
 * forms/F<id>/S<section>/M<module>/<name>.jpg.
 */
public class FormFiles {

    private final String formId;

    public FormFiles(String formId) {
        this.formId = formId;
    }

    /**
     * Children that contain entries are emptied recursively. Files and empty folders are deleted
     * directly. The first direct delete that fails stops the loop and returns false, leaving the
     * remaining items in place.
     */
    private boolean deleteRecursive(File file, String[] itemList) {

        // Remove the directory and its contents.
        for (String item : itemList) {

            File childFile = new File(file, item);
            if (childFile.list() != null && childFile.list().length > 0) {
                deleteRecursive(childFile, childFile.list());
            } else if (!new File(file, item).delete()) {
                return false;
            }
        }

        // Finally delete the directory itself.
        return file.delete();
    }

    /*
     * Example paths produced:
     *     - F3                        full form
     *     - F3/S3                     section 3
     *     - F3/S3/M4                  module 4 in section 3
     *     - F3/S3/M4/name.jpg         file "name" in module 4
     */
    private String buildPath(String sectionKey, String moduleKey, String fileName) {

        // Keys that are null are skipped, so a module may appear without a section. With formId
        // "3", sectionKey "2", moduleKey "4" and fileName "front", the path is F3/S2/M4/front.jpg.
        String path = "F" + formId;

        if (sectionKey != null) {
            path += "/S" + sectionKey;
        }

        if (moduleKey != null) {
            path += "/M" + moduleKey;
        }

        if (fileName != null) {
            path += "/" + fileName + ".jpg";
        }

        return path;
    }

    private static File resolveFile(String relativePath) {
        // Every path is placed under the forms folder of the external files directory.
        return new File(TransitCheckApplication.getInstance().getExternalFilesDir(null), "/forms/" + relativePath);
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    public static File getFormsDir() {
        return new File(TransitCheckApplication.getInstance().getExternalFilesDir(null), "/forms/");
    }

    /**
     * Removes every file ever stored for this form, regardless of section or
     * module.
     */
    public Boolean clearAll() {

        // Returns false when the form folder is missing or is not a directory. An empty folder is
        // just deleted and returns true.
        File file = resolveFile(buildPath(null, null, null));
        String[] itemList = file.list();
        return itemList != null && deleteRecursive(file, itemList);
    }

    /**
     * Removes every file stored under the given module within the given section.
     */
    public Boolean clearModule(String sectionKey, String moduleKey) {

        File file = resolveFile(buildPath(sectionKey, moduleKey, null));
        String[] itemList = file.list();
        return itemList != null && deleteRecursive(file, itemList);
    }

    /**
     * Removes the single .jpg file with the given name under the given section
     * and module.
     */
    public Boolean deleteFile(String sectionKey, String moduleKey, String fileName) {

        File file = resolveFile(buildPath(sectionKey, moduleKey, fileName));
        // The ".jpg" suffix is added here, so callers pass the bare name. Returns false when the
        // file does not exist.
        return file.delete();
    }

    /**
     * Removes every file stored under the given section, across all modules.
     */
    public Boolean clearSection(String sectionKey) {

        File file = resolveFile(buildPath(sectionKey, null, null));
        String[] itemList = file.list();
        return itemList != null && deleteRecursive(file, itemList);
    }

    public File getFormDir() {
        return new File(resolveFile(buildPath(null, null, null)), "");
    }

    public File getModuleDir(String sectionKey, String moduleKey) {
        return resolveFile(buildPath(sectionKey, moduleKey, null));
    }

    public File getPageFile(String sectionKey, String moduleKey, String fileName) {
        return resolveFile(buildPath(sectionKey, moduleKey, fileName));
    }

    public File getSectionDir(String sectionKey) {
        return resolveFile(buildPath(sectionKey, null, null));
    }

    public File getSignatureDir() {
        return new File(resolveFile(buildPath(null, null, null)), "/signature/");
    }

    /**
     * Takes a full path, not a name relative to the form folder.
     */
    public Boolean fileExists(String filename) {
        return new File(filename).exists();
    }
}
