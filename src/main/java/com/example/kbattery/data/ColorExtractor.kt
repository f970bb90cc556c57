/*
 * Derives a color palette from a bitmap. extractColors shrinks the image to 100x100 and samples
 * every fifth pixel on each axis, giving 20x20 = 400 samples. It groups those samples into up to
 * five k-means centroids, then chooses primary, secondary and tertiary colors from the centroids
 * by colorfulness and RGB distance. isDarkImage averages brightness separately over a 50x50 copy.
 * generateMaterialColors calls both on the same bitmap and combines the extracted accents with
 * fixed dark or light neutral colors. The object has no fields, but k-means starts from a random
 * shuffle, so repeated calls on one bitmap can return different colors.
 */
package com.example.kbattery.data

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.math.abs
import kotlin.math.sqrt

object ColorExtractor {
    
    fun extractColors(bitmap: Bitmap): ExtractedColors {
        // Scaling to a fixed 100x100 ignores aspect ratio and makes the sample count the same for
        // every input size.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true)
        val pixels = mutableListOf<Int>()
        
        // Sample pixels for color analysis
        for (x in 0 until scaledBitmap.width step 5) {
            for (y in 0 until scaledBitmap.height step 5) {
                pixels.add(scaledBitmap.getPixel(x, y))
            }
        }
        
        // Use K-means clustering for color extraction
        val dominantColors = kMeansClustering(pixels, 5)
        
        // The most colorful cluster becomes the primary color
        val primary = dominantColors.maxByOrNull { color ->
            colorfulness(color)
        } ?: pixels.first()
        
        // Picks the remaining centroid farthest from primary in RGB; the filter also drops any
        // duplicate equal to primary, and if nothing is left each channel of primary is scaled by
        // 0.8, e.g. 200 becomes 160.
        val secondary = dominantColors.filter { it != primary }.maxByOrNull { color ->
            colorDistance(color, primary)
        } ?: darken(primary, 0.8f)
        
        // Scores each remaining centroid by the mean of its colorfulness and its distance from
        // primary; with none left it falls back to primary moved 20% toward white.
        val tertiary = dominantColors.filter { it != primary && it != secondary }.maxByOrNull { color ->
            (colorfulness(color) + colorDistance(color, primary)) / 2
        } ?: lighten(primary, 1.2f)
        
        // Generate background and surface colors based on luminance
        val avgLuminance = pixels.map { brightness(it) }.average().toFloat()
        // A mean luma above 0.5 selects white background and near-white surface, otherwise black
        // and dark grey.
        val isLightTheme = avgLuminance > 0.5f
        
        val background = if (isLightTheme) {
            AndroidColor.WHITE
        } else {
            AndroidColor.BLACK
        }
        
        val surface = if (isLightTheme) {
            // Alpha 240 of 255 leaves the surface slightly translucent.
            AndroidColor.argb(240, 255, 255, 255)
        } else {
            AndroidColor.argb(240, 30, 30, 30)
        }
        
        return ExtractedColors(
            primary = Color(primary),
            secondary = Color(secondary),
            tertiary = Color(tertiary),
            background = Color(background),
            surface = Color(surface)
        )
    }
    
    private fun kMeansClustering(pixels: List<Int>, k: Int): List<Int> {
        // With k or fewer samples the distinct samples are returned as they are, so the result can
        // hold fewer than k colors.
        if (pixels.size <= k) return pixels.distinct()
        
        // Initialize centroids randomly from pixels
        var centroids = pixels.shuffled().take(k).toMutableList()
        
        // Run K-means for at most 20 iterations
        repeat(20) {
            // Assign each pixel to nearest centroid
            val clusters = List(k) { mutableListOf<Int>() }
            // Ties go to the lowest index, so a centroid that duplicates an earlier one never
            // receives pixels and keeps its value.
            pixels.forEach { pixel ->
                val nearest = centroids.indices.minByOrNull { i ->
                    colorDistance(pixel, centroids[i])
                } ?: 0
                clusters[nearest].add(pixel)
            }
            
            // Update centroids to the mean of clusters; empty clusters keep their centroid
            val newCentroids = clusters.mapIndexed { index, cluster ->
                if (cluster.isEmpty()) centroids[index]
                else averageColor(cluster)
            }
            
            // Check for convergence
            if (newCentroids == centroids) return centroids
            // Stops early once no centroid moves between rounds; lists compare element by element.
            centroids = newCentroids.toMutableList()
        }
        
        // After 20 rounds without convergence, the latest centroids are returned as they stand.
        return centroids
    }
    
