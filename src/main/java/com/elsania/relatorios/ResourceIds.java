/*
 * Holds two fixed drawable id values and the platform hint and inputType attribute ids.
 */
package com.elsania.relatorios;

// Resource id arrays.
public final class ResourceIds {
  public static final int[] drawableIds = {
    2130837504,
    2130837505
  };
  public static final int[] platformAttrIds = {
    android.R.attr.hint,
    android.R.attr.inputType
  };
}
