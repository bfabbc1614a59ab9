/*
 * Runs a face-recognition request for image files received in chat and detects which files are
 * requests or results. The two static checks accept a file only when the user's "fr" setting is
 * "1", the receiver is a USER contact, the message is a file transfer with an image extension, and
 * the name just before its last dot ends in the matching suffix. doFaceRecognitionRequest reads
 * the service address into a field and downloads the file. faceRecognitionWithDialog then asks for
 * confirmation on the JavaFX thread, and faceRecognitionProcess calls FRSoapClientWSDL on a new
 * thread before offering to send the result back. reTry suppresses the progress and rejection
 * messages to the sender and changes the dialog wording.
 */
package norvivex.plugins.chat2.message.file.face_recognition;

import de.vontis.vontis.NorvivexProto;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.notifications.org.tempuri.Service1;
import norvivex.plugins.chat2.ChatGlobals;
import norvivex.plugins.chat2.contact.ContactType;
import norvivex.plugins.chat2.message.Message;
import norvivex.plugins.chat2.message.MessageManager;

public class FaceRecognizeBean {

  private static final Logger logger =
      LoggerFactory.getLogger(FaceRecognizeBean.class.getName());

  public static final String FR_SUFFIX = "_face_recognition";
  public static final String FR_SUFFIX_RESULT = "_result";

  /**
   * Set by doFaceRecognitionRequest and read by faceRecognitionWithDialog, so the latter depends
   * on the former having run first on this instance.
   */
  private String faceRecognitionIP;

  public static boolean isRecognizable(Message message, User currentUser) {

    // Suffix check: for cat_face_recognition.jpg the dot is at 20, so substring(3, 20) gives
    // "_face_recognition" and matches. A name without a dot yields substring(0, 0), the empty
    // string, which never matches.
    return currentUser != null && currentUser.getConfigOrDefault("fr", "0")
        .equals("1")
        && message.getReceiver().getType().equals(ContactType.USER)
        && message.getFileName() != null
        && message.getType() == NorvivexProto.TAMessage.Type.FileTransfer
        && (
        message.getFileName().toLowerCase().endsWith(".jpeg")
            || message.getFileName().toLowerCase().endsWith(".jpg")
            || message.getFileName().toLowerCase().endsWith(".png")
            || message.getFileName().toLowerCase().endsWith(".bmp"))
        && message.getFileName().toLowerCase().substring(
        Math.max(0,
            message.getFileName().lastIndexOf('.')
                - FR_SUFFIX.length()),
        Math.max(0, message.getFileName().lastIndexOf('.'))
    ).equals(FR_SUFFIX);
  }

  public static boolean isRecognizeResult(Message message, User currentUser) {

    // Same rule as isRecognizable but for the "_result" suffix that FRSoapClientWSDL inserts into
    // its output file name; a name ending in "_result" before the dot passes here.
    return currentUser != null && currentUser.getConfigOrDefault("fr", "0")
        .equals("1")
        && message.getReceiver().getType().equals(ContactType.USER)
        && message.getFileName() != null
        && message.getType() == NorvivexProto.TAMessage.Type.FileTransfer
        && (
        message.getFileName().toLowerCase().endsWith(".jpeg")
            || message.getFileName().toLowerCase().endsWith(".jpg")
            || message.getFileName().toLowerCase().endsWith(".png")
            || message.getFileName().toLowerCase().endsWith(".bmp"))
        && message.getFileName().toLowerCase().substring(
        Math.max(0,
            message.getFileName().lastIndexOf('.')
                - FR_SUFFIX_RESULT.length()),
        Math.max(0, message.getFileName().lastIndexOf('.'))
    ).equals(FR_SUFFIX_RESULT);
  }

  public void doFaceRecognitionRequest(MessageManager messageManager,
      Message message, boolean reTry) {

    this.faceRecognitionIP = Globals.SERVICE.getServerManager()
        .getConfigOrDefault("fr_ip", null);
    if (faceRecognitionIP != null) {
      try {
        // The original file name is the temp file's suffix, which lets FRSoapClientWSDL strip the
        // generated prefix when naming its result file.
        File file = File.createTempFile("___", message.getFileName());
        messageManager.downloadFile(file, message, success -> {
          if (success) {

            // The download callback may not run on the JavaFX thread, so the dialog step is moved
            // onto it.
            Platform.runLater(() -> {
              try {
                FaceRecognizeBean.this
                    .faceRecognitionWithDialog(messageManager, message,
                        file, reTry);
              } catch (FileNotFoundException e) {
                logger.warn(String.format("Error receive file: %s",
                    message.getFileName()));
              }
            });

          } else {
            String text = String.format(
                ChatGlobals.BUNDLE.getString("fr_file_error"),
                message.getFileName());
            // A failed download is reported to the sender as a chat message, whatever reTry is.
            messageManager.sendText(text, message.getSender(), false,
                false, false, false);
          }
        });
      } catch (IOException e) {
        // Only a failure to create the temp file reaches here; it is printed and nothing is sent.
        e.printStackTrace();
      }

    } else {
      // With no "fr_ip" configured, only a first attempt shows a local error; retries stay silent.
      if (!reTry) {
        Globals.NOTIFICATION_MANAGER.error(
            ChatGlobals.BUNDLE.getString("fr_request"),
            ChatGlobals.BUNDLE.getString("fr_request_error"));
      }
    }
  }

