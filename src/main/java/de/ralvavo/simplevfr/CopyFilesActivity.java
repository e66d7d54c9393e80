/*
 * Copies the SimpleVFR data folder between internal storage and the external card, as chosen by
 * the "FROM" and "TO" extras; "intern" means internal and any other value means external. onCreate
 * runs the copy on a worker thread and then joins it, so the activity waits for the copy to
 * finish. It then stores the outcome in MainActivity.copyDataResult and finishes. copyData walks
 * the top-level entries of the source folder and passes each one to copyDirectory, which copies
 * the files inside it.
 */
package de.ralvavo.simplevfr;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.ralvavo.simplevfr.util.ExceptionHandler;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CopyFilesActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_copy_files);

    // This handler becomes the default for every thread in the process, not only for this
    // activity.
    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
    // A one-element array lets the anonymous Runnable set the flag. The flag starts as true, so a
    // copy that throws nothing counts as a success.
    final boolean[] copied = {true};
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          copyData(getIntent().getStringExtra("FROM"), getIntent().getStringExtra("TO"));
        } catch (IOException e) {
          Logger.notice(e);
          copied[0] = false;
        }
      }
    });
    boolean copyDone;
    try {
      thread.start();
      // join waits for the worker, and the worker's writes to copied are visible after join
      // returns.
      thread.join();

      Logger.debug("Copy done");
      // False when copyData threw IOException inside the thread, or on an interruption below.
      copyDone = copied[0];
    } catch (InterruptedException e) {
      Logger.notice(e);

      copyDone = false;
    }
    MainActivity.copyDataResult = copyDone;
    // The outcome travels through MainActivity.copyDataResult; the result intent itself carries no
    // data.
    setResult(RESULT_FIRST_USER, new Intent());
    finish();
  }

  private void copyData(String from, String to) throws IOException {
    // When the source and destination are the same, nothing is copied and the result stays true.
    if (from.equals(to)) {
      return;
    }

    String source;
    String dest;

    if (from.equals("intern")) {
      source = Storage.getStoragePath(this, false) + "/SimpleVFR/";
    } else {
      source = Storage.getStoragePath(this, true) + "/SimpleVFR/";
    }
    if (to.equals("intern")) {
      dest = Storage.getStoragePath(this, false) + "/SimpleVFR/";
    } else {
      dest = Storage.getStoragePath(this, true) + "/SimpleVFR/";
    }
    Logger.debug(String.format("Copy data from %s (%s) to %s (%s)", source, from, dest, to));

    // Create destination main directory
    File destDir = new File(dest);
    if (!destDir.exists()) {
      // A failure here throws IOException, which the worker turns into copied[0] = false.
      if (!destDir.mkdirs()) {
        throw new IOException(String.format("Unable to create '%s'", destDir));
      }
    }

    File sourceDir = new File(source);
    // A missing source folder copies nothing and still counts as a success.
    if (sourceDir.exists() && sourceDir.isDirectory()) {
      File[] files = sourceDir.listFiles();

      // listFiles returns null on an I/O error, and that case is handled like an empty folder.
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          copyDirectory(source + "/" + files[i].getName(), dest + "/" + files[i].getName());
        }
      }
    }

    finish();
  }

  private void copyDirectory(String source, String dest) throws IOException {
    // Copies only the direct entries of source into dest; it does not go down into deeper folders.
    Logger.debug("Copy " + source + " to " + dest);

    // Create destination directory
    File destDir = new File(dest);
    if (!destDir.exists()) {
      if (!destDir.mkdirs()) {
        throw new IOException(String.format("Unable to create '%s'", destDir));
      }
    }

    File sourceDir = new File(source);
    if (sourceDir.exists() && sourceDir.isDirectory()) {
      File[] files = sourceDir.listFiles();

      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          Logger.debug("Copy " + files[i] + " to " + dest);
          FileInputStream inStream = new FileInputStream(files[i]);
          // FileOutputStream truncates an existing file, so files already at the destination are
          // overwritten.
          FileOutputStream outStream = new FileOutputStream(new File(dest + "/" + files[i].getName()));
          FileChannel inChannel = inStream.getChannel();
          FileChannel outChannel = outStream.getChannel();
          // One transferTo call passes the whole source length, starting at position 0.
          inChannel.transferTo(0, inChannel.size(), outChannel);

          inStream.close();
          outStream.close();
        }
      }
    }
  }
}
