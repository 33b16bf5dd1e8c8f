/*
 * Runnable queued by recognizeExam that writes one cropped answer image to its file through the
 * owner's recognizer, then prints the file name.
 */
package com.milera.iasnative.geometry;

import java.io.File;

import org.opencv.core.Mat;

class SaveAnswerImageTask implements Runnable {

    final AnswerSheetRecognizer owner;
    final Mat image;
    final File file;

    SaveAnswerImageTask(AnswerSheetRecognizer owner, Mat image, File file) {
        this.owner = owner;
        this.image = image;
        this.file = file;
    }

    @Override
    public void run() {
        owner.recognizer.saveMat(image, file);
        System.out.println(file.getName());
    }
}
