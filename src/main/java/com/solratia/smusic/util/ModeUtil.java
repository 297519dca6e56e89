package com.solratia.smusic.util;

/**
 * Declares no members, so it has no state or behavior.
 */
public class ModeUtil {
}
