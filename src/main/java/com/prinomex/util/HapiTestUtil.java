/*
 * Static helpers for HL7 v2 tests built on HAPI. They parse ER7 strings into messages, locate and
 * encode segments, pull the message type and segment names out of raw text, and compare or
 * pattern-match encoded output. Three shared, replaceable contexts hold the state: the default and
 * generic ones are created at class load, and the canonical one stays null until
 * setCanonicalHapiContext is called. createMessage, createGenericMessage and
 * createCanonicalMessage check their context for null before parsing. Both encode methods fall
 * back to the generic context when a message or segment cannot encode itself.
 */
package com.prinomex.util;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.Version;
import ca.uhn.hl7v2.model.GenericMessage;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.CanonicalModelClassFactory;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.GenericModelClassFactory;
import ca.uhn.hl7v2.parser.ParserConfiguration;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HapiTestUtil {
  private static final Logger LOG = LoggerFactory.getLogger(HapiTestUtil.class);

  /**
   * Shared default delimiters: '|' with a null encoding-character string. The one-argument
   * extractSegmentName and the fallback in encode(Segment) read this value, so the setters below
   * change their results for every later caller.
   */
  private static EncodingCharacters defaultEncodingCharacters = new EncodingCharacters('|', null);

  /**
   * Contexts used by the static parse helpers. Both skip validation and differ only in their model
   * class factory. They are static and replaceable, so a setter call affects every later caller.
   */
  private static DefaultHapiContext defaultHapiContext = new DefaultHapiContext(new ParserConfiguration(),
                                                                                ValidationContextFactory.noValidation(),
                                                                                new DefaultModelClassFactory());

  private static DefaultHapiContext genericHapiContext = new DefaultHapiContext(new ParserConfiguration(),
                                                                                ValidationContextFactory.noValidation(),
                                                                                new GenericModelClassFactory());

  /**
   * Null until setCanonicalHapiContext is called; createCanonicalMessage throws HapiTestException
   * while it is null.
   */
  private static DefaultHapiContext canonicalHapiContext;

  /**
   * Every member is static; the protected constructor limits instantiation to subclasses and
   * same-package code.
   */
  protected HapiTestUtil() {
  }


  public static EncodingCharacters getDefaultEncodingCharacters() {
    return defaultEncodingCharacters;
  }

  public static void setDefaultEncodingCharacters(EncodingCharacters defaultEncodingCharacters) {
    HapiTestUtil.defaultEncodingCharacters = defaultEncodingCharacters;
  }

  /**
   * Replaces the shared default with a new EncodingCharacters built from this separator and a null
   * encoding-character string.
   */
  public static void setEncodingCharacters(char fieldDelimiter) {
    defaultEncodingCharacters = new EncodingCharacters(fieldDelimiter, null);
  }

  public static void setEncodingCharacters(char fieldDelimiter, String encodingCharacters) {
    defaultEncodingCharacters = new EncodingCharacters(fieldDelimiter, encodingCharacters);
  }

  public static DefaultHapiContext getDefaultHapiContext() {
    return defaultHapiContext;
  }

  public static void setDefaultHapiContext(DefaultHapiContext defaultHapiContext) {
    HapiTestUtil.defaultHapiContext = defaultHapiContext;
  }

  public static DefaultHapiContext getGenericHapiContext() {
    return genericHapiContext;
  }

  public static void setGenericHapiContext(DefaultHapiContext genericHapiContext) {
    HapiTestUtil.genericHapiContext = genericHapiContext;
  }

  public static DefaultHapiContext getCanonicalHapiContext() {
    return canonicalHapiContext;
  }

  public static void setCanonicalHapiContext(DefaultHapiContext canonicalHapiContext) {
    HapiTestUtil.canonicalHapiContext = canonicalHapiContext;
  }

  /**
   * Get HapiContext created using the DefaultModelClassFactory and no validation.
   *
   * @return
   */
  public static DefaultHapiContext createHapiContext() {
    // Returns a new context on each call and leaves the shared defaultHapiContext field untouched.
    return new DefaultHapiContext(new ParserConfiguration(),
                                  ValidationContextFactory.noValidation(),
                                  new DefaultModelClassFactory());
  }

  /**
   * Get HapiContext created using the CanonicalModelClassFactory and no validation.
   *
   * @param messageClass {@link Message} class to instantiate
   *
   * @return
   */
  public static DefaultHapiContext createCanonicalHapiContext(Class<? extends Message> messageClass) {
    // A null messageClass selects the factory's no-argument constructor instead of one bound to a
    // class.
    return new DefaultHapiContext(new ParserConfiguration(),
                                  ValidationContextFactory.noValidation(),
                                  messageClass == null ? new CanonicalModelClassFactory() : new CanonicalModelClassFactory(messageClass));
  }

  /**
   * Get HapiContext created using the GenericModelClassFactory and no validation.
   *
   * @return
   */
  public static DefaultHapiContext createGenericHapiContext() {
    return new DefaultHapiContext(new ParserConfiguration(),
                                  ValidationContextFactory.noValidation(),
                                  new GenericModelClassFactory());
  }

  /**
   * Create message based on parsing er7Data.
   * The message class is specified and must correspond to something else in the HAPI-Model Library
   *
   * @param er7Data
   * @param messageClass
   *
   * @return
   */
  public static Message createMessage(String er7Data, Class<? extends Message> messageClass) {
    // Checked before the try so that a nulled default context fails with IllegalStateException
    // instead of being wrapped as a parse failure.
    if (defaultHapiContext == null) {
      throw new IllegalStateException("Cannot create message using DefaultModelClassFactory - default HapiContext is null");
    }

    try {
      // newMessage makes an empty instance of the requested class and parse then fills it from
      // er7Data, so the class, not MSH-9, picks the structure.
      Message message = defaultHapiContext.newMessage(messageClass);
      message.parse(er7Data);
      return message;
    } catch (Exception hl7Ex) {
      String exceptionMessage = String.format("Exception encountered while attempting to %s message from %s", messageClass, er7Data);
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }
  }

  /**
   * Create message based on parsing er7Data.
   * The message class is specified by eventType, triggerEvent and Version and must correspond to something else in the HAPI-Model Library
   *
   * @param er7Data
   * @param eventType
   * @param triggerEvent
   * @param version
   *
   * @return
   */
  public static Message createMessage(String er7Data, String eventType, String triggerEvent, String version) {
    return createMessage(er7Data, eventType, triggerEvent, Version.versionOf(version));
  }

  /**
   * Create message based on parsing er7Data.
   * The message class is specified by eventType, triggerEvent and Version and must correspond to something else in the HAPI-Model Library
   *
   * @param er7Data
   * @param eventType
   * @param triggerEvent
   * @param version
   *
   * @return
   */
  public static Message createMessage(String er7Data, String eventType, String triggerEvent, Version version) {
    if (defaultHapiContext == null) {
      throw new IllegalStateException("Cannot create message using DefaultModelClassFactory - default HapiContext is null");
    }

    try {
      // The structure comes from eventType, triggerEvent and version (for example ADT and A01),
      // not from the header inside er7Data.
      Message message = defaultHapiContext.newMessage(eventType, triggerEvent, version);
      message.parse(er7Data);
      return message;
    } catch (Exception hl7Ex) {
      String exceptionMessage = String.format("Exception encountered while attempting to message (event type %s, trigger event %s, version %s) from %s",
                                              eventType, triggerEvent, version, er7Data);
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }
  }


  /**
   * Create message based on parsing er7Data.
   * The message class is specified within the Message Header segment (MSH)
   *
   * @param er7Data
   *
   * @return
   */
  public static Message createMessage(String er7Data) {
    if (defaultHapiContext == null) {
      throw new IllegalStateException("Cannot create message using DefaultModelClassFactory - default HapiContext is null");
    }

    try {
      return defaultHapiContext.getPipeParser().parse(er7Data);
    } catch (Exception hl7Ex) {
      String exceptionMessage = String.format("Exception encountered while attempting to message from %s", er7Data);
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }
  }

  /**
   * Create message based on parsing er7Data.
   * The message class is derived from the internal structure of the message.
   * This method uses the GenericModelClassFactory.
   *
   * @param er7Data
   *
   * @return
   */
  public static GenericMessage createGenericMessage(String er7Data) {
    if (genericHapiContext == null) {
      throw new IllegalStateException("Cannot create message using GenericModelClassFactory - Generic HapiContext is null");
    }

    try {
      // This cast depends on the generic factory. A non-generic result becomes a
      // ClassCastException, which the catch wraps in HapiTestException.
      return (GenericMessage) genericHapiContext.getPipeParser().parse(er7Data);
    } catch (Exception hl7Ex) {
      String exceptionMessage = String.format("Exception encountered while attempting to a GenericMessage message from %s", er7Data);
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }
  }

  /**
   * Create message based on parsing er7Data.
   * The message is parsed with the canonical HapiContext, which must have been set beforehand.
   *
   * @param er7Data
   *
   * @return
   */
  public static Message createCanonicalMessage(String er7Data) {
    // Unlike the other create methods, a missing context here raises HapiTestException, not
    // IllegalStateException.
    if (canonicalHapiContext == null) {
      throw new HapiTestException("Cannot create message using CanonicalModelClassFactory - Canonical HapiContext is null");
    }

    try {
      return canonicalHapiContext.getPipeParser().parse(er7Data);
    } catch (Exception hl7Ex) {
      String exceptionMessage = String.format("Exception encountered while attempting to a GenericMessage message from %s", er7Data);
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }
  }

  public static Terser createTerser(Message message) {
    return new Terser(message);
  }

  /**
   * Parses with the default context first, so the same null check and HapiTestException wrapping
   * apply.
   */
  public static Terser createTerser(String er7Data) {
    return createTerser(createMessage(er7Data));
  }

  public static Terser createGenericTerser(String er7Data) {
    return createTerser(createGenericMessage(er7Data));
  }

  /**
   * Blanks MSH-7 while keeping its separators. Group 1 takes MSH| plus the five fields MSH-2 to
   * MSH-6 with their pipes, the following run of non-pipe characters is MSH-7, and group 2 keeps
   * the rest. For example, MSH|^~\&|A|B|C|D|TS|X becomes MSH|^~\&|A|B|C|D||X. Only '|' is matched.
   * Because . does not cross \r, a string with a \r followed by more text does not match and is
   * returned unchanged.
   */
  public static String stripMshTimestamp(String segmentString) {
    String msh7Pattern = "^(MSH\\|(?:[^|]*\\|){5})[^|]*(.*)$";
    return segmentString.replaceFirst(msh7Pattern, "$1$2");
  }

  public static String[] convertToArrayOfSegmentStrings(Message message) {
    return convertToArrayOfSegmentStrings(encode(message));
  }

  /**
   * Splits on carriage return, the ER7 segment terminator. A trailing \r adds no empty element,
   * because String.split drops trailing empty strings.
   */
  public static String[] convertToArrayOfSegmentStrings(String message) {
    return message.split("\r");
  }

  public static Segment getSegment(String segmentName, Message message) {
    return getSegment(segmentName, 0, message);
  }

  public static Segment getSegment(String segmentName, int repetition, Message message) {
    try {
      // Message.get looks up the named structure at this repetition among the message's direct
      // children. A result that is not a segment fails the cast and is wrapped like any other
      // exception.
      return (Segment) message.get(segmentName, repetition);
    } catch (Exception hl7Ex) {
      String exceptionMessage = String.format("Exception encountered while attempting to get %s segment repetition %d from %s message", segmentName, repetition, message.getClass().getSimpleName());
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }
  }

  public static Segment findSegment(String segmentName, Message message) {
    return findSegment(segmentName, 0, message);
  }

  public static Segment findSegment(String segmentName, int repetition, Message message) {
    try {
      // SegmentFinder searches the message structure, including nested groups, unlike getSegment,
      // which goes through Message.get.
      return new SegmentFinder(message).findSegment(segmentName, repetition);
    } catch (HL7Exception hl7Ex) {
      String exceptionMessage = String.format("Exception encountered while attempting to find %s segment repetition %d in %s message", segmentName, repetition,
                                              message.getClass().getSimpleName());
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }
  }

  public static Segment findOptionalSegment(String segmentName, Message message) {
    return findOptionalSegment(segmentName, 0, message);
  }

  /**
   * Runs the same search as findSegment, but an HL7Exception is logged at debug level and turned
   * into a null result.
   */
  public static Segment findOptionalSegment(String segmentName, int repetition, Message message) {
    try {
      return new SegmentFinder(message).findSegment(segmentName, repetition);
    } catch (HL7Exception hl7Ex) {
      LOG.debug("Exception encountered while attempting to find {} segment repetition {} in {} message - returning null",
                segmentName, repetition, message.getClass().getSimpleName());
    }

    return null;
  }

  public static Segment findNonEmptySegment(String segmentName, Message message) {
    return findNonEmptySegment(segmentName, 0, message);
  }

  /**
   * Unlike findSegment, this skips empty matches. The same finder instance is asked again while
   * the result is null or empty, so the loop ends only by returning a non-empty segment or by an
   * HL7Exception, which is rewrapped.
   */
  public static Segment findNonEmptySegment(String segmentName, int repetition, Message message) {
    SegmentFinder segmentFinder = new SegmentFinder(message);

    try {
      Segment segment;
      do {
        segment = segmentFinder.findSegment(segmentName, repetition);
      } while (segment == null || segment.isEmpty());
      return segment;
    } catch (HL7Exception hl7Ex) {
      String exceptionMessage = String
          .format("Exception encountered while attempting to find a non-empty %s segment repetition %d in %s message", segmentName, repetition,
                  message.getClass().getSimpleName());
      throw new HapiTestException(exceptionMessage, hl7Ex);
    }
  }

  public static Segment findOptionalNonEmptySegment(String segmentName, Message message) {
    return findOptionalNonEmptySegment(segmentName, 0, message);
  }

  /**
   * The loop stops on the first non-empty segment or on a null result, which is returned as is. An
   * HL7Exception also yields null after a debug log.
   */
  public static Segment findOptionalNonEmptySegment(String segmentName, int repetition, Message message) {
    SegmentFinder segmentFinder = new SegmentFinder(message);

    try {
      Segment segment;
      do {
        segment = segmentFinder.findSegment(segmentName, repetition);
      } while (segment != null && segment.isEmpty());
      return segment;
    } catch (HL7Exception hl7Ex) {
      LOG.debug("Exception encountered while attempting to find non-empty {} segment repetition {} in {} message - returning null", segmentName, repetition,
                message.getClass().getSimpleName());
    }

    return null;
  }

  /**
   * Encodes the MSH through encode(Segment), including its generic fallback, and then reads MSH-9
   * from the text. An HL7Exception from the lookup gives an empty string.
   */
  public static String extractMessageType(Message hl7Message) {
    try {
      return extractMessageType(encode((Segment) hl7Message.get("MSH")));
    } catch (HL7Exception e) {
      return "";
    }
  }


  public static String extractMessageType(String[] segments) {
    // Takes the MSH from the first element; an empty array throws ArrayIndexOutOfBoundsException.
    return extractMessageType(segments[0]);
  }

  /**
   * Returns the raw MSH-9 text. It returns an empty string when the input is null, does not start
   * with MSH, is too short, or has no separator after MSH-9. The field separator is read from
   * index 3, so any delimiter works.
   */
  public static String extractMessageType(String mshSegmentString) {
    if (mshSegmentString != null && mshSegmentString.startsWith("MSH") && mshSegmentString.length() > 4) {
      char fieldSeparator = mshSegmentString.charAt(3);
      int lastFieldSeparatorIndex = 3;

      // Seven hops from the separator at index 3 land on the separator before MSH-9. For
      // MSH|^~\&|A|B|C|D|TS||ADT^A01|1 the hops pass MSH-2 through MSH-8, and the substring is
      // ADT^A01.
      for (int i = 1; i <= 7; i++) {
        lastFieldSeparatorIndex = mshSegmentString.indexOf(fieldSeparator, lastFieldSeparatorIndex + 1);

        if (lastFieldSeparatorIndex == -1) {
          return "";
        }
      }

      int startOfMessageType = lastFieldSeparatorIndex + 1;

      int endOfMessageType = mshSegmentString.indexOf(fieldSeparator, startOfMessageType);

      // When MSH-9 is the last field there is no closing separator, and the method falls through
      // to the empty result.
      if (endOfMessageType != -1) {
        return mshSegmentString.substring(startOfMessageType, endOfMessageType);
      }
    }

    return "";
  }

  public static String extractSegmentName(String segmentString) {
    // Uses the field separator of the shared defaultEncodingCharacters, so setEncodingCharacters
    // changes where names are cut.
    return extractSegmentName(segmentString, defaultEncodingCharacters.getFieldSeparator());
  }

  public static String extractSegmentName(String segmentString, char fieldSeparator) {
    // Returns the text before the first separator. A string without one makes indexOf return -1,
    // and substring then throws StringIndexOutOfBoundsException.
    return segmentString.substring(0, segmentString.indexOf(fieldSeparator));
  }

  /**
   * Returns names in input order, one per segment string, duplicates included.
   */
  public static List<String> extractSegmentNames(String[] segmentStrings) {
    List<String> answer = new LinkedList<>();

    for (String segment : segmentStrings) {
      answer.add(extractSegmentName(segment));
    }

    return answer;
  }

  public static List<String> extractSegmentNames(String[] segmentStrings, char fieldSeparator) {
    List<String> answer = new LinkedList<>();

    for (String segment : segmentStrings) {
      answer.add(extractSegmentName(segment, fieldSeparator));
    }

    return answer;
  }

  /**
   * Any exception from the message's own encode is logged as a warning, and the generic context's
   * pipe parser is tried next. Only that second failure is thrown, as HapiTestException.
   */
  public static String encode(Message message) {
    try {
      return message.encode();
    } catch (Exception encodeEx) {
      LOG.warn("Exception encountered encoding message {} using Message.encode() - attempting to encode with generic parser",
               message.getClass().getName(), encodeEx);

      try {
        return genericHapiContext.getPipeParser().encode(message);
      } catch (HL7Exception genericEncodeEx) {
        throw new HapiTestException("Failed to encode message with generic parser", genericEncodeEx);
      }
    }
  }

  /**
   * A ClassCastException from segment.encode is handled like an HL7Exception and also reaches the
   * fallback. The fallback uses the generic parser with the shared default delimiters, not the
   * delimiters in the message's MSH.
   */
  public static String encode(Segment segment) {
    try {
      return segment.encode();
    } catch (ClassCastException | HL7Exception encodeEx) {
      Message message = segment.getMessage();

      String logMessage = String.format("Exception encountered encoding message segment <%s> using the parser <%s> associated with the parent message <%s> - " +
                                        "attempting to encode with generic parser",
                                        segment.getClass(), message.getParser().getClass(), message.getClass());

      if (message instanceof GenericMessage) {
        LOG.debug(logMessage, encodeEx);
      } else {
        LOG.warn(logMessage, encodeEx);
      }

      try {
        return genericHapiContext.getGenericParser().doEncode(segment, defaultEncodingCharacters);
      } catch (HL7Exception genericEncodeEx) {
        String exceptionMessage = String.format("Exception encountered encoding message segment <%s> using the parser <%s> associated with the parent message <%s> - " +
                                                "attempting to encode with generic parser",
                                                segment.getClass(), genericHapiContext.getGenericParser().getClass(), message.getClass());
        throw new HapiTestException(exceptionMessage, genericEncodeEx);
      }
    }
  }

  public static String encodeSegment(Message message, String segmentName) {
    // Uses findSegment, so an empty first match is encoded as is instead of being skipped.
    return encode(findSegment(segmentName, message));
  }

  public static Pattern compilePatternEscapingPipesAndCarets(String patternString) {
    // Defaults to DOTALL so that . also matches the \r between segments.
    return compilePatternEscapingPipesAndCarets(patternString, Pattern.DOTALL);
  }

  public static Pattern compilePatternEscapingPipesAndCarets(String patternString, int flags) {
    // Pipes and carets become literal: MSH|^~ turns into MSH\|\^~. All other regex syntax in the
    // input stays active.
    String escapedPatternString = patternString.replaceAll("\\|", "\\\\|").replaceAll("\\^", "\\\\^");

    return Pattern.compile(escapedPatternString, flags);
  }

  /**
   * Returns -1 when both arguments are the same reference or equal text, and 0 when exactly one is
   * null. Otherwise it returns the first differing index, or the shorter length when one string is
   * a prefix of the other. For example, ABC vs ABD gives 2, and AB vs ABC gives 2.
   */
  public static int indexOfDifference(String expected, String actual) {
    if (expected == actual) {
      return -1;
    }
    if (expected == null || actual == null) {
      return 0;
    }
    int i = 0;
    for (; i < expected.length() && i < actual.length(); i++) {
      if (expected.charAt(i) != actual.charAt(i)) {
        break;
      }
    }
    // Reached only when no character differed. A length mismatch means one string is a prefix of
    // the other, so its end is the first difference.
    if (i < actual.length() || i < expected.length()) {
      return i;
    }
    return -1;
  }
}
