package example;

import com.prinomex.util.DefaultMessageUtil;
import com.prinomex.util.HapiTestUtil;

import ca.uhn.hl7v2.model.Message;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The README's example: prints the message type and segment names of the ER7 file named on the
 * command line.
 */
public class PrintMessage {
  public static void main(String[] args) throws Exception {
    // ER7 ends segments with carriage returns, whatever line ends the file was written with.
    String er7Data = Files.readString(Path.of(args[0])).trim().replaceAll("\r?\n", "\r");
    DefaultMessageUtil messageUtil = new DefaultMessageUtil();
    Message message = messageUtil.parse(er7Data);

    System.out.println(HapiTestUtil.extractMessageType(message));
    System.out.println(HapiTestUtil.extractSegmentNames(messageUtil.convertToArrayOfSegmentStrings(message)));
  }
}
