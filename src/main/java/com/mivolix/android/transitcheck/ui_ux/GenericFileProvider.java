package com.mivolix.android.transitcheck.ui_ux;

import androidx.core.content.FileProvider;

/**
 * This class is used as a default FileProvider for sharing files with other apps
 * using a Content URI.
 *
 */
public class GenericFileProvider extends FileProvider {
}
