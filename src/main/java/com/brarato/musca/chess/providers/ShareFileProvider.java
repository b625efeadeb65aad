/*
 * Subclasses the AndroidX FileProvider unchanged, adding no behaviour of its own.
 */
package com.brarato.musca.chess.providers;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider { }
