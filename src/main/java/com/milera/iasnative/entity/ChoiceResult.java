package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Dark-pixel counts of one choice question's options.
 */
public class ChoiceResult {
    public int id;
    public int area;
    public int minArea;
    public int[] areas;

    /**
     * Indices of the options whose count reaches minArea.
     */
    public List<Integer> getMultipleIndex() {
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < areas.length; i++) {
            if (areas[i] >= minArea) {
                marked.add(i);
            }
        }
        return marked;
    }
}
