package com.pelnotix.staff.ui.me

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.pelnotix.staff.media.ImageUtil
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.min

/**
 * Crops a picked image to a centred square, scales it down to at most 512px and writes it
 * as a JPEG (quality 88) into the cache's uploads folder.
 */
object AvatarUtil {
    private const val SIDE = 512

    /** Returns the cropped+resized file ready to upload, or null on failure. */
    fun prepare(
        ctx: Context,
        uri: Uri,
    ): File? {
        val prepared = ImageUtil.prepare(ctx, uri, maxDim = 1024) ?: return null
        return try {
            // Returning here still runs finally, so the intermediate file is deleted.
            val src = BitmapFactory.decodeFile(prepared.file.absolutePath) ?: return null

            val side = min(src.width, src.height)
            if (side <= 0) return null
            // For example, 1024x768 gives a side of 768, left 128 and top 0, which cuts the middle
            // square.
            val left = (src.width - side) / 2
            val top = (src.height - side) / 2
            var square = Bitmap.createBitmap(src, left, top, side, side)
            // Squares of 512px or smaller keep their size and are never scaled up.
            if (side > SIDE) {
                square = Bitmap.createScaledBitmap(square, SIDE, SIDE, true)
            }

            val out = File(File(ctx.cacheDir, "uploads"), "avatar-${UUID.randomUUID().toString().take(8)}.jpg")
            out.parentFile?.mkdirs()
            FileOutputStream(out).use { square.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            out
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        } finally {
            // The prepared JPEG is only a decode intermediate.
            try {
                prepared.file.delete()
            } catch (e: Exception) {
            }
        }
    }
}
