package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

public class Item {
    public int id;
    public int type;
    public int num;
    public int optionsnum;
    public List<Integer> optionsIDs = new ArrayList<>();
    /** Areas of the item: an option row for option types, else a written answer to crop. */
    public List<Rect> rects = new ArrayList<>();
    /** One id per rect of a written answer. */
    public List<Integer> subjectives = new ArrayList<>();
    public Rect rect;
}
