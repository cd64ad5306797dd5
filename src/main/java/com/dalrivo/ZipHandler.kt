/*
 * Zips a directory tree into one archive and unpacks an archive into a directory, both moving data
 * in chunks sized by the ResourceThrottler and calling its applyThrottle after every chunk, with
 * an optional ProgressListener notified as work advances. Compression first collects every regular
 * file to learn the total byte count, so its progress is byte-based. Extraction first opens the
 * archive as a ZipFile only to count entries, then streams it with ZipInputStream, so its progress
 * is entry-based. Both return a Result and turn any exception into a failure instead of throwing.
 * ensureUniqueFolder and getZipInfo stand alone and share no state with the rest.
 */
package com.dalrivo

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipHandler {
    
    /**
     * Progress callback for ZIP operations
     */
    interface ProgressListener {
        fun onProgress(progress: ZipProgress)
    }
    
    /**
     * In compressDirectory the byte fields hold byte counts, while in extractZip they hold entry
     * counts, so the meaning depends on which operation sent it.
     */
    data class ZipProgress(
        val bytesProcessed: Long,
        val totalBytes: Long,
        val currentFile: String,
        val percentComplete: Int
    )
    
    /**
     * Compress an entire folder to ZIP with rate limiting
     */
    fun compressDirectory(
        sourceDir: String,
        outputZip: String,
        throttler: ResourceThrottler,
        listener: ProgressListener? = null
    ): Result<String> {
        return try {
            val sourceFolder = File(sourceDir)
            if (!sourceFolder.exists() || !sourceFolder.isDirectory) {
                return Result.failure(Exception("Source directory does not exist: $sourceDir"))
            }
            
            // Only regular files are gathered, so empty directories get no entry in the archive.
            val files = collectFiles(sourceFolder)
            val totalBytes = files.sumOf { it.length() }
            var processedBytes = 0L
            
            ZipOutputStream(BufferedOutputStream(FileOutputStream(outputZip))).use { zos ->
                files.forEach { file ->
                    val relativePath = file.relativeTo(sourceFolder).path.replace("\\", "/")
                    // Zip entry names use forward slashes, so a Windows relative path such as
                    // sub\a.txt becomes sub/a.txt.
                    val entry = ZipEntry(relativePath)
                    entry.time = file.lastModified()
                    zos.putNextEntry(entry)
                    
                    // A path that is no longer a regular file when reached still gets an entry,
                    // left empty.
                    if (file.isFile) {
                        FileInputStream(file).use { fis ->
                            val buffer = ByteArray(throttler.getBufferSize())
                            var len: Int
                            
                            // The loop ends at end of stream, where read returns -1, and also if
                            // the buffer size is zero, since read then returns 0. The percentage
                            // is computed in Long, so 512 of 2048 bytes gives 25.
                            while (fis.read(buffer).also { len = it } > 0) {
                                zos.write(buffer, 0, len)
                                processedBytes += len
                                
                                // Apply rate limiting
                                throttler.applyThrottle()
                                
                                // Report progress
                                listener?.onProgress(
                                    ZipProgress(
                                        bytesProcessed = processedBytes,
                                        totalBytes = totalBytes,
                                        currentFile = relativePath,
                                        percentComplete = if (totalBytes > 0) {
                                            ((processedBytes * 100) / totalBytes).toInt()
                                        } else 0
                                    )
                                )
                            }
                        }
                    }
                    // Every entry is closed before the next putNextEntry, including entries that
                    // got no data.
                    zos.closeEntry()
                }
            }
            
            // Success carries the output path exactly as it was passed in.
            Result.success(outputZip)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Extract ZIP file with rate limiting
     */
    fun extractZip(
        zipFile: String,
        outputDir: String,
        throttler: ResourceThrottler,
        listener: ProgressListener? = null
    ): Result<String> {
        return try {
            val zipInputFile = File(zipFile)
            if (!zipInputFile.exists()) {
                return Result.failure(Exception("ZIP file does not exist: $zipFile"))
            }
            
            // The destination is not created here; the mkdirs calls below create it as entries are
            // written.
            val destinationDir = File(outputDir)
            
            // Closed once counted, so the delete below finds the archive free. Its size counts every
            // entry in the central directory, directories included, and is the denominator for the
            // per-entry percentage.
            val zipEntryCount = ZipFile(zipInputFile).use { it.size() }
            var extractedCount = 0
            
            ZipInputStream(BufferedInputStream(FileInputStream(zipInputFile))).use { zis ->
                var entry = zis.nextEntry
                
                while (entry != null) {
                    // Entry names are resolved against the destination, so they can hold path
                    // segments such as "..".
                    val file = File(destinationDir, entry.name)
                    
                    // Ensure target directory is within destination (prevent zip slip)
                    if (!file.canonicalPath.startsWith(destinationDir.canonicalPath + File.separator)) {
                        // Adding the separator stops a sibling such as /out2 from passing as
                        // inside /out. The exception reaches the catch, so files already written
                        // stay in place and the archive is not deleted.
                        throw IOException("Entry is outside of target dir: ${entry.name}")
                    }
                    
                    if (entry.isDirectory) {
                        file.mkdirs()
                    } else {
                        file.parentFile?.mkdirs()
                        
                        FileOutputStream(file).use { fos ->
                            val buffer = ByteArray(throttler.getBufferSize())
                            var len: Int
                            
                            // On a ZipInputStream, read returns -1 at the end of the current
                            // entry, not at the end of the whole archive.
                            while (zis.read(buffer).also { len = it } > 0) {
                                fos.write(buffer, 0, len)
                                
                                // Apply rate limiting
                                throttler.applyThrottle()
                            }
                        }
                        
                        // Set file timestamp
                        file.setLastModified(entry.time)
                    }
                    
                    // Directory entries are counted too, which matches zipEntryCount, so 3 of 4
                    // entries gives 75 percent.
                    extractedCount++
                    listener?.onProgress(
                        ZipProgress(
                            bytesProcessed = extractedCount.toLong(),
                            totalBytes = zipEntryCount.toLong(),
                            currentFile = entry.name,
                            percentComplete = if (zipEntryCount > 0) {
                                (extractedCount * 100) / zipEntryCount
                            } else 0
                        )
                    )
                    
                    zis.closeEntry()
                    // closeEntry skips any unread data, and nextEntry returns null after the last
                    // entry, which ends the loop.
                    entry = zis.nextEntry
                }
            }
            
            // Delete original ZIP after extraction
            zipInputFile.delete()
            
            // This point is reached, and the archive deleted, only when every entry was extracted
            // without an exception.
            Result.success(destinationDir.absolutePath)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Ensure unique folder name by appending timestamp or number
     */
    fun ensureUniqueFolder(basePath: String, folderName: String): String {
        // The bare folder name is tried first. When it exists, numbered suffixes follow: if docs
        // and docs_1 exist, docs_2 is created and returned.
        var targetDir = File(basePath, folderName)
        if (!targetDir.exists()) {
            targetDir.mkdirs()
            return targetDir.absolutePath
        }
        
        // Append number to make unique
        var counter = 1
        while (true) {
            val newName = "${folderName}_$counter"
            targetDir = File(basePath, newName)
            if (!targetDir.exists()) {
                targetDir.mkdirs()
                return targetDir.absolutePath
            }
            counter++
            
            // Prevent infinite loop (shouldn't happen in practice)
            if (counter > 1000) {
                // After docs_1000 is taken, the name falls back to a millisecond timestamp plus a
                // random four-digit number, and this name is not checked for existence.
                val newName = "${folderName}_${System.currentTimeMillis()}_${(1000..9999).random()}"
                targetDir = File(basePath, newName)
                targetDir.mkdirs()
                return targetDir.absolutePath
            }
        }
    }
    
    /**
     * Collect all files recursively from directory
     */
    private fun collectFiles(dir: File): List<File> {
        val files = mutableListOf<File>()
        collectFilesRecursive(dir, files)
        return files
    }
    
    /**
     * listFiles returns null for an unreadable directory, which is then skipped. Entry order
     * follows whatever order listFiles returns.
     */
    private fun collectFilesRecursive(dir: File, files: MutableList<File>) {
        dir.listFiles()?.forEach { file ->
            when {
                file.isFile -> files.add(file)
                file.isDirectory -> collectFilesRecursive(file, files)
            }
        }
    }
    
    /**
     * Get ZIP file information without extracting
     */
    fun getZipInfo(zipFile: String): ZipInfo? {
        return try {
            val file = File(zipFile)
            // Only the central directory is read here, so no entry is decompressed.
            val zip = ZipFile(file)
            
            val entries = mutableListOf<Pair<String, Long>>()
            var totalUncompressed = 0L
            
            zip.entries().asSequence().forEach { entry ->
                entries.add(entry.name to entry.size)
                // ZipEntry.size is -1 when the size is unknown, and that value is added to the
                // total as it stands.
                totalUncompressed += entry.size
            }
            
            zip.close()
            
            ZipInfo(
                fileName = file.name,
                fileCount = entries.size,
                compressedSize = file.length(),
                uncompressedSize = totalUncompressed,
                entries = entries
            )
        } catch (e: Exception) {
            // Any failure to open or read the archive results in null rather than an exception.
            null
        }
    }
    
    /**
     * fileCount includes directory entries, and compressedSize is the size of the archive file on
     * disk.
     */
    data class ZipInfo(
        val fileName: String,
        val fileCount: Int,
        val compressedSize: Long,
        val uncompressedSize: Long,
        val entries: List<Pair<String, Long>>
    )
}
