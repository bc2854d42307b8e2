/*
 * Declares an empty class with no fields or methods.
 */
package com.quaratra.griffin;

public class FlurryManager
{
}
