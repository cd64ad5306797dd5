/*
 * Serves a folder over HTTP with NanoHTTPD, either from a file-system path or, when built with the
 * second constructor, from a Storage Access Framework tree. Every request enters serve. It
 * rewrites a bare "/" to "/index.html" and URL-decodes the path. SAF requests are then resolved by
 * walking child names down from the tree root, while file requests are resolved under rootDir and
 * checked by canonical path. Both modes reply in the same ways: an HTML listing with directories
 * first, a whole file with Last-Modified, or a 206 slice when a "range" header or parameter is
 * present. File-system requests are also kept in a capped in-memory log that other threads read or
 * clear through getLog and clearLog.
 */
package com.dalrivo

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.documentfile.provider.DocumentFile
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The primary constructor serves rootDir from the file system. The secondary one still passes its
 * path on as rootDir, but it sends every request to the SAF tree instead.
 */
class WebServer(port: Int, private val rootDir: String) : NanoHTTPD(port) {
    
    // Additional properties for SAF support
    private var useSaf = false
    /**
     * Both stay null in file mode, and they are only read after useSaf has been checked, so file
     * requests never touch them.
     */
    private var safUri: Uri? = null
    private var safContext: Context? = null
    
    // Constructor for SAF support
    constructor(port: Int, folderPath: String, folderUri: Uri, context: Context) : this(port, folderPath) {
        // All three are set together, so safUri is non-null whenever useSaf is true, which the
        // safUri!! in serveSaf relies on.
        this.useSaf = true
        this.safUri = folderUri
        this.safContext = context
    }
    
    companion object {
        /**
         * Keys are lowercase extensions without the dot, and getMimeType lowercases before the
         * lookup, so "PHOTO.JPG" finds "jpg". The "html" entry also types every generated error
         * page and listing.
         */
        private val MIME_TYPES = mapOf(
            "html" to "text/html",
            "htm" to "text/html",
            "css" to "text/css",
            "js" to "application/javascript",
            "json" to "application/json",
            "xml" to "application/xml",
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "gif" to "image/gif",
            "svg" to "image/svg+xml",
            "ico" to "image/x-icon",
            "webp" to "image/webp",
            "pdf" to "application/pdf",
            "zip" to "application/zip",
            "txt" to "text/plain",
            "log" to "text/plain",
            "md" to "text/markdown",
            "csv" to "text/csv",
            "mp3" to "audio/mpeg",
            "wav" to "audio/wav",
            "ogg" to "audio/ogg",
            "mp4" to "video/mp4",
            "webm" to "video/webm",
            "avi" to "video/x-msvideo",
            "woff" to "font/woff",
            "woff2" to "font/woff2",
            "ttf" to "font/ttf",
            "otf" to "font/otf"
        )
    }
    
    /**
     * Holds the newest entry at index 0 and never more than 100 entries. Its monitor is the one
     * lock for the log and for dateFormat, so serve, getLog and clearLog all synchronize on it.
     */
    private val logMessages = mutableListOf<String>()
    /**
     * A single formatter is shared by all requests for log timestamps, used under the log's lock
     * like the log itself, since each request has its own thread. Listings create their own
     * formatters per entry.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    
    /**
     * The order of steps matters. The root rewrite looks at the raw, undecoded path, and decoding
     * comes next. SAF mode leaves before any logging or file checks. Only then is the file
     * resolved, logged, checked for existence and checked for staying under rootDir.
     */
    override fun serve(session: IHTTPSession): Response {
        // Formatted before any branch, but only the log entry built below uses it.
        val timestamp = synchronized(logMessages) { dateFormat.format(Date()) }
        var uri = session.uri
        
        // Handle root
        if (uri == "/" && (useSaf || File(rootDir, "index.html").exists())) {
            // "/" maps to index.html before decoding, so only a literal "/" is rewritten; a
            // folder without one gets its listing.
            uri = "/index.html"
        }
        
        // URL decode
        uri = URLDecoder.decode(uri, "UTF-8")
        
        // Handle SAF mode
        if (useSaf) {
            // SAF requests return here, so they are not added to logMessages and skip the
            // canonical-path check. They are resolved only by walking down from the tree root by
            // child name.
            return serveSaf(session, uri)
        }
        
        // Build file path
        val file = File(rootDir, uri)
        
        // Log request
        val clientIp = session.remoteIpAddress
        val method = session.method
        // The entry holds the timestamp, method, decoded path and client address, for example
        // "[GET] /docs/a.pdf from" followed by the address, after the time.
        val logEntry = "$timestamp [$method] $uri from $clientIp"
        synchronized(logMessages) {
            // The entry is inserted at the front and the oldest is dropped from the back, so when
            // the 101st entry arrives the list returns to 100.
            logMessages.add(0, logEntry)
            if (logMessages.size > 100) {
                logMessages.removeAt(logMessages.size - 1)
            }
        }
        
        // Check if file exists
        if (!file.exists()) {
            // A missing file gets this page before the containment check below runs.
            val html = "<html><head><title>404 Not Found</title></head><body><h1>404 Not Found</h1><p>The requested URL was not found on this server.</p></body></html>"
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                MIME_TYPES["html"],
                html
            )
        }
        
