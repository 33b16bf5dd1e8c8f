package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

public class Topic {
    public int optionWidth;
    public int optionHeight;
    public List<Exercise> exercise = new ArrayList<>();
}
