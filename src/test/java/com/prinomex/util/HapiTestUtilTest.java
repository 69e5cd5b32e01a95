/*
 * Exercises the static HapiTestUtil helpers that parse ER7 into HAPI messages, read values with
 * tersers, find segments inside groups, encode them back, and dissect or compare raw text.
 * MessageUtilTest reuses the string constants. Contexts and encoding characters are static state,
 * so a test that replaces them restores the saved values in a finally block.
 */
package com.prinomex.util;

import static org.junit.jupiter.api.Assertions.*;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.Version;
import ca.uhn.hl7v2.model.GenericMessage;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v251.message.ADT_A01;
import ca.uhn.hl7v2.model.v251.message.ORU_R01;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.GenericModelClassFactory;

import java.util.List;

import org.junit.jupiter.api.Test;

class HapiTestUtilTest {
  static final String MSH = "MSH|^~\\&|LAB|FAC|EMR|FAC|20260101120000||ORU^R01^ORU_R01|MSG1|P|2.5.1";
  /**
   * Each of the five segments ends with \r, the last one included, so encode must return this
   * exact string and splitting on \r gives five entries.
   */
  static final String ORU = MSH + "\rPID|1||123^^^HOSP||DOE^JOHN\rOBR|1||ORD1|GLU^Glucose\r"
                            + "OBX|1|NM|GLU^Glucose||5.5|mmol/L\rNTE|1||fasting\r";
  static final String ADT = "MSH|^~\\&|ADM|FAC|EMR|FAC|20260101120000||ADT^A01|MSG2|P|2.5.1\rEVN|A01\rPID|1||456^^^HOSP||ROE^JANE\r";
  /**
   * Per ER7, the character after MSH is the field separator '#'. The next four are component '$',
   * repetition '%', escape '*' and subcomponent '@', so PID-3 reads 7^8 under the default
   * delimiters.
   */
  static final String OWN_DELIMITERS = "MSH#$%*@#A#B#C#D#T##ADT$A01#1#P#2.5.1\rPID#1##7$8##DOE$JOHN\r";

  @Test
  void contextsAndEncodingCharactersChangeLaterStaticCalls() {
    DefaultHapiContext defaultContext = HapiTestUtil.getDefaultHapiContext();
    DefaultHapiContext genericContext = HapiTestUtil.getGenericHapiContext();
    EncodingCharacters encodingCharacters = HapiTestUtil.getDefaultEncodingCharacters();
    assertNotSame(defaultContext, HapiTestUtil.createHapiContext());
    assertInstanceOf(GenericModelClassFactory.class, HapiTestUtil.createGenericHapiContext().getModelClassFactory());
    try {
      HapiTestUtil.setDefaultHapiContext(HapiTestUtil.createGenericHapiContext());
      assertInstanceOf(GenericMessage.class, HapiTestUtil.createMessage(ORU));
      // With '#' as the field separator, extractSegmentName ends the name at the first '#' and
      // gives PID. Once the defaults are restored, the same input gives PID#1, since only '|' ends
      // it.
      HapiTestUtil.setEncodingCharacters('#');
      assertEquals("PID", HapiTestUtil.extractSegmentName("PID#1|2"));
      // Clearing a context makes the parse helpers that depend on it throw IllegalStateException.
      HapiTestUtil.setDefaultHapiContext(null);
      assertThrows(IllegalStateException.class, () -> HapiTestUtil.createMessage(ORU));
      HapiTestUtil.setGenericHapiContext(null);
      assertThrows(IllegalStateException.class, () -> HapiTestUtil.createGenericMessage(ORU));
    } finally {
      HapiTestUtil.setGenericHapiContext(genericContext);
      HapiTestUtil.setDefaultHapiContext(defaultContext);
      HapiTestUtil.setDefaultEncodingCharacters(encodingCharacters);
    }
    assertEquals("PID#1", HapiTestUtil.extractSegmentName("PID#1|2"));
  }

