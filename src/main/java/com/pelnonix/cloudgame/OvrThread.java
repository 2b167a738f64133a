/*
 * Declares an empty class with no fields or methods.
 */
package com.pelnonix.cloudgame;

public class OvrThread {
}
