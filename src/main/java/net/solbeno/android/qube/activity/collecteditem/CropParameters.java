/*
 * Declares an empty abstract class with no fields or methods.
 */
package net.solbeno.android.qube.activity.collecteditem;

public abstract class CropParameters {
}
