/*
 * Parses and encodes HL7 ER7 text as GenericMessage through a fresh context that uses the generic
 * model class factory and no validation. Whole messages are encoded directly. A single segment is
 * first located as a non-empty match, then encoded with the delimiters declared in the message's
 * own MSH. Library failures are rethrown as HapiTestException naming the input or the classes
 * involved.
 */
package com.prinomex.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.GenericMessage;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.util.Terser;

public class GenericMessageUtil extends MessageUtil {
  public GenericMessageUtil() {
    super(HapiTestUtil.createGenericHapiContext());
  }

  /**
   * GenericMessage is a concrete class, so this cast is checked at run time. A non-generic result
   * raises ClassCastException inside the try, and the broad catch wraps it like a parse failure.
   */
  public GenericMessage parse(String er7Data) {
    try {
      return (GenericMessage) hapiContext.getPipeParser().parse(er7Data);
    } catch (Exception hl7Ex) {
      String exceptionMessage = String.format("Exception encountered while attempting to parse message from <%s>", er7Data);
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }
  }

  public String[] convertToArrayOfSegmentStrings(GenericMessage message) {
    return convertToArrayOfSegmentStrings(encode(message));
  }

  public String encode(GenericMessage message) {
    try {
      return message.encode();
    } catch (HL7Exception encodeEx) {
      String exceptionMessage = String.format("Exception encountered encoding %s message", message.getClass());
      throw new HapiTestException(exceptionMessage, encodeEx);
    }
  }

  /**
   * Rebuilds EncodingCharacters from MSH-1 and MSH-2 so the segment is written with this message's
   * declared separators. For example, MSH|^~\&|... gives '|' and "^~\&". The segment lookup sits
   * outside the try, so its failure is not rewrapped here.
   */
  public String encode(GenericMessage message, String segmentName) {
    Segment segment = findNonEmptySegment(segmentName, message);
    try {
      Segment mshSegment = (Segment) message.get("MSH");
      char fieldSeparator = Terser.get(mshSegment, 1, 0, 1, 1).charAt(0);
      String delimiters = Terser.get(mshSegment, 2, 0, 1, 1);
      EncodingCharacters enc = new EncodingCharacters(fieldSeparator, delimiters);
      return message.getParser().doEncode(segment, enc);
    } catch (HL7Exception genericEncodeEx) {
      String exceptionMessage = String.format("Exception encountered encoding <%s> message <%s - %s> segment using parser <%s>",
                                              message.getClass(), segmentName, segment.getClass(), message.getParser().getClass());
      throw new HapiTestException(exceptionMessage, genericEncodeEx);
    }
  }

  public <T extends GenericMessage> T parse(String er7Data, Class<T> messageClass) {
    try {
      T message = hapiContext.newMessage(messageClass);
      message.parse(er7Data);

      return message;
    } catch (Exception hl7Ex) {
      String exceptionMessage = String.format("Exception encountered while attempting to parse %s message from <%s>", messageClass, er7Data);
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }
  }

}
