/*
 * Background job that, when run, saves the owner's current image to the given file, prints the
 * file name, then releases that image.
 */
package com.milera.iasnative.geometry;

import java.io.File;

class SaveImageTask implements Runnable {
    final AnswerCardRecognizer owner;
    final File file;
    SaveImageTask(AnswerCardRecognizer cardRecognizer, File f) {
        this.owner = cardRecognizer;
        this.file = f;
    }

    @Override
    public void run() {
        owner.scanner.saveMat(owner.image, file);
        System.out.println(file.getName());
        owner.releaseImage();
    }
}
