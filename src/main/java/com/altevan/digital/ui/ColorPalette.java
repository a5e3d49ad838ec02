/*
 * Declares an empty final class; it holds no fields or methods.
 */
package com.altevan.digital.ui;

public final class ColorPalette {}
