/*
 * Reads menu-like XML stored as raw app resources and answers lookups over its item elements.
 * Every public helper calls load, which parses the resource again on each call, and then walks the
 * item elements in document order. A parse or read failure is logged and turns into an empty
 * result: an empty list, an empty string or position 0.
 */
package com.raltedor.includes.tools;

import com.raltedor.MainApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlTools {

    /**
     * Returns null instead of throwing when the builder cannot be made or the resource cannot be
     * read or parsed, so every caller checks for null first.
     */
    public static Document load(Integer file_id) {

        Document dom = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;

        try {

            db = dbf.newDocumentBuilder();
            dom = db.parse(MainApplication.getAppContext().getResources().openRawResource(file_id));

        } catch (ParserConfigurationException e) {
            Tools.log("Error: " + e.getMessage());
        } catch (SAXException e) {
            Tools.log("Error: " + e.getMessage());
        } catch (IOException e) {
            Tools.log("Error: " + e.getMessage());
        }

        return dom;
    }

    public static List<String> getMenuList(Integer file_id) {

        List<String> items = new ArrayList<>();

        Document dom = load(file_id);
        if (dom == null)
            return items;

        // getElementsByTagName finds item elements at any depth, in document order.
        NodeList menu = dom.getElementsByTagName("item");

        for (int i = 0; i < menu.getLength(); i++) {
            Element el = (Element) menu.item(i);

            items.add(el.getTextContent());
        }

        return items;
    }

    /**
     * Returns the zero-based index of the first item whose attribute equals value, for example 2
     * when the third item matches. A missing resource or no match also gives 0, the same as a
     * match on the first item.
     */
    public static Integer getMenuItemPos(Integer file_id, String attribute, String value) {

        Integer pos = 0;

        Document dom = load(file_id);
        if (dom == null)
            return (pos = 0);

        NodeList menu = dom.getElementsByTagName("item");

        for (int i = 0; i < menu.getLength(); i++) {
            Element el = (Element) menu.item(i);

            // getAttribute returns an empty string for an absent attribute, so a value of ""
            // matches items that lack it.
            if (el.getAttribute(attribute).equals(value))
                return pos;

            pos++;
        }

        return pos = 0;
    }

    /**
     * pos must lie within the item count: item returns null past the end and the following
     * getAttribute call then throws.
     */
    public static String getMenuListAttr(Integer file_id, Integer pos, String id) {

        Document dom = load(file_id);

        if (dom == null)
            return "";

        NodeList menu = dom.getElementsByTagName("item");
        Element el = (Element) menu.item(pos);

        return el.getAttribute(id);
    }

    /**
     * Looks up by attribute and returns the text of the first matching item, or "" when none
     * matches.
     */
    public static String getMenuListName(Integer file_id, String id, String value) {

        Document dom = load(file_id);

        if (dom == null)
            return "";

        NodeList menu = dom.getElementsByTagName("item");

        for (int i = 0; i < menu.getLength(); i++) {
            Element el = (Element) menu.item(i);

            if (el.getAttribute(id).equals(value))
                return el.getTextContent();
        }

        return "";
    }

    /**
     * Reverse of getMenuListName: finds an item by its visible text and returns its attribute id.
     * Both sides are upper-cased and passed through Strings.removeAccent, so case and accents are
     * ignored in the comparison.
     */
    public static String getMenuListText(Integer file_id, String id, String text) {

        Document dom = load(file_id);

        if (dom == null)
            return "";

        NodeList menu = dom.getElementsByTagName("item");

        for (int i = 0; i < menu.getLength(); i++) {
            Element el = (Element) menu.item(i);

            String el_text = el.getTextContent();
            el_text = Strings.removeAccent(el_text.toUpperCase());
            text = Strings.removeAccent(text.toUpperCase());

            if (el_text.equals(text.toUpperCase()))
                return el.getAttribute(id);
        }

        return "";
    }

}
