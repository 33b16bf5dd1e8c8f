package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

/**
 * A block of choice questions; blockPiecesRect lies inside rect.
 */
public class Choice {
    public Rect rect;
    public Rect blockPiecesRect;
    public int optionWidth;
    public int optionHeight;
    public int optionVSpace;
    public int blockPieceOptionSpace;
    public int optionCount;
    public int itemCount;
    public int total;
    public List<Exercise> exercise = new ArrayList<>();
}
