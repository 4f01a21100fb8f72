// Stand-in for androidx.core.content.FileProvider (androidx.core, served as an AAR only). It was
// written from this project's callers: AndroidAppUpdateChecker.kt (getUriForFile) and
// AndroidManifest.xml (the provider). Roots come from the provider's android.support.FILE_PROVIDER_PATHS
// meta-data, <cache-path> elements only (file_provider_paths.xml); the provider serves its files
// read-only to whoever was granted the uri (the package installer).
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * Resolves content uris to files under the provider's cache-path roots and back; unlike the
 * androidx FileProvider it reads no other root kinds, such as files-path or external-path, and it
 * skips the check that the provider is not exported and grants uri permissions.
 */
open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * Every file opens read-only, whatever the mode asks, where androidx honours write modes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileForUri(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment.orEmpty().substringAfterLast('.', ""))
            ?: "application/octet-stream"

    /**
     * Gives null, where androidx returns a cursor holding the file's display name and size.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")
    /**
     * Throws, where androidx deletes the file and returns 1 or 0.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external deletes")

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        /** content://[authority]/<root name>/<path of [file] under that root>. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .filter { path == it.value.path || path.startsWith(it.value.path + "/") }
                .maxByOrNull { it.value.path.length }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val relative = path.removePrefix(root.path).trimStart('/')
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(relative, "/")).build()
        }

        private fun fileForUri(context: Context, uri: Uri): File {
            val segments = uri.pathSegments
            val root = roots(context, uri.authority!!)[segments.firstOrNull()]
                ?: throw IllegalArgumentException("Unable to find configured root for $uri")
            val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
            if (!file.path.startsWith(root.path + "/")) throw SecurityException("Resolved path jumped beyond configured root")
            return file
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(context.packageManager, META_DATA_FILE_PROVIDER_PATHS)
                ?: throw IllegalArgumentException("Missing $META_DATA_FILE_PROVIDER_PATHS meta-data")
            val roots = mutableMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "cache-path") {
                    val name = parser.getAttributeValue(null, "name")
                    roots[name] = File(context.cacheDir, parser.getAttributeValue(null, "path").orEmpty()).canonicalFile
                }
            }
            return roots
        }
    }
}
