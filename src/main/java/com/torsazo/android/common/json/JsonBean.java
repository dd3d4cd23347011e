package com.torsazo.android.common.json;

/**
 * Marks a class as a plain JSON data holder.
 */
public interface JsonBean {
}
