/*
 * Keeps one app-wide Category in a static field.
 */
package com.ixvelin.myesqng.util;

import com.ixvelin.myesqng.domain.Category;

public class SharedState {
    public static Category appModel = new Category();
}
