/*
 * Empty class with no fields or methods, so it carries no data.
 */
package com.solratia.smusic.bean;

public class IntAndString {
}
