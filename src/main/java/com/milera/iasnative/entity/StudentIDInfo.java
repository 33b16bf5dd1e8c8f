package com.milera.iasnative.entity;

import org.opencv.core.Rect;

/**
 * Where the student ID is filled in; blockPiecesRect lies inside rect.
 */
public class StudentIDInfo {
    public Rect rect;
    public Rect blockPiecesRect;
    public int optionWidth;
    public int optionHeight;
    public int optionVSpace;
    public int blockPieceOptionSpace;
    public int total;
}
