/*
 * Turns a picked image into a centred square JPEG no larger than 512 px under cacheDir/uploads, or
 * null on failure. ImageUtil.prepare is called first with 1024, and the file it returns is
 * decoded, cropped, scaled down and compressed at quality 88. That intermediate file is deleted in
 * finally whatever the outcome, and any exception or OutOfMemoryError yields null.
 */
package com.pelnotix.staff.ui.groupnew

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.pelnotix.staff.media.ImageUtil
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Обрезает снимок в квадрат → не больше 512px → JPEG в cacheDir/uploads.
 * Возвращает итоговый файл, или null при неудаче.
 */
object NewGroupPhoto {

    /** Максимальная сторона итогового квадрата. */
    private const val SIDE = 512

    fun prepare(ctx: Context, uri: Uri): File? {
        val scaled = ImageUtil.prepare(ctx, uri, 1024) ?: return null
        return try {
            val src = BitmapFactory.decodeFile(scaled.file.absolutePath) ?: return null
            val edge = minOf(src.width, src.height)
            if (edge <= 0) return null
            // For an 800×600 image, edge is 600 and the crop starts at x=100, y=0.
            val cropped = Bitmap.createBitmap(
                src,
                (src.width - edge) / 2,
                (src.height - edge) / 2,
                edge,
                edge,
            )
            // Squares of 512 px or less keep their size and are never upscaled.
            val square = if (edge > SIDE) {
                Bitmap.createScaledBitmap(cropped, SIDE, SIDE, true)
            } else {
                cropped
            }
            val dir = File(ctx.cacheDir, "uploads").apply { mkdirs() }
            // Only the first eight characters of a random UUID go into the name.
            val out = File(dir, "group-${UUID.randomUUID().toString().take(8)}.jpg")
            FileOutputStream(out).use { stream ->
                square.compress(Bitmap.CompressFormat.JPEG, 88, stream)
            }
            out
        } catch (_: Exception) {
            null
        } catch (_: OutOfMemoryError) {
            null
        } finally {
            // Промежуточный файл больше не нужен.
            try {
                scaled.file.delete()
            } catch (_: Exception) {
            }
        }
    }
}
