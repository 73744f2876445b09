/*
 * Lets a skin texture supply its waist pixels directly, which BaisheSkins uses instead of reading
 * the skin image.
 */
package com.teldavo.cultivation.client;

public interface BaisheSkinPixels { int[] baishe$waistPixels(); }