  @Test
  void parsesEr7WithEachStaticHelper() throws Exception {
    assertInstanceOf(ORU_R01.class, HapiTestUtil.createMessage(ORU));
    // An explicit class overrides the type chosen from MSH-9: the A04 message is parsed into
    // ADT_A01 and keeps A04 as its trigger event.
    Message asAdt = HapiTestUtil.createMessage(ADT.replace("ADT^A01", "ADT^A04"), ADT_A01.class);
    assertEquals("A04", ((ADT_A01) asAdt).getMSH().getMessageType().getTriggerEvent().getValue());
    assertInstanceOf(ADT_A01.class, HapiTestUtil.createMessage(ADT, "ADT", "A01", "2.5.1"));
    assertInstanceOf(ORU_R01.class, HapiTestUtil.createMessage(ORU, "ORU", "R01", Version.V251));
    assertEquals("JOHN", HapiTestUtil.createTerser(HapiTestUtil.createGenericMessage(ORU)).get("/.PID-5-2"));
    assertThrows(HapiTestException.class, () -> HapiTestUtil.createMessage("not HL7"));
    assertThrows(HapiTestException.class, () -> HapiTestUtil.createMessage("not HL7", ORU_R01.class));
    assertThrows(HapiTestException.class, () -> HapiTestUtil.createGenericMessage("not HL7"));
  }

  @Test
  void canonicalMessageNeedsCanonicalContext() throws Exception {
    assertThrows(HapiTestException.class, () -> HapiTestUtil.createCanonicalMessage(ADT));
    try {
      HapiTestUtil.setCanonicalHapiContext(HapiTestUtil.createCanonicalHapiContext(ADT_A01.class));
      // A version 2.3 A04 message is parsed into the v2.5.1 ADT_A01 class chosen when the
      // canonical context was created.
      Message message = HapiTestUtil.createCanonicalMessage(ADT.replace("2.5.1", "2.3").replace("ADT^A01", "ADT^A04"));
      assertEquals("ROE", ((ADT_A01) message).getPID().getPatientName(0).getFamilyName().getSurname().getValue());
    } finally {
      HapiTestUtil.setCanonicalHapiContext(null);
    }
    assertNotNull(HapiTestUtil.createCanonicalHapiContext(null).getModelClassFactory());
  }

  @Test
  void tersersReadParsedValues() throws Exception {
    assertEquals("5.5", HapiTestUtil.createTerser(ORU).get("/.OBX-5"));
    assertEquals("ROE", HapiTestUtil.createTerser(HapiTestUtil.createMessage(ADT)).get("PID-5-1"));
    assertEquals("MSG1", HapiTestUtil.createGenericTerser(ORU).get("MSH-10"));
  }

  @Test
  void findsSegmentsInsideGroupsAndSkipsEmptyOnes() throws Exception {
    Message message = HapiTestUtil.createMessage(ORU);
    assertEquals("MSH", HapiTestUtil.getSegment("MSH", message).getName());
    // The arguments after the segment select field 5, repetition 0, component 1 and subcomponent 1
    // of OBX.
    assertEquals("5.5", HapiTestUtil.createTerser(message).get(HapiTestUtil.findSegment("OBX", message), 5, 0, 1, 1));
    // findSegment returns the first NTE the structure defines, even when it is empty; the
    // populated NTE after OBX is reached only by the non-empty variants.
    assertTrue(HapiTestUtil.findSegment("NTE", message).isEmpty());
    // The structure defines PD1 but the data lacks it, so the optional lookup returns an empty
    // instance rather than null.
    assertTrue(HapiTestUtil.findOptionalSegment("PD1", message).isEmpty());
    assertEquals("NTE|1||fasting", HapiTestUtil.encode(HapiTestUtil.findNonEmptySegment("NTE", message)));
    assertEquals("NTE|1||fasting", HapiTestUtil.encode(HapiTestUtil.findOptionalNonEmptySegment("NTE", message)));
    assertThrows(HapiTestException.class, () -> HapiTestUtil.findNonEmptySegment("PD1", message));
    assertNull(HapiTestUtil.findOptionalNonEmptySegment("PD1", message));
    // A name the structure does not define at all throws from findSegment but gives null from the
    // optional lookup.
    assertThrows(HapiTestException.class, () -> HapiTestUtil.findSegment("ZZZ", message));
    assertNull(HapiTestUtil.findOptionalSegment("ZZZ", message));
    assertThrows(HapiTestException.class, () -> HapiTestUtil.getSegment("OBX", 0, message));
  }