  public void faceRecognitionWithDialog(MessageManager messageManager,
      Message message, File file, boolean reTry)
      throws FileNotFoundException {

    if (!reTry) {
      messageManager.sendText(
          String.format(ChatGlobals.BUNDLE.getString("fr_in_progress"),
              message.getFileName()),
          message.getSender(), false, false, false, false);
    }

    Image image;
    try {
      BufferedImage readImage = ImageIO.read(file);
      image = SwingFXUtils.toFXImage(readImage, null);
    } catch (IOException e) {
      logger.warn(e.getMessage());
      // Fallback when ImageIO cannot read the file: JavaFX decodes the same file from a stream,
      // and FileNotFoundException propagates to the caller.
      image = new Image(new FileInputStream(file));
    }

    StringBuilder textBuffer = new StringBuilder();
    // textBuffer is handed to the dialog; whatever it holds afterwards is used as the user's
    // comment in the rejection or result text.
    boolean doFaceRecognitionProcess = Globals.NOTIFICATION_MANAGER
        .showConfirmationDialog(
            ChatGlobals.BUNDLE.getString("fr_request"),
            String.format(reTry
                    ? ChatGlobals.BUNDLE.getString("fr_file_received_2")
                    : ChatGlobals.BUNDLE.getString("fr_file_received"),
                message.getFileName()),
            reTry
                ? ChatGlobals.BUNDLE
                    .getString("fr_are_you_confirm_2")
                : ChatGlobals.BUNDLE.getString("fr_are_you_confirm"),
            image,
            textBuffer);

    if (doFaceRecognitionProcess) {
      // The service address is set just before the request, from the field read in
      // doFaceRecognitionRequest.
      Service1.SET_WSDL_LOCATION(faceRecognitionIP);

      faceRecognitionProcess(messageManager, message, file, textBuffer,
          reTry);
    } else {
      if (!reTry) {
        String text = String.format(
            ChatGlobals.BUNDLE.getString("fr_rejected"),
            message.getFileName(),
            textBuffer == null || textBuffer.length() < 1 ? ""
                : String.format(ChatGlobals.BUNDLE.getString("fr_comment"),
                    textBuffer.toString()));
        messageManager.sendText(text, message.getSender(), false, false, false,
            false);
      }
    }
  }

  public void faceRecognitionProcess(MessageManager messageManager,
      Message message, File file, StringBuilder textBuffer, boolean reTry) {
    // The SOAP call runs on a new thread so the JavaFX thread is not blocked while waiting for the
    // service.
    new Thread(() -> {
      FRSoapClientWSDL.ResultRecord resultRecord = new FRSoapClientWSDL()
          .checkingProcess(file, message.getFileName());

      // A null record, from a file too small to send, is reported as the generic error.
      String result = resultRecord == null
          ? ChatGlobals.BUNDLE.getString("fr_a_generic_error")
          : resultRecord.textResult;
      // Two known service replies, compared ignoring case, are swapped for localized text; any
      // other reply passes through unchanged.
      if ("No faces recognized.".equalsIgnoreCase(result)) {
        result =
            ChatGlobals.BUNDLE.getString("fr_no_faces_recognized");
      } else if ("A generic error occurred in GDI+."
          .equalsIgnoreCase(result)) {
        result = ChatGlobals.BUNDLE.getString("fr_a_generic_error");
      }

      result = String.format(ChatGlobals.BUNDLE.getString("fr_result"),
          message.getFileName(),
          textBuffer == null || textBuffer.length() < 1 ? ""
              : String.format(ChatGlobals.BUNDLE.getString("fr_comment"),
                  textBuffer.toString()), result);

      // A final copy, because result is reassigned above and the lambda below needs a variable
      // that never changes.
      String fresult = result;

      Platform.runLater(() -> {
        boolean sendResult = Globals.NOTIFICATION_MANAGER
            .showConfirmationDialog(
                ChatGlobals.BUNDLE.getString("fr_request_response"),
                fresult,
                ChatGlobals.BUNDLE
                    .getString("fr_request_response_are_you_confirm_yn"),
                resultRecord == null || resultRecord.imageResult == null ? null
                    : new Image("file:" + resultRecord.imageResult
                        .getAbsolutePath()),
                null);
        // Only after the user confirms: the result image, if any, goes to the sender first, then
        // the result text.
        if (sendResult) {
          if (resultRecord != null && resultRecord.imageResult != null) {
            messageManager.sendFiles(
                Collections.singletonList(resultRecord.imageResult),
                message.getSender(), false);
          }
          messageManager.sendText(fresult, message.getSender(), false,
              false, false, false);
        }
      });
    }).start();
  }


}
