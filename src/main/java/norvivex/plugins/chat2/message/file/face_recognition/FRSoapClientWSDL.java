/*
 * Uploads an image file to a SOAP face-recognition service and turns its reply into a
 * ResultRecord. The file is base64-encoded and sent in one call, and the reply is split on ';'.
 * Shorter rows are joined with ", " into the text result, while longer rows are decoded and
 * written as a result image beside the source file. Small files give null, and any exception gives
 * a record whose text is the exception message.
 */
package norvivex.plugins.chat2.message.file.face_recognition;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.StringTokenizer;

import norvivex.notifications.org.tempuri.Service1;

public class FRSoapClientWSDL {

  /**
   * imageResult stays null unless the reply holds a long row; textResult starts empty.
   */
  static class ResultRecord {

    File imageResult = null;
    String textResult = "";

  }


  public ResultRecord checkingProcess(File file, String sourceFileName) {
    ResultRecord resultRecord = new ResultRecord();
    byte[] bytes;
    try {
      bytes = Files.readAllBytes(Paths.get(file.getAbsolutePath()));
      String encodedString = Base64.getEncoder().encodeToString(bytes);
      // Base64 emits 4 chars per 3 bytes, so under 10000 chars means a file under about 7500
      // bytes, for which null is returned and nothing is sent.
      if (encodedString == null || encodedString.length() < 10000) {
        return null;
      }

      Service1 service1 = new Service1();
      String response = service1.getBasicHttpBindingIService1()
          .mobileCheckImage(encodedString);
      StringTokenizer st = new StringTokenizer(response, ";");

      StringBuilder result = new StringBuilder();
      String tokenizer = "";
      while (st.hasMoreElements()) {
        String row = (String) st.nextElement();

        // short rows are text, long rows are the base64 result image
        if (row.length() < 5000) {
          result.append(tokenizer).append(row);
          tokenizer = ", ";
        } else {
          byte[] decoded = Base64.getDecoder().decode(row);
          StringBuffer newName = new StringBuffer(file.getAbsolutePath());
          // Requires the file name to end with sourceFileName. For
          // /tmp/___9cat_face_recognition.jpg with source cat_face_recognition.jpg, this strips
          // the leading ___9 and leaves /tmp/cat_face_recognition.jpg.
          newName.delete(
              newName.length() - file.getName().length(),
              newName.length() - sourceFileName.length());
          // Without a dot the suffix goes at index 0, in front of the whole path.
          int insertIndex = Math.max(0, newName.lastIndexOf("."));
          newName.insert(insertIndex, FaceRecognizeBean.FR_SUFFIX_RESULT);
          Files.write(Paths.get(newName.toString()), decoded,
              StandardOpenOption.CREATE);
          File fileResult = new File(newName.toString());
          // If several long rows arrive, each is written to the same path and the record keeps the
          // last.
          resultRecord.imageResult = fileResult;
        }
      }
      resultRecord.textResult = result.toString();
      return resultRecord;
    } catch (Exception e) {
      e.printStackTrace();
      // Prefixing "" turns a null message into "null"; line breaks and tabs are flattened so the
      // text stays on one line.
      resultRecord.textResult = ("" + e.getMessage())
          .replace('\n', ' ').replace('\t', ' ');
      return resultRecord;
    }
  }

}
