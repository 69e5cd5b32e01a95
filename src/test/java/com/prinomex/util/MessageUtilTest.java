/*
 * Checks the three MessageUtil implementations against the same samples: DefaultMessageUtil parses
 * into version-specific model classes, GenericMessageUtil into GenericMessage, and
 * CanonicalMessageUtil into the one class it is built with, whatever the message version. A loop
 * runs the interface calls on each kind. A last test runs the PrintMessage example on a temporary
 * file while capturing standard output.
 */
package com.prinomex.util;

import static com.prinomex.util.HapiTestUtilTest.ADT;
import static com.prinomex.util.HapiTestUtilTest.ORU;
import static com.prinomex.util.HapiTestUtilTest.OWN_DELIMITERS;
import static org.junit.jupiter.api.Assertions.*;

import ca.uhn.hl7v2.Version;
import ca.uhn.hl7v2.model.GenericMessage;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v251.message.ADT_A01;
import ca.uhn.hl7v2.model.v251.message.ORU_R01;
import ca.uhn.hl7v2.util.Terser;

import example.PrintMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageUtilTest {
  @Test
  void defaultMessageUtil() {
    DefaultMessageUtil messageUtil = new DefaultMessageUtil();
    Message message = messageUtil.parse(ORU);
    assertInstanceOf(ORU_R01.class, message);
    assertEquals(ORU, messageUtil.encode(message));
    assertEquals("OBX|1|NM|GLU^Glucose||5.5|mmol/L", messageUtil.encode(message, "OBX"));
    assertArrayEquals(ORU.split("\r"), messageUtil.convertToArrayOfSegmentStrings(message));
    // An explicit class overrides MSH-9, so the A04 message becomes an ADT_A01.
    assertEquals("ADT_A01", messageUtil.parse(ADT.replace("ADT^A01", "ADT^A04"), ADT_A01.class).getName());
    GenericMessage generic = new GenericMessageUtil().parse(OWN_DELIMITERS);
    // Unlike HapiTestUtil.encodeSegment, encoding here keeps the generic message's own '#' and '$'
    // delimiters.
    assertEquals("PID#1##7$8##DOE$JOHN", messageUtil.encode(generic, "PID"));
    assertThrows(HapiTestException.class, () -> messageUtil.parse("not HL7"));
  }

  @Test
  void genericMessageUtil() {
    GenericMessageUtil messageUtil = new GenericMessageUtil();
    GenericMessage message = messageUtil.parse(ORU);
    assertEquals(ORU, messageUtil.encode(message));
    assertArrayEquals(ORU.split("\r"), messageUtil.convertToArrayOfSegmentStrings(message));
    assertEquals("PID#1##7$8##DOE$JOHN", messageUtil.encode(messageUtil.parse(OWN_DELIMITERS), "PID"));
    assertInstanceOf(GenericMessage.V25.class, messageUtil.parse(ORU, GenericMessage.V25.class));
    assertThrows(HapiTestException.class, () -> messageUtil.parse("not HL7"));
  }

  @Test
  void canonicalMessageUtilParsesAnyVersionIntoItsClass() {
    CanonicalMessageUtil<ADT_A01> messageUtil = new CanonicalMessageUtil<>(ADT_A01.class);
    // A version 2.3 A08 message is parsed into the v2.5.1 ADT_A01 class passed to the constructor.
    ADT_A01 message = messageUtil.parse(ADT.replace("2.5.1", "2.3").replace("ADT^A01", "ADT^A08"));
    assertEquals("ROE", message.getPID().getPatientName(0).getFamilyName().getSurname().getValue());
    assertEquals("PID|1||456^^^HOSP||ROE^JANE", messageUtil.encode(message, "PID"));
    assertEquals(3, messageUtil.convertToArrayOfSegmentStrings(message).length);
    // Encoding keeps the source's version 2.3 and its A08 trigger in MSH.
    assertTrue(messageUtil.encode(message).startsWith("MSH|^~\\&|ADM|FAC|EMR|FAC|20260101120000||ADT^A08|MSG2|P|2.3\r"));
  }

  @Test
  void sharedCallsWorkInEachKind() throws Exception {
    for (MessageUtil messageUtil : List.of(new DefaultMessageUtil(), new GenericMessageUtil(), new CanonicalMessageUtil<>(ORU_R01.class))) {
      // MSH-11 is changed to T so the later checks can tell what createMessage takes from the
      // sample.
      Message sample = messageUtil.parse(ORU.replace("|P|", "|T|"));
      assertEquals("ORU_R01", messageUtil.createMessage(ORU_R01.class).getName());
      assertEquals("R01", new Terser(messageUtil.createMessage(sample)).get("MSH-9-2"));
      // The created message carries the sample's message type, trigger event and processing ID T.
      Terser created = new Terser(messageUtil.createMessage(ORU_R01.class, sample));
      assertEquals("ORU R01 T", created.get("MSH-9-1") + " " + created.get("MSH-9-2") + " " + created.get("MSH-11"));
      assertEquals("A01", new Terser(messageUtil.createMessage("ADT", "A01", "2.5.1")).get("MSH-9-2"));
      assertEquals("A01", new Terser(messageUtil.createMessage("ADT", "A01", Version.V251)).get("MSH-9-2"));
      assertEquals("DOE", messageUtil.createTerser(ORU).get("/.PID-5-1"));
      assertEquals("DOE", messageUtil.createTerser(sample).get("/.PID-5-1"));
      // Static Terser.get reads field 5, repetition 0, component 1, subcomponent 1.
      assertEquals("5.5", Terser.get(messageUtil.findSegment("OBX", sample), 5, 0, 1, 1));
      assertEquals("fasting", Terser.get(messageUtil.findNonEmptySegment("NTE", sample), 3, 0, 1, 1));
      assertEquals("fasting", Terser.get(messageUtil.findOptionalNonEmptySegment("NTE", sample), 3, 0, 1, 1));
      // An undefined segment name gives null from both optional lookups and HapiTestException from
      // the other two.
      assertNull(messageUtil.findOptionalSegment("ZZZ", sample));
      assertNull(messageUtil.findOptionalNonEmptySegment("ZZZ", sample));
      assertThrows(HapiTestException.class, () -> messageUtil.findNonEmptySegment("ZZZ", sample));
      assertThrows(HapiTestException.class, () -> messageUtil.findSegment("ZZZ", sample));
    }
  }

  @Test
  void readmeExamplePrintsTypeAndSegmentNames(@TempDir Path dir) throws Exception {
    // The file is written with \n line ends, which PrintMessage turns back into \r before parsing.
    Path file = Files.writeString(dir.resolve("message.hl7"), ORU.replace("\r", "\n"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Output is captured by swapping System.out, which finally restores even if main throws.
    System.setOut(new PrintStream(out, true));
    try {
      PrintMessage.main(new String[] {file.toString()});
    } finally {
      System.setOut(stdout);
    }
    // println ends lines with the platform separator, so \r\n is normalised before comparing.
    assertEquals("ORU^R01^ORU_R01\n[MSH, PID, OBR, OBX, NTE]\n", out.toString().replace("\r\n", "\n"));
  }
}
