/*
 * Declares an abstract class with no members at all.
 */
package com.e1c.mobile.recogn;

public abstract class ScaleTypeMap
{
}
