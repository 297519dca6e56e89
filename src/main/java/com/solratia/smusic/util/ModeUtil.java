/*
 * Declares an empty utility class with no fields or methods.
 */
package com.solratia.smusic.util;

public class ModeUtil {
}
