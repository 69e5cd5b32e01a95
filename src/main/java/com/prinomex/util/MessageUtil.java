/*
 * Builds HL7 v2 messages through a shared HAPI context and looks up segments in parsed messages. A
 * message can be built from a message class, from a sample message's type and trigger event, or
 * from type, trigger and version strings. Subclasses supply parse, which createTerser(String)
 * depends on. Creation and required-segment lookups wrap HL7Exception in HapiTestException. The
 * optional lookups log at debug level and return null instead.
 */
package com.prinomex.util;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.Version;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MessageUtil {
  /**
   * Built from the runtime class, so log lines carry the concrete subclass name rather than
   * MessageUtil.
   */
  protected Logger log = LoggerFactory.getLogger(this.getClass());

  protected final DefaultHapiContext hapiContext;

  public MessageUtil(DefaultHapiContext hapiContext) {
    this.hapiContext = hapiContext;
  }

  public MessageUtil(DefaultHapiContext hapiContext, EncodingCharacters encodingCharacters) {
    this.hapiContext = hapiContext;
  }


  public DefaultHapiContext getHapiContext() {
    return this.hapiContext;
  }

  /**
   * Turns ER7 text into a message; createTerser(String) passes its result straight to new Terser,
   * so implementations decide what happens on bad input.
   */
  public abstract Message parse(String er7Data);

  public <T extends Message> T createMessage(Class<T> messageClass) {
    try {
      return this.hapiContext.newMessage(messageClass);
    } catch (HL7Exception createEx) {
      String exceptionMessage = String.format("Failed to create new message based on information in %s message class", messageClass.getName());
      throw new HapiTestException(exceptionMessage, createEx);
    }
  }

  @SuppressWarnings("unchecked")
  public <T extends Message> T createMessage(T messageType) {

    try {
      Terser messageTypeTerser = new Terser(messageType);
      // The new message copies only the sample's MSH-9-1 message type, MSH-9-2 trigger event and
      // version; its concrete class comes from the context, so the unchecked cast holds only when
      // the context resolves those values to T.
      return (T) createMessage(messageTypeTerser.get("MSH-9-1"), messageTypeTerser.get("MSH-9-2"), messageType.getVersion());
    } catch (HL7Exception createEx) {
      String exceptionMessage = String.format("Failed to create new message based on information in %s message class", messageType.getClass());
      throw new HapiTestException(exceptionMessage, createEx);
    }
  }

  /**
   * The concrete class comes from messageClass, while the MSH header is seeded from messageType;
   * the two may differ.
   */
  public <T extends Message, U extends Message> T createMessage(Class<T> messageClass, U messageType) {
    try {
      @SuppressWarnings("unchecked")
      AbstractMessage newMessage = (AbstractMessage) this.hapiContext.newMessage(messageClass);
      Terser messageTypeTerser = new Terser(messageType);
      // initQuickstart fills the new message's MSH header, using the sample's type, trigger event
      // and processing ID (MSH-11); it is also the source of the IOException caught below.
      newMessage.initQuickstart(messageTypeTerser.get("MSH-9-1"), messageTypeTerser.get("MSH-9-2"), messageTypeTerser.get("MSH-11"));
      return (T) newMessage;
    } catch (IOException | HL7Exception createEx) {
      String exceptionMessage = String.format("Failed to create new message based on information in %s message class", messageType.getClass());
      throw new HapiTestException(exceptionMessage, createEx);
    }
  }

  public Message createMessage(String messageType, String triggerEvent, String version) {
    // Converts the version text to a Version before delegating, so both string and enum callers
    // share one error path.
    return createMessage(messageType, triggerEvent, Version.versionOf(version));
  }

  public Message createMessage(String messageType, String triggerEvent, Version version) {
    try {
      return this.hapiContext.newMessage(messageType, triggerEvent, version);
    } catch (HL7Exception createEx) {
      String exceptionMessage = String.format("Failed to create new message for %s message type, %s trigger event and %s version", messageType, triggerEvent, version);
      throw new HapiTestException(exceptionMessage, createEx);
    }
  }

  public Terser createTerser(Message message) {
    return new Terser(message);
  }

  public Terser createTerser(String er7Data) {
    return createTerser(parse(er7Data));
  }

  public String[] convertToArrayOfSegmentStrings(String message) {
    // ER7 separates segments with carriage returns, so "MSH|a\rPID|b\r" gives two elements;
    // String.split drops the trailing empty string.
    return message.split("\r");
  }

  public Segment findSegment(String segmentName, Message message) {
    // Repetition 0 is the first occurrence.
    return findSegment(segmentName, 0, message);
  }

  public Segment findSegment(String segmentName, int repetition, Message message) {
    try {
      return new SegmentFinder(message).findSegment(segmentName, repetition);
    } catch (HL7Exception hl7Ex) {
      String exceptionMessage = String.format("Exception encountered while attempting to find %s segment repetition %d in %s message", segmentName, repetition, message.getClass().getSimpleName());
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }
  }

  public Segment findNonEmptySegment(String segmentName, Message message) {
    return findNonEmptySegment(segmentName, 0, message);
  }

  public Segment findNonEmptySegment(String segmentName, int repetition, Message message) {
    SegmentFinder segmentFinder = new SegmentFinder(message);
    Segment segment = null;
    try {
      // The loop calls the same finder again until it gets a non-null, non-empty segment. It
      // relies on each call moving past the previous match, and it only stops by a match or an
      // HL7Exception.
      do {
        segment = segmentFinder.findSegment(segmentName, repetition);
      }
      while (segment == null || segment.isEmpty());
    } catch (HL7Exception hl7Ex) {
      String exceptionMessage = String.format("Exception encountered while attempting to find a non-empty %s segment repetition %d in %s message", segmentName, repetition,  message.getClass().getSimpleName());
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }

    return segment;
  }

  public Segment findOptionalSegment(String segmentName, Message message) {
    return findOptionalSegment(segmentName, 0, message);
  }

  public Segment findOptionalSegment(String segmentName, int repetition, Message message) {
    try {
      return new SegmentFinder(message).findSegment(segmentName, repetition);
    } catch (HL7Exception hl7Ex) {
      // A failed lookup is treated as absence; only the debug log records the cause.
      log.debug("Exception encountered while attempting to find {} segment repetition {} in {} message - returning null", segmentName, repetition, message.getClass().getSimpleName());
    }

    return null;
  }

  public Segment findOptionalNonEmptySegment(String segmentName, Message message) {
    return findOptionalNonEmptySegment(segmentName, 0, message);
  }

  public Segment findOptionalNonEmptySegment(String segmentName, int repetition, Message message) {
    SegmentFinder segmentFinder = new SegmentFinder(message);
    Segment segment = null;
    try {
      // Unlike the required variant, a null result ends the loop here, and empty segments are
      // skipped. An exception during the scan also yields null.
      do {
        segment = segmentFinder.findSegment(segmentName, repetition);
      }
      while (segment != null && segment.isEmpty());
    } catch (HL7Exception hl7Ex) {
      log.debug("Exception encountered while attempting to find non-empty {} segment repetition {} in {} message - returning null", segmentName, repetition, message.getClass().getSimpleName());
      // This discards any empty segment found before the exception, so callers never receive an
      // empty segment.
      segment = null;
    }

    return segment;
  }
}