        // Check if path is within root (security)
        val canonicalPath = file.canonicalPath
        // rootDir is compared as given, so it has to match the folder's canonical form or requests
        // are refused. With rootDir "/sdcard/www", "/sdcard/www/a.html" passes, and
        // "/sdcard/www2/a.html" fails because the prefix carries the trailing "/". A path that
        // resolves to rootDir itself passes the first test.
        if (canonicalPath != rootDir && !canonicalPath.startsWith(rootDir.trimEnd('/') + "/")) {
            val html = "<html><head><title>403 Forbidden</title></head><body><h1>403 Forbidden</h1><p>Access denied.</p></body></html>"
            return newFixedLengthResponse(
                Response.Status.FORBIDDEN,
                MIME_TYPES["html"],
                html
            )
        }
        
        // Directories go to serveDirectory, which prefers their index.html. Anything else is
        // streamed by serveFile with the session, so a Range can apply.
        return if (file.isDirectory) {
            serveDirectory(file, uri)
        } else {
            serveFile(file, session)
        }
    }
    
    /**
     * Serve files from SAF (Storage Access Framework)
     */
    private fun serveSaf(session: IHTTPSession, uri: String): Response {
        // A null context yields 500 before safUri is used.
        val context = safContext ?: return newFixedLengthResponse(
            Response.Status.INTERNAL_ERROR,
            MIME_TYPES["html"],
            "<html><body><h1>500 Internal Error</h1><p>Context not available</p></body></html>"
        )
        
        // A null from fromTreeUri means no tree document could be built, and that is answered as
        // 404.
        val rootDocFile = DocumentFile.fromTreeUri(context, safUri!!) ?: return newFixedLengthResponse(
            Response.Status.NOT_FOUND,
            MIME_TYPES["html"],
            "<html><head><title>404 Not Found</title></head><body><h1>404 Not Found</h1><p>Document not found</p></body></html>"
        )
        
        // Navigate to the requested path
        val pathParts = uri.trim('/').split("/").filter { it.isNotEmpty() }
        // Splitting and dropping empty parts turns "/a//b.txt/" into ["a", "b.txt"]. With no
        // parts, the walk is skipped and the root document itself is served.
        var currentDoc: DocumentFile? = rootDocFile
        
        for (part in pathParts) {
            val files = currentDoc?.listFiles() ?: break
            // Each segment lists the whole current directory and takes the first child whose name
            // equals the part exactly, case included. A miss leaves currentDoc null and stops the
            // walk.
            currentDoc = files.find { it.name == part }
            if (currentDoc == null) break
        }
        
        // Null here means some segment had no matching child. The decoded path is HTML-encoded
        // before it goes into the page.
        if (currentDoc == null) {
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                MIME_TYPES["html"],
                "<html><head><title>404 Not Found</title></head><body><h1>404 Not Found</h1><p>File not found: ${TextUtils.htmlEncode(uri)}</p></body></html>"
            )
        }
        
        return when {
            // A document that DocumentFile reports as neither a directory nor a file gets 404.
            currentDoc.isDirectory -> serveSafDirectory(session, currentDoc, uri)
            currentDoc.isFile -> serveSafFile(session, currentDoc)
            else -> newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                MIME_TYPES["html"],
                "<html><head><title>404 Not Found</title></head><body><h1>404 Not Found</h1><p>Unknown file type</p></body></html>"
            )
        }
    }
    
    /**
     * Serve directory listing from SAF
     */
    private fun serveSafDirectory(session: IHTTPSession, dirDoc: DocumentFile, path: String): Response {
        // A null listing gets 500. Otherwise entries are sorted on !isDirectory, where false comes
        // before true, so directories lead. Within each group names compare lowercased, and a
        // missing name counts as empty, so it sorts first.
        val files = dirDoc.listFiles()
        if (files == null) {
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_TYPES["html"],
                "<html><body><h1>500 Internal Server Error</h1></body></html>"
            )
        }
        
        // Sort files: directories first, then alphabetically
        val sortedFiles = files.sortedWith(
            compareBy<DocumentFile> { !it.isDirectory }
                .thenBy { it.name?.lowercase() ?: "" }
        )
        
        val html = buildString {
            // This shadows the parameter, so from here on the path is HTML-encoded. The title, the
            // heading, the "/" check, the parent link and the hrefs all use the encoded form.
            val path = TextUtils.htmlEncode(path)
            append("""
                <!DOCTYPE html>
                <html>
                <head>
                    <meta charset="utf-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1">
                    <title>Index of $path</title>
                    <style>
                        * { box-sizing: border-box; margin: 0; padding: 0; }
                        body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; background: #1a1a2e; color: #eee; padding: 20px; }
                        h1 { color: #00f0ff; margin-bottom: 20px; font-size: 1.5em; }
                        table { width: 100%; border-collapse: collapse; }
                        th, td { text-align: left; padding: 10px; border-bottom: 1px solid #333; }
                        th { background: #16213e; color: #00ff88; }
                        tr:hover { background: #16213e; }
                        a { color: #00f0ff; text-decoration: none; }
                        a:hover { text-decoration: underline; }
                        .icon { margin-right: 8px; }
                        .size { text-align: right; color: #888; }
                        .parent { color: #ff00f0; }
                        @media (max-width: 600px) { th.size, td.size { display: none; } }
                    </style>
                </head>
                <body>
                    <h1>Index of $path</h1>
                    <table>
                        <thead>
                            <tr>
                                <th>Name</th>
                                <th>Last Modified</th>
                                <th class="size">Size</th>
                            </tr>
                        </thead>
                        <tbody>
            """.trimIndent())
            
            // Parent directory link
            if (path != "/") {
                // The parent is derived from the request path. "/a/b" links to "/a/", and "/a",
                // whose parent is "/", links to "/".
                val parentPath = File(path).parent ?: ""
                // Trimming the parent's trailing slash before adding one keeps a parent of "/"
                // from becoming "//". An empty parent also ends up as "/".
                append("""
                            <tr>
                                <td><a href="${parentPath.trimEnd('/')}/" class="parent">📁 Parent Directory</a></td>
                                <td>-</td>
                                <td class="size">-</td>
                            </tr>
                """.trimIndent())
            }
            
            for (file in sortedFiles) {
                val icon = if (file.isDirectory) "📁" else "📄"
                // A document with no name is shown as "unknown" and linked as "unknown".
                val name = TextUtils.htmlEncode(file.name ?: "unknown")
                // At root, entries link as "/name". Elsewhere they link as "path/name", built from
                // the URL-encoded name.
                val link = Uri.encode(file.name ?: "unknown")
                val href = if (path == "/") "/$link" else "$path/$link"
                // A new formatter is made per entry, in the device's default locale and time zone,
                // with minute precision.
                val lastMod = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(file.lastModified()))
                // Directories show "-". Files go through formatFileSize, so 1536 bytes shows as "1
                // KB".
                val size = if (file.isDirectory) "-" else formatFileSize(file.length())
                
                append("""
                            <tr>
                                <td><a href="$href">$icon $name</a></td>
                                <td>$lastMod</td>
                                <td class="size">$size</td>
                            </tr>
                """.trimIndent())
            }
            
            append("""
                        </tbody>
                    </table>
                    <p style="margin-top: 20px; color: #666; font-size: 0.8em;">
                        Served by WiFi Mesh WebServer (SAF)
                    </p>
                </body>
                </html>
            """.trimIndent())
        }
        
        return newFixedLengthResponse(Response.Status.OK, MIME_TYPES["html"], html)
    }
    
    /**
     * Serve a file from SAF
     */
    private fun serveSafFile(session: IHTTPSession, fileDoc: DocumentFile): Response {
        // A nameless document is typed as "file", which has no extension, so it is sent as
        // application/octet-stream.
        val fileName = fileDoc.name ?: "file"
        val mimeType = getMimeType(fileName)
        // The length is read once here and passed to the range path, so both paths use the same
        // size.
        val fileSize = fileDoc.length()
        
        return try {
            val context = safContext ?: throw IOException("Context not available")
            
            // Check for range request
            if (session.headers.containsKey("range") || session.parameters.containsKey("range")) {
                // Returning from inside the try means Last-Modified is not added to partial
                // responses. The partial path adds its own Accept-Ranges.
                return serveSafPartialFile(session, fileDoc, mimeType, fileSize)
            }
            
            // Stream file content
            val inputStream = context.contentResolver.openInputStream(fileDoc.uri) 
                ?: throw IOException("Cannot open file")
            
            // The size is taken from DocumentFile.length() before the stream is opened, and it is
            // sent as Content-Length with a body of that length.
            val response = newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, fileSize)
            response.addHeader("Accept-Ranges", "bytes")
            
            // Add last modified header
            val lastModified = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).apply {
                // The date uses the RFC 1123 form that HTTP dates use, in GMT, with English day
                // and month names from Locale.US.
                timeZone = TimeZone.getTimeZone("GMT")
            }.format(Date(fileDoc.lastModified()))
            response.addHeader("Last-Modified", lastModified)
            
            response
        } catch (e: IOException) {
            // Open failures, including a missing context, become 500 with the exception message in
            // the page.
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_TYPES["html"],
                "<html><body><h1>500 Internal Server Error</h1><p>${e.message}</p></body></html>"
            )
        }
    }
    
    /**
     * Serve partial file content for SAF (Range requests)
     */
    private fun serveSafPartialFile(session: IHTTPSession, fileDoc: DocumentFile, mimeType: String, fileSize: Long): Response {
        // The range value comes from the Range header, else from the "range" parameter. Without a
        // value, the full file is served.
        val rangeHeader = session.headers["range"] ?: session.parameters["range"]?.get(0) ?: return serveSafFile(session, fileDoc)
        
        // Parse range header (format: bytes=start-end)
        val rangeMatch = Regex("""bytes=(\d*)-(\d*)""").find(rangeHeader) ?: return newFixedLengthResponse(
            Response.Status.BAD_REQUEST,
            mimeType,
            "Invalid range"
        )
        
        // A missing end means the last byte, and a missing start makes the end a count from the
        // end. With fileSize 1000, "bytes=500-" gives 500..999 and "bytes=-200" gives 800..999,
        // the last 200 bytes.
        val start = rangeMatch.groupValues[1].toLongOrNull() ?: maxOf(0L, fileSize - (rangeMatch.groupValues[2].toLongOrNull() ?: fileSize))
        // Only the first range of a header is parsed, because the regex uses find, so for
        // "bytes=0-99,200-299" just 0..99 is sent. When a start is given, the end is the second
        // number or else the last byte, so "bytes=0-99" gives 0..99.
        val end = if (rangeMatch.groupValues[1].isEmpty()) fileSize - 1 else rangeMatch.groupValues[2].toLongOrNull() ?: (fileSize - 1)
        
        // Clamping shrinks an end past the file to the last byte. With 1000 bytes,
        // "bytes=900-5000" serves 900..999. The start is clamped the same way.
        val actualEnd = minOf(end, fileSize - 1)
        val actualStart = minOf(start, fileSize - 1)
        
        // With fileSize above zero, the clamped start is always below fileSize, so a reversed
        // range such as "bytes=600-100" is the case that reaches 416.
        if (actualStart >= fileSize || actualEnd < actualStart) {
            return newFixedLengthResponse(
                Response.Status.RANGE_NOT_SATISFIABLE,
                mimeType,
                "Range not satisfiable"
            )
        }
        
        return try {
            val context = safContext ?: throw IOException("Context not available")
            // A new stream is opened for this request and positioned by the skip below before it
            // is handed to the response.
            val inputStream = context.contentResolver.openInputStream(fileDoc.uri) 
                ?: throw IOException("Cannot open file")
            
            // Skip to start position
            inputStream.skip(actualStart)
            
            // The bounds are inclusive, hence the +1: 800..999 is 200 bytes.
            val contentLength = actualEnd - actualStart + 1
            
            // Fixed length, so that only the range is sent and not the rest of the stream; it sends
            // Content-Length itself
            val response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, inputStream, contentLength)
            // Content-Range reports the clamped bounds and the full size, for example "bytes
            // 800-999/1000".
            response.addHeader("Content-Range", "bytes $actualStart-$actualEnd/$fileSize")
            response.addHeader("Accept-Ranges", "bytes")
            
            response
        } catch (e: IOException) {
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_TYPES["html"],
                "<html><body><h1>500 Internal Server Error</h1><p>${e.message}</p></body></html>"
            )
        }
    }
    
    /**
     * Mirrors serveSafDirectory for java.io.File, except that a readable index.html in the folder
     * is served instead of a listing.
     */
    private fun serveDirectory(dir: File, path: String): Response {
        // Check for index.html
        val indexFile = File(dir, "index.html")
        // index.html is served with a null session, so any Range on the request is ignored and the
        // whole file is sent.
        if (indexFile.exists() && indexFile.canRead()) {
            return serveFile(indexFile, null)
        }
        
        // Generate directory listing
        val files = dir.listFiles()
        // listFiles returns null for a path it cannot list, and that becomes 500. The sort below
        // puts directories first, then names compared lowercased.
        if (files == null) {
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_TYPES["html"],
                "<html><body><h1>500 Internal Server Error</h1></body></html>"
            )
        }
        
        // Sort files: directories first, then alphabetically
        val sortedFiles = files.sortedWith(
            compareBy<File> { !it.isDirectory }
                .thenBy { it.name.lowercase() }
        )
        
        val html = buildString {
            // As in the SAF listing, the path is HTML-encoded from here on for every use,
            // including the "/" comparison.
            val path = TextUtils.htmlEncode(path)
            append("""
                <!DOCTYPE html>
                <html>
                <head>
                    <meta charset="utf-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1">
                    <title>Index of $path</title>
                    <style>
                        * { box-sizing: border-box; margin: 0; padding: 0; }
                        body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; background: #1a1a2e; color: #eee; padding: 20px; }
                        h1 { color: #00f0ff; margin-bottom: 20px; font-size: 1.5em; }
                        table { width: 100%; border-collapse: collapse; }
                        th, td { text-align: left; padding: 10px; border-bottom: 1px solid #333; }
                        th { background: #16213e; color: #00ff88; }
                        tr:hover { background: #16213e; }
                        a { color: #00f0ff; text-decoration: none; }
                        a:hover { text-decoration: underline; }
                        .icon { margin-right: 8px; }
                        .size { text-align: right; color: #888; }
                        .parent { color: #ff00f0; }
                        @media (max-width: 600px) { th.size, td.size { display: none; } }
                    </style>
                </head>
                <body>
                    <h1>Index of $path</h1>
                    <table>
                        <thead>
                            <tr>
                                <th>Name</th>
                                <th>Last Modified</th>
                                <th class="size">Size</th>
                            </tr>
                        </thead>
                        <tbody>
            """.trimIndent())
            
            // Parent directory link
            if (path != "/") {
                val parentPath = File(path).parent ?: ""
                append("""
                            <tr>
                                <td><a href="${parentPath.trimEnd('/')}/" class="parent">📁 Parent Directory</a></td>
                                <td>-</td>
                                <td class="size">-</td>
                            </tr>
                """.trimIndent())
            }
            
            for (file in sortedFiles) {
                val icon = if (file.isDirectory) "📁" else "📄"
                // File names are never null, unlike DocumentFile names, so no fallback is needed.
                val name = TextUtils.htmlEncode(file.name)
                // Links use the URL-encoded name appended to the encoded request path.
                val link = Uri.encode(file.name)
                val href = if (path == "/") "/$link" else "$path/$link"
                val lastMod = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(file.lastModified()))
                // Directories show "-". Files show whole units, so 5,000,000 bytes reads "4 MB".
                val size = if (file.isDirectory) "-" else formatFileSize(file.length())
                
                append("""
                            <tr>
                                <td><a href="$href">$icon $name</a></td>
                                <td>$lastMod</td>
                                <td class="size">$size</td>
                            </tr>
                """.trimIndent())
            }
            
            append("""
                        </tbody>
                    </table>
                    <p style="margin-top: 20px; color: #666; font-size: 0.8em;">
                        Served by WiFi Mesh WebServer
                    </p>
                </body>
                </html>
            """.trimIndent())
        }
        
        return newFixedLengthResponse(Response.Status.OK, MIME_TYPES["html"], html)
    }
    
    /**
     * session is null when this serves a folder's index.html or is the fallback from
     * servePartialFile, and a null session forces a whole-file reply.
     */
    private fun serveFile(file: File, session: IHTTPSession?): Response {
        val fileName = file.name
        val mimeType = getMimeType(fileName)
        
        return try {
            // Each branch opens its own stream from the file.
            val fileSize = file.length()
            
            // Check for range request
            val response = if (session != null && (session.headers.containsKey("range") || session.parameters.containsKey("range"))) {
                // servePartialFile runs inside this try, so a stream that fails to open there also
                // becomes 500. The headers below are added to whatever it returns, including its
                // 400 and 416 replies.
                servePartialFile(file, session, mimeType)
            } else {
                // A fixed-length response sends Content-Length itself
                newFixedLengthResponse(Response.Status.OK, mimeType, FileInputStream(file), fileSize)
            }
            
            // Add last modified header
            val lastModified = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
            }.format(Date(file.lastModified()))
            response.addHeader("Last-Modified", lastModified)
            response.addHeader("Accept-Ranges", "bytes")
            
            response
        } catch (e: IOException) {
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_TYPES["html"],
                "<html><body><h1>500 Internal Server Error</h1><p>${e.message}</p></body></html>"
            )
        }
    }
    
    private fun servePartialFile(file: File, session: IHTTPSession, mimeType: String): Response {
        // When a "range" key exists but yields no value, this falls back to the whole file with a
        // null session.
        val rangeHeader = session.headers["range"] ?: session.parameters["range"]?.get(0) ?: return serveFile(file, null)
        
        // Parse range header (format: bytes=start-end)
        val rangeMatch = Regex("""bytes=(\d*)-(\d*)""").find(rangeHeader) ?: return newFixedLengthResponse(
            Response.Status.BAD_REQUEST,
            mimeType,
            "Invalid range"
        )
        
        // The size is read again here rather than passed in from serveFile.
        val fileSize = file.length()
        // The same parsing as the SAF version. A missing end means fileSize - 1 and a missing start
        // takes the last bytes, and both are clamped to the last byte before the check below.
        val start = rangeMatch.groupValues[1].toLongOrNull() ?: maxOf(0L, fileSize - (rangeMatch.groupValues[2].toLongOrNull() ?: fileSize))
        val end = if (rangeMatch.groupValues[1].isEmpty()) fileSize - 1 else rangeMatch.groupValues[2].toLongOrNull() ?: (fileSize - 1)
        
        val actualEnd = minOf(end, fileSize - 1)
        val actualStart = minOf(start, fileSize - 1)
        
        if (actualStart >= fileSize || actualEnd < actualStart) {
            return newFixedLengthResponse(
                Response.Status.RANGE_NOT_SATISFIABLE,
                mimeType,
                "Range not satisfiable"
            )
        }
        
        // Opened without a try of its own, so an open failure propagates to serveFile's catch.
        val fis = FileInputStream(file)
        fis.skip(actualStart)
        
        val contentLength = actualEnd - actualStart + 1
        
        // Fixed length, so that only the range is sent and not the rest of the file; it sends
        // Content-Length itself
        val response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, fis, contentLength)
        // Accept-Ranges and Last-Modified are not set here, because serveFile adds both after this
        // returns.
        response.addHeader("Content-Range", "bytes $actualStart-$actualEnd/$fileSize")
        
        return response
    }
    
    private fun getMimeType(fileName: String): String {
        // The extension is whatever follows the last dot. "archive.tar.gz" gives "gz", which is
        // not in the map, and a name with no dot gives "". Both fall back to
        // application/octet-stream.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return MIME_TYPES[ext] ?: "application/octet-stream"
    }
    
    /**
     * Shows whole units by truncating division, with each unit 1024 times the last. 1023 gives
     * "1023 B", 1536 gives "1 KB" and 5,000,000 gives "4 MB". The constants are Int products, and
     * 1024 * 1024 * 1024 still fits in an Int.
     */
    private fun formatFileSize(size: Long): String {
        return when {
            size < 1024 -> "$size B"
            size < 1024 * 1024 -> "${size / 1024} KB"
            size < 1024 * 1024 * 1024 -> "${size / (1024 * 1024)} MB"
            else -> "${size / (1024 * 1024 * 1024)} GB"
        }
    }
    
    /**
     * Returns a copy made under the lock, newest first, so callers can iterate over it while
     * requests keep logging.
     */
    fun getLog(): List<String> = synchronized(logMessages) { logMessages.toList() }
    
    fun clearLog() {
        // Takes the same lock as serve's insert, so each entry lands either before the clear, and
        // is removed, or after it, and is kept.
        synchronized(logMessages) { logMessages.clear() }
    }
}
