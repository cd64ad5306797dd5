/*
 * Plain JUnit tests of ZipHandler in a temporary folder. One compresses a nested folder with a
 * progress listener, reads the archive's entries and sizes, and extracts it into a unique sibling
 * folder. The other checks that a missing source, or an entry that climbs out of the target, is
 * refused.
 */
package com.dalrivo

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZipHandlerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun compressedFolderComesBackWhole() {
        val source = tmp.newFolder("carpeta")
        File(source, "a.txt").writeText("hola")
        // The seeded bytes are the same on every run, so a mismatch is always reproducible.
        val bytes = randomBytes(20_000)
        File(source, "d/e").mkdirs()
        File(source, "d/e/b.bin").writeBytes(bytes)
        val zip = File(tmp.root, "carpeta.zip")
        val percents = mutableListOf<Int>()
        val listener = object : ZipHandler.ProgressListener {
            override fun onProgress(progress: ZipHandler.ZipProgress) { percents.add(progress.percentComplete) }
        }
        assertTrue(ZipHandler.compressDirectory(source.path, zip.path, ResourceThrottler(100), listener).isSuccess)
        assertEquals(100, percents.last())
        // Progress must end at 100 and never go down.
        assertEquals(percents.sorted(), percents)

        val info = ZipHandler.getZipInfo(zip.path)!!
        // Only the two files are named, with their relative paths, and no directory entries.
        assertEquals(setOf("a.txt", "d/e/b.bin"), info.entries.map { it.first }.toSet())
        // 4 bytes of "hola" plus 20,000 random bytes give 20,004.
        assertEquals(4L + bytes.size, info.uncompressedSize)

        // "carpeta" already exists as the source, so the first free name is "carpeta_1".
        val target = ZipHandler.ensureUniqueFolder(tmp.root.path, "carpeta")
        assertEquals(File(tmp.root, "carpeta_1").absolutePath, target)
        assertTrue(ZipHandler.extractZip(zip.path, target, ResourceThrottler(100)).isSuccess)
        assertEquals("hola", File(target, "a.txt").readText())
        assertTrue(File(target, "d/e/b.bin").readBytes().contentEquals(bytes))
        // A successful extraction leaves no zip file behind.
        assertFalse(zip.exists())
        // A heap that may still grow is no memory pressure
        assertEquals(0L, ResourceThrottler(100).getPauseDurationMs())
    }

    @Test
    fun missingSourceAndClimbingEntriesAreRefused() {
        assertTrue(ZipHandler.compressDirectory(File(tmp.root, "nada").path, File(tmp.root, "x.zip").path, ResourceThrottler()).isFailure)

        val zip = File(tmp.root, "malo.zip")
        ZipOutputStream(zip.outputStream()).use {
            // "../fuera.txt" would land in tmp.root, one level above the target.
            it.putNextEntry(ZipEntry("../fuera.txt"))
            it.write("x".toByteArray())
            it.closeEntry()
        }
        val target = tmp.newFolder("destino")
        assertTrue(ZipHandler.extractZip(zip.path, target.path, ResourceThrottler(100)).isFailure)
        // Failing must also mean nothing was written outside the target.
        assertFalse(File(tmp.root, "fuera.txt").exists())
    }
}
