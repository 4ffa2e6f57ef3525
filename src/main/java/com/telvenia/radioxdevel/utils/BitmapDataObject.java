package com.telvenia.radioxdevel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serialized form is an int length followed by that many PNG bytes; a missing bitmap is length 0.
 */
public class BitmapDataObject implements Serializable {
  private static final long   serialVersionUID = -1085017359472817889L;
  private static final String LOG_TAG = "BitmapDataObject";

  private Bitmap currentImage;

  public BitmapDataObject(Bitmap image) {
    currentImage = image;
  }

  private void readObject(ObjectInputStream in) throws IOException {
    int len = in.readInt();
    byte[] buffer = new byte[len];

    int bytesRead = 0;

    // A single read may return fewer bytes than asked, so reading repeats until len bytes arrive.
    // End of stream stops early and leaves the rest of the buffer zero.
    do {
      int result = in.read(buffer, bytesRead, len-bytesRead);

      if (result == -1)
        break;

      bytesRead += result;

    } while (bytesRead < len);

    currentImage = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      // PNG is lossless, so the quality value 100 has no effect.
      currentImage.compress(Bitmap.CompressFormat.PNG, 100, stream);

      byte[] data = stream.toByteArray();
      out.writeInt(data.length);
      out.write(data);
    }
    catch (NullPointerException e) {
      e.printStackTrace();
      // No bitmap: a zero length, which reads back as no bitmap, keeps the stream in step.
      out.writeInt(0);
    }
  }

  public Bitmap getBitmap() {
    return currentImage;
  }
}
