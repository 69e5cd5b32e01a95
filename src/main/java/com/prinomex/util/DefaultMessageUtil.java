/*
 * Parses and encodes HL7 ER7 text through a fresh context that uses the default model class
 * factory and no validation, and wraps library failures in HapiTestException. parse(String) lets
 * the message header choose the structure, while parse(String, Class) forces the given class.
 * Segment encoding first finds a non-empty segment, then encodes it; for a generic message it uses
 * the delimiters read from that message's MSH.
 */
package com.prinomex.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.GenericMessage;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.util.Terser;

public class DefaultMessageUtil extends MessageUtil {
  public DefaultMessageUtil() {
    super(HapiTestUtil.createHapiContext());
  }

  public Message parse(String er7Data) {
    try {
      return hapiContext.getPipeParser().parse(er7Data);
    } catch (Exception hl7Ex) {
      String exceptionMessage = String.format("Exception encountered while attempting to parse message from <%s>", er7Data);
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }
  }

  public String[] convertToArrayOfSegmentStrings(Message message) {
    return convertToArrayOfSegmentStrings(encode(message));
  }

  public String encode(Message message) {
    try {
      return message.encode();
    } catch (HL7Exception encodeEx) {
      String exceptionMessage = String.format("Exception encountered encoding %s message", message.getClass());
      throw new HapiTestException(exceptionMessage, encodeEx);
    }
  }

  /**
   * Generic messages are encoded through their parser with EncodingCharacters built from MSH-1
   * (field separator) and MSH-2 (encoding characters), each read at repetition 0, component 1,
   * subcomponent 1. Other messages use the segment's own encode. An empty MSH-1 would make
   * charAt(0) throw StringIndexOutOfBoundsException, which the HL7Exception catch does not cover.
   */
  public String encode(Message message, String segmentName) {
    Segment segment = findNonEmptySegment(segmentName, message);
    try {
      if (message instanceof GenericMessage) {
        Segment mshSegment = (Segment) message.get("MSH");
        char fieldSeparator = Terser.get(mshSegment, 1, 0, 1, 1).charAt(0);
        String delimiters = Terser.get(mshSegment, 2, 0, 1, 1);
        EncodingCharacters enc = new EncodingCharacters(fieldSeparator, delimiters);
        return message.getParser().doEncode(segment, enc);
      } else {
        return findNonEmptySegment(segmentName, message).encode();
      }
    } catch (HL7Exception encodeEx) {
      String exceptionMessage = String.format("Exception encountered encoding <%s> message <%s - %s> segment using parser <%s>",
                                              message.getClass(), segmentName, segment.getClass(), message.getParser().getClass());
      throw new HapiTestException(exceptionMessage, encodeEx);
    }
  }

  /**
   * newMessage builds an empty instance of messageClass and parse fills it, so the caller's class,
   * not MSH-9, decides the structure.
   */
  public <T extends Message> T parse(String er7Data, Class<T> messageClass) {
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
