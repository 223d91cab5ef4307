/*
 * Imports patient rows from an XML file into the patients content provider. The constructor parses
 * the file into a DOM with external entities turned off, leaving document null on any failure;
 * importRecords must be called afterwards. It walks every "row" element, reads its child tags
 * through getTagText and the numeric helpers into ContentValues, inserts each one through the
 * ContentResolver, and finally reports how many were inserted.
 */
package com.norrirel.medcalc.obwheel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.norrirel.util.AppUtils;

public final class XmlImporter {
	
  	Document document;
	Context context;

	public XmlImporter(Context context, String filename) {
		this.context = context;
		
	    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	    // keep entities in the imported file from pulling in outside content
	    documentBuilderFactory.setExpandEntityReferences(false);
	    try {
	    	documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (ParserConfigurationException e) {
	    	// the parser does not support these features
	    }
	    DocumentBuilder documentBuilder;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		    // If parsing fails the exception is only printed and document stays null.
		    document = documentBuilder.parse(filename);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the text of the first descendant with that tag, "" when that element has no child
	 * node, and null when no such tag exists; nested elements of the same name also match.
	 */
	private static String getTagText(Element parent, String tag){
		NodeList tags = parent.getElementsByTagName(tag);
		if (tags != null)
			try {
				if (tags.getLength() > 0) return tags.item(0).getFirstChild().getNodeValue(); // an empty element has no child node
			} catch (NullPointerException e) { return ""; }
		return null;
	}

	/**
	 * A missing tag gives null and an empty one gives "", and parseInt throws
	 * NumberFormatException on both; getTagLong behaves the same way.
	 */
	private static int getTagInt(Element parent, String tag){
		return Integer.parseInt(getTagText(parent, tag));
	}

	private static long getTagLong(Element parent, String tag){
		return Long.parseLong(getTagText(parent, tag));
	}
	
	public void importRecords() {

		if (document == null) {
			AppUtils.showMessage(context, "Incorrect xml data format");
			return;
		}
    	Element root = document.getDocumentElement();

	    ContentResolver cr = context.getApplicationContext().getContentResolver();

		NodeList patients = root.getElementsByTagName("row");
		int recordCount = 0;

		if (patients != null && patients.getLength() > 0) {
			
			for (int i = 0 ; i < patients.getLength();i++) {
				
				Element patient = (Element)patients.item(i);
				
				// A row without _id ends the loop, but rows already inserted stay and the count
				// message below still appears.
				if (getTagText(patient, "_id") == null) {
					AppUtils.showMessage(context, "Incorrect xml data format");
					break;
				}
				
				ContentValues values = new ContentValues();
				values.put("edc", getTagLong(patient, "edc"));
				values.put("edc_full", ObWheelContract.Patients.DATE_FORMAT.format(new Date(getTagLong(patient, "edc"))));
				values.put("name", getTagText(patient, "name"));
				// len_luteal is read only when len_cycle is present, and is then required to be a
				// number.
				if (getTagText(patient, "len_cycle") != null) {
					values.put("len_cycle", getTagInt(patient, "len_cycle"));
					values.put("len_luteal", getTagInt(patient, "len_luteal"));
				}
				if (getTagText(patient, "notes") != null) values.put("notes", getTagText(patient, "notes"));
				// When us_date is missing both ultrasound columns are stored as 0; us_wga is
				// otherwise kept as text.
				if (getTagText(patient, "us_date") != null) {
					values.put("us_date", getTagLong(patient, "us_date"));
					values.put("us_wga", getTagText(patient, "us_wga"));
				} else { values.put("us_date", 0); values.put("us_wga", 0); }
				// A missing delivered tag is stored as 0, which PatientCursorAdapter reads as not
				// yet delivered.
				if (getTagText(patient, "delivered") != null) values.put("delivered", getTagLong(patient, "delivered"));
				else values.put("delivered", 0);
		        cr.insert(ObWheelContract.Patients.CONTENT_URI, values);	

		        recordCount++;
			}
		}
		
		AppUtils.showMessage(context, recordCount +" records imported.");
	}

}
