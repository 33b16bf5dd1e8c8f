package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers read from one card, serialized into the result JSON.
 */
public class Exam {
    public List<ExerciseAnswer> exercises = new ArrayList<>();

    public static class ExerciseAnswer {
        public int id;
        public int type;
        public int num;
        public List<ItemAnswer> items = new ArrayList<>();

        public ExerciseAnswer(int id, int type, int num) {
            this.id = id;
            this.type = type;
            this.num = num;
        }
    }

    public static class ItemAnswer {
        public int id;
        public int type;
        public int num;
        public int optionsnum;
        public List<Integer> optionsIDs = new ArrayList<>();
        public List<Integer> option = new ArrayList<>();
        public List<SubjectiveAnswer> answers = new ArrayList<>();

        public ItemAnswer(int id, int type, int num) {
            this.id = id;
            this.type = type;
            this.num = num;
        }
    }

    /**
     * A written answer: the saved crop of its area.
     */
    public static class SubjectiveAnswer {
        public String answer;
        public int subjectiveID;
    }
}
