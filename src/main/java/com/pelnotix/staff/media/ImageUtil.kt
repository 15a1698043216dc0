package com.pelnotix.staff.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/** Picked and captured photos: made upright, scaled down and written as JPEGs for upload. */
object ImageUtil {
    /** A prepared JPEG in the cache's uploads folder. */
    class Prepared(val file: File)

    /**
     * Decodes [uri], turns it upright by its EXIF orientation, scales it so neither side exceeds
     * [maxDim] and writes it as a JPEG (quality 85) into the cache's "uploads" folder. Null when the
     * image can't be read. Does blocking IO — call off the main thread.
     */
    fun prepare(context: Context, uri: Uri, maxDim: Int = 1600): Prepared? = try {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Decodes at the largest power-of-two reduction that still keeps the longer side ≥ maxDim.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
        if (decoded == null) null else {
            val degrees = resolver.openInputStream(uri)?.use {
                ExifInterface(it).rotationDegrees
            } ?: 0
            val scale = minOf(1f, maxDim.toFloat() / maxOf(decoded.width, decoded.height))
            val matrix = Matrix().apply { postScale(scale, scale); postRotate(degrees.toFloat()) }
            val out = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            val dir = File(context.cacheDir, "uploads").apply { mkdirs() }
            val file = File(dir, "img-${UUID.randomUUID().toString().take(8)}.jpg")
            FileOutputStream(file).use { out.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            Prepared(file)
        }
    } catch (_: Exception) {
        null
    } catch (_: OutOfMemoryError) {
        null
    }

    /** A new empty file in the cache for the camera to write a photo into. */
    fun newCameraFile(context: Context): File {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        return File(dir, "photo-${UUID.randomUUID().toString().take(8)}.jpg")
    }
}
