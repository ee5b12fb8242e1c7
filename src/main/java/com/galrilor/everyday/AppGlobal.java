/*
 * Declares an empty public class with no fields or methods.
 */
package com.galrilor.everyday;

public class AppGlobal {
	
}
