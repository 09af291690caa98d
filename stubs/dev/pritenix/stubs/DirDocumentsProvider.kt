/*
 * Serves plain directories as documents, with each document id being the file's absolute path.
 */
package dev.pritenix.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.buildDocumentUriUsingTree
import android.provider.DocumentsContract.getDocumentId
import java.io.File

/**
 * Stand-in for the device's document storage (the folder and file pickers' provider), which belongs to
 * the host, not to the app. Under Robolectric it serves plain directories through the documents
 * contract as far as DocumentFile's tree calls go; a document id is the file's absolute path. Register: Robolectric.setupContentProvider(DirDocumentsProvider::class.java, authority).
 * Not a DocumentsProvider: Robolectric hands ContentResolver.query(5 args) to the provider's 5-arg query, which
 * DocumentsProvider makes final and throwing ("Pre-Android-O query format not supported").
 */
class DirDocumentsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)).apply {
            val f = File(getDocumentId(uri))
            for (c in if (uri.lastPathSegment == "children") f.listFiles().orEmpty().asList() else listOf(f).filter { it.exists() })
                newRow().add(Document.COLUMN_DOCUMENT_ID, c.path).add(Document.COLUMN_DISPLAY_NAME, c.name)
                    .add(Document.COLUMN_MIME_TYPE, if (c.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
        }
    // DocumentsContract.createDocument/deleteDocument land here; "uri" is the hidden DocumentsContract.EXTRA_URI
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = extras!!.getParcelable("uri", Uri::class.java)!!
        val f = File(getDocumentId(uri))
        return when (method) {
            "android:createDocument" -> File(f, extras.getString(Document.COLUMN_DISPLAY_NAME)!!).let { c ->
                c.createNewFile(); Bundle().apply { putParcelable("uri", buildDocumentUriUsingTree(uri, c.path)) } }
            "android:deleteDocument" -> null.also { f.deleteRecursively() }
            else -> null
        }
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))
    /**
     * Returns null, unlike DocumentsProvider, whose getType gives the document's MIME type.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