    /**
     * Plain Euclidean RGB distance that ignores alpha; it ranges from 0 to about 441.7, the
     * distance between black and white.
     */
    private fun colorDistance(color1: Int, color2: Int): Float {
        val r1 = AndroidColor.red(color1)
        val g1 = AndroidColor.green(color1)
        val b1 = AndroidColor.blue(color1)
        val r2 = AndroidColor.red(color2)
        val g2 = AndroidColor.green(color2)
        val b2 = AndroidColor.blue(color2)
        
        return sqrt(
            ((r1 - r2) * (r1 - r2) + 
             (g1 - g2) * (g1 - g2) + 
             (b1 - b2) * (b1 - b2)).toFloat()
        )
    }
    
    private fun colorfulness(color: Int): Float {
        val r = AndroidColor.red(color)
        val g = AndroidColor.green(color)
        val b = AndroidColor.blue(color)
        
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        // max and min are the largest and smallest of the three channels, so this is the chroma.
        val chroma = max - min.toFloat()
        
        val rg = abs(r - g)
        
        // The largest pairwise channel difference always equals max minus min, so the result is
        // twice the chroma, from 0 for any grey to 510 for pure red (255, 0, 0).
        return chroma + maxOf(rg, abs(g - b), abs(b - r))
    }
    
    private fun brightness(color: Int): Float {
        val r = AndroidColor.red(color)
        val g = AndroidColor.green(color)
        val b = AndroidColor.blue(color)
        // Rec. 601 luma weights normalized to 0..1, e.g. white gives 1.0 and pure yellow gives
        // 0.886.
        return (0.299f * r + 0.587f * g + 0.114f * b) / 255f
    }
    
    private fun brightness(color: Color): Float {
        // Converts to ARGB first; alpha plays no part in the result.
        return brightness(color.toArgb())
    }
    
    private fun averageColor(colors: List<Int>): Int {
        // Not reached from kMeansClustering, which never averages an empty cluster.
        if (colors.isEmpty()) return AndroidColor.BLACK
        
        var r = 0
        var g = 0
        var b = 0
        
        colors.forEach { color ->
            r += AndroidColor.red(color)
            g += AndroidColor.green(color)
            b += AndroidColor.blue(color)
        }
        
        // Integer division truncates each channel mean, and the result is always fully opaque.
        return AndroidColor.rgb(
            r / colors.size,
            g / colors.size,
            b / colors.size
        )
    }
    
    private fun darken(color: Int, factor: Float): Int {
        // The clamp keeps channels in range when the factor is above 1.
        return AndroidColor.rgb(
            (AndroidColor.red(color) * factor).toInt().coerceIn(0, 255),
            (AndroidColor.green(color) * factor).toInt().coerceIn(0, 255),
            (AndroidColor.blue(color) * factor).toInt().coerceIn(0, 255)
        )
    }
    
    // Moves each channel towards 255 by (factor - 1) of the remaining distance
    private fun lighten(color: Int, factor: Float): Int {
        val r = AndroidColor.red(color)
        val g = AndroidColor.green(color)
        val b = AndroidColor.blue(color)
        // With factor 1.2 a channel of 100 becomes 100 + 155 * 0.2 = 131.
        return AndroidColor.rgb(
            (r + (255 - r) * (factor - 1)).toInt().coerceIn(0, 255),
            (g + (255 - g) * (factor - 1)).toInt().coerceIn(0, 255),
            (b + (255 - b) * (factor - 1)).toInt().coerceIn(0, 255)
        )
    }
    
