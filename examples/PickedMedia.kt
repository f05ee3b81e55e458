/*
 * Serves one chosen file as a content provider: type lookups, queries and opens all answer with
 * [file], whatever URI is asked, and writes change nothing. The example host registers it under
 * the authority `media` and sets [file] before posting the picker's answer, so [URI] resolves
 * here.
 */
package com.sellero.health

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection

/** The system photo picker's provider, for the example host: offers the file the user picked as [URI]. */
class PickedMedia : ContentProvider() {
  /**
   * Must be set before any read, or reading it throws.
   */
  lateinit var file: File

  override fun onCreate() = true

  override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(file.name)

  /**
   * One row, name and size, whatever projection or selection is passed.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

  companion object {
    val URI: Uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1")
  }
}