  @Test
  void encodesMessagesAndSegments() {
    Message message = HapiTestUtil.createMessage(ORU);
    assertEquals(ORU, HapiTestUtil.encode(message));
    assertEquals("PID|1||123^^^HOSP||DOE^JOHN", HapiTestUtil.encodeSegment(message, "PID"));
    assertArrayEquals(ORU.split("\r"), HapiTestUtil.convertToArrayOfSegmentStrings(message));
    assertEquals(5, HapiTestUtil.convertToArrayOfSegmentStrings(ORU).length);

    // A generic message with its own delimiters is encoded again with the default ones.
    GenericMessage generic = HapiTestUtil.createGenericMessage(OWN_DELIMITERS);
    // PID-3 and PID-5 come back with '|' and '^' in place of '#' and '$', whereas
    // DefaultMessageUtil.encode keeps the message's own delimiters.
    assertEquals("PID|1||7^8||DOE^JOHN", HapiTestUtil.encodeSegment(generic, "PID"));
  }

  @Test
  void textHelpers() {
    assertEquals("MSH|^~\\&|LAB|FAC|EMR|FAC|||ORU^R01^ORU_R01|MSG1|P|2.5.1", HapiTestUtil.stripMshTimestamp(MSH));
    assertEquals("PID|1|2|3|4|5|6|7", HapiTestUtil.stripMshTimestamp("PID|1|2|3|4|5|6|7"));
    assertEquals("ORU^R01^ORU_R01", HapiTestUtil.extractMessageType(HapiTestUtil.createMessage(ORU)));
    assertEquals("ORU^R01^ORU_R01", HapiTestUtil.extractMessageType(ORU.split("\r")));
    assertEquals("ADT*A01", HapiTestUtil.extractMessageType("MSH#*~\\&#A#B#C#D#T##ADT*A01#1"));
    // An empty string comes back for a non-MSH line, for too few fields, and when no field follows
    // MSH-9, as in the last input, which has MSH-9 but no MSH-10.
    assertEquals("", HapiTestUtil.extractMessageType("PID|1|2|3|4|5|6|7|8|9|10"));
    assertEquals("", HapiTestUtil.extractMessageType("MSH|^~\\&|A|B"));
    assertEquals("", HapiTestUtil.extractMessageType("MSH|^~\\&|A|B|C|D|T||ADT^A01"));
    assertEquals(List.of("MSH", "PID", "OBR", "OBX", "NTE"), HapiTestUtil.extractSegmentNames(ORU.split("\r")));
    assertEquals(List.of("MSH", "PID"), HapiTestUtil.extractSegmentNames(new String[] {"MSH#x", "PID#1"}, '#'));
  }

  @Test
  void comparisonHelpers() {
    // Pipes and carets are escaped, so ^JOHN matches the caret in DOE^JOHN. The one-argument form
    // also lets .* cross the \r segment ends, which flags 0 does not.
    assertTrue(HapiTestUtil.compilePatternEscapingPipesAndCarets("^JOHN.*OBX|1|").matcher(ORU).find());
    assertFalse(HapiTestUtil.compilePatternEscapingPipesAndCarets("^JOHN.*OBX|1|", 0).matcher(ORU).find());
    // -1 means no difference, including two nulls. One null gives 0; otherwise the result is the
    // first differing index, or the shorter length when one is a prefix: PID against PID|1 gives
    // 3.
    assertEquals(-1, HapiTestUtil.indexOfDifference("PID|1", "PID|1"));
    assertEquals(-1, HapiTestUtil.indexOfDifference(null, null));
    assertEquals(0, HapiTestUtil.indexOfDifference(null, "PID"));
    assertEquals(4, HapiTestUtil.indexOfDifference("PID|1", "PID|2"));
    assertEquals(3, HapiTestUtil.indexOfDifference("PID", "PID|1"));
  }
}
