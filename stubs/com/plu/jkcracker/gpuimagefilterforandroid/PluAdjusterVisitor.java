// Stand-in for com.plu.jkcracker.gpuimagefilterforandroid.PluAdjusterVisitor, a filter-parameter
// type of an outside effects library that can't be had. The callers only hand lists of it along.
package com.plu.jkcracker.gpuimagefilterforandroid;

public class PluAdjusterVisitor {
}
