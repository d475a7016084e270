/*
 * Tests XMLParser on files written into a fresh temporary folder. They check that packets keep
 * file order, that fields are trimmed and labelled, that a failing parse keeps the earlier
 * packets, and that a file without packet elements gives an empty list.
 */
package AlneRa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLParserTest {

	@TempDir
	File dir;

	private File write(String name, String xml) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), xml);
		return file;
	}

	@Test
	void readsPacketsInFileOrder() throws Exception {
		XMLParser parser = new XMLParser();
		// Numbers 7 and 3 keep file order rather than being sorted; the newline text between
		// fields is skipped, and values are trimmed.
		parser.parse(write("a.xml", "<packets><packet number=\"7\"><A>x</A></packet>"
				+ "<packet number=\"3\">\n<Сумма> 1500.00 </Сумма>\n<Б>ТОВ \"Пример\"</Б></packet></packets>"));

		assertEquals(List.of(7, 3), parser.packetList);
		assertEquals(List.of("<b>Сумма</b>: 1500.00<br>", "<b>Б</b>: ТОВ \"Пример\"<br>"), parser.getPacketBody(3));
		assertNull(parser.getPacketBody(5));
	}

	@Test
	void brokenFileThrowsAndKeepsEarlierPackets() throws Exception {
		XMLParser parser = new XMLParser();
		parser.parse(write("a.xml", "<packets><packet number=\"7\"><A>x</A></packet></packets>"));

		assertThrows(Exception.class, () -> parser.parse(write("b.xml", "<packets><packet number=\"8\">")));
		// Packet 8 is read, but the second packet's missing number fails parseInt; because results
		// are assigned only at the end, nothing from this file is kept.
		Exception e = assertThrows(Exception.class, () -> parser.parse(write("c.xml", "<packets><packet number=\"8\"/><packet/></packets>")));
		assertTrue(e.getMessage().contains("номер"), e.getMessage());

		assertEquals(List.of(7), parser.packetList);
		assertEquals(List.of("<b>A</b>: x<br>"), parser.getPacketBody(7));
	}

	@Test
	void fileWithoutPacketsGivesEmptyList() throws Exception {
		XMLParser parser = new XMLParser();
		parser.parse(write("a.xml", "<packets><other number=\"1\"/></packets>"));

		// Only elements named packet count, whatever their attributes.
		assertTrue(parser.packetList.isEmpty());
	}

}
