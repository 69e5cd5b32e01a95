/*
 * Parses, encodes and splits HL7 ER7 text for one message class T, through a context whose
 * canonical model factory is built for that class and which skips validation. Library failures are
 * rethrown as unchecked HapiTestException, naming the input text or the message class.
 */
package com.prinomex.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;

public class CanonicalMessageUtil<T extends Message> extends MessageUtil {
  public CanonicalMessageUtil(Class<T> messageClass) {
    super(HapiTestUtil.createCanonicalHapiContext(messageClass));
  }

  /**
   * The cast to T is unchecked and erased, so a parse that yields another type fails with
   * ClassCastException where the caller uses the result, not inside this method.
   */
  @SuppressWarnings("unchecked")
  public T parse(String er7Data) {
    try {
      return (T) hapiContext.getPipeParser().parse(er7Data);
    } catch (Exception hl7Ex) {
      String exceptionMessage = String.format("Exception encountered while attempting to parse message from <%s>", er7Data);
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }
  }

  public String[] convertToArrayOfSegmentStrings(T message) {
    return convertToArrayOfSegmentStrings(encode(message));
  }

  public String encode(T message) {
    try {
      return message.encode();
    } catch (HL7Exception encodeEx) {
      String exceptionMessage = String.format("Exception encountered encoding %s message", message.getClass());
      throw new HapiTestException(exceptionMessage, encodeEx);
    }
  }

  /**
   * Encodes only the segment returned by the inherited findNonEmptySegment, using that segment's
   * own encode.
   */
  public String encode(T message, String segmentName) {
    try {
      return findNonEmptySegment(segmentName, message).encode();
    } catch (HL7Exception encodeSegmentEx) {
      String exceptionMessage = String.format("Exception encountered encoding %s segment for %s message", segmentName, message.getClass());
      throw new HapiTestException(exceptionMessage, encodeSegmentEx);
    }
  }
}
