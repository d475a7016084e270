package AlneRa;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a packet file: every element named packet is one packet, its attribute number is its
 * number, and each child element is one field, labelled by its tag name.
 */
public class XMLParser {

	/** Packet numbers of the open file, in file order. */
	public ArrayList<Integer> packetList = new ArrayList<>();
	private HashMap<Integer, ArrayList<String>> bodies = new HashMap<>();

	/**
	 * Throws on a file that is not a packet file, and then the packets read before stay.
	 */
	public void parse(File file) throws Exception {
		NodeList packets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("packet");
		ArrayList<Integer> numbers = new ArrayList<>();
		HashMap<Integer, ArrayList<String>> parts = new HashMap<>();
		for (int i = 0; i < packets.getLength(); i++){
			Element packet = (Element) packets.item(i);
			int number;
			try {
				number = Integer.parseInt(packet.getAttribute("number").trim());
			} catch (NumberFormatException e) {
				throw new Exception("Пакет " + (i + 1) + ": номер пакета \"" + packet.getAttribute("number") + "\" не является целым числом");
			}
			ArrayList<String> body = new ArrayList<>();
			for (Node field = packet.getFirstChild(); field != null; field = field.getNextSibling()){
				if (field.getNodeType() == Node.ELEMENT_NODE)
					body.add("<b>" + field.getNodeName() + "</b>: " + field.getTextContent().trim() + "<br>");
			}
			numbers.add(number);
			parts.put(number, body);
		}
		packetList = numbers;
		bodies = parts;
	}

	/** Returns null for a number the open file doesn't hold. */
	public ArrayList<String> getPacketBody(int number){
		return bodies.get(number);
	}

}