    fun isDarkImage(bitmap: Bitmap): Boolean {
        // Steps of 3 over 0..49 give 17 positions per axis, 289 samples, so pixelCount is never
        // zero.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, true)
        var totalBrightness = 0f
        var pixelCount = 0
        
        for (x in 0 until scaledBitmap.width step 3) {
            for (y in 0 until scaledBitmap.height step 3) {
                val pixel = scaledBitmap.getPixel(x, y)
                totalBrightness += brightness(pixel)
                pixelCount++
            }
        }
        
        // The 0.4 threshold is separate from the 0.5 used in extractColors, so an image with mean
        // luma 0.45 gets a black extracted background but a light Material scheme.
        return (totalBrightness / pixelCount) < 0.4f
    }
    
    fun generateMaterialColors(bitmap: Bitmap): MaterialColorScheme {
        // Only the three accents are used; the extracted background and surface are ignored in
        // favor of the fixed neutrals below.
        val extracted = extractColors(bitmap)
        val isDark = isDarkImage(bitmap)
        
        // Each on-color is black when its accent has luma above 0.5, e.g. yellow, and white
        // otherwise; containers are the accent at alpha 0.3 here.
        return if (isDark) {
            MaterialColorScheme(
                primary = extracted.primary,
                onPrimary = if (brightness(extracted.primary) > 0.5f) Color.Black else Color.White,
                primaryContainer = extracted.primary.copy(alpha = 0.3f),
                onPrimaryContainer = extracted.primary,
                secondary = extracted.secondary,
                onSecondary = if (brightness(extracted.secondary) > 0.5f) Color.Black else Color.White,
                secondaryContainer = extracted.secondary.copy(alpha = 0.3f),
                onSecondaryContainer = extracted.secondary,
                tertiary = extracted.tertiary,
                onTertiary = if (brightness(extracted.tertiary) > 0.5f) Color.Black else Color.White,
                tertiaryContainer = extracted.tertiary.copy(alpha = 0.3f),
                onTertiaryContainer = extracted.tertiary,
                background = Color(0xFF121212),
                onBackground = Color.White,
                surface = Color(0xFF1E1E1E),
                onSurface = Color.White,
                surfaceVariant = Color(0xFF2D2D2D),
                onSurfaceVariant = Color(0xFFB0B0B0),
                outline = Color(0xFF666666),
                outlineVariant = Color(0xFF444444),
                error = Color(0xFFB3261E),
                onError = Color.White,
                errorContainer = Color(0xFFF9DEDC),
                onErrorContainer = Color(0xFF410E0B)
            )
        } else {
            // The light scheme uses the same on-color rule but fainter containers at alpha 0.15.
            MaterialColorScheme(
                primary = extracted.primary,
                onPrimary = if (brightness(extracted.primary) > 0.5f) Color.Black else Color.White,
                primaryContainer = extracted.primary.copy(alpha = 0.15f),
                onPrimaryContainer = extracted.primary,
                secondary = extracted.secondary,
                onSecondary = if (brightness(extracted.secondary) > 0.5f) Color.Black else Color.White,
                secondaryContainer = extracted.secondary.copy(alpha = 0.15f),
                onSecondaryContainer = extracted.secondary,
                tertiary = extracted.tertiary,
                onTertiary = if (brightness(extracted.tertiary) > 0.5f) Color.Black else Color.White,
                tertiaryContainer = extracted.tertiary.copy(alpha = 0.15f),
                onTertiaryContainer = extracted.tertiary,
                background = Color(0xFFFEF7FF),
                onBackground = Color(0xFF1D1B20),
                surface = Color(0xFFFEF7FF),
                onSurface = Color(0xFF1D1B20),
                surfaceVariant = Color(0xFFE7E0EC),
                onSurfaceVariant = Color(0xFF49454F),
                outline = Color(0xFF79747E),
                outlineVariant = Color(0xFFCAC4D0),
                error = Color(0xFFB3261E),
                onError = Color.White,
                errorContainer = Color(0xFFF9DEDC),
                onErrorContainer = Color(0xFF410E0B)
            )
        }
    }
}
