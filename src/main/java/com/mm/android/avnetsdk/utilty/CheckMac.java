/*
 * Loads an allow-list of MAC strings from an XML config and answers whether a given MAC is
 * allowed. LoadMac clears both static lists, then a SAX parser fills mMacList with each <mac> text
 * and mMacParList with each <macs> start/end pair. CheckMacValid first looks for an exact string
 * match, then treats the input and each pair's bounds as hexadecimal numbers and tests inclusive
 * ranges. LoadMac must run before any check, and the two lists are static state shared by every
 * caller.
 */
package com.mm.android.avnetsdk.utilty;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

public class CheckMac {
    private static ArrayList<String> mMacList = new ArrayList<>();
    private static ArrayList<MacBean> mMacParList = new ArrayList<>();

    public static void LoadMac(InputStream is) {
        // Clearing first means each load replaces the previous lists instead of adding to them.
        clean();
        // One scratch holder is reused for every <macs> entry; its start and end are overwritten
        // as each child element closes.
        final MacBean currentMacBean = new MacBean();
        RootElement rootElement = new RootElement("config");
        Element macElement = rootElement.getChild("mac");
        macElement.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                if (body!= null) {
                    mMacList.add(body);
                }
            }
        });
        Element macsElement = rootElement.getChild("macs");
        macsElement.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // The values are copied into a fresh bean because currentMacBean is shared; adding
                // it directly would make every list entry the same object.
                MacBean macBean = new MacBean();
                macBean.start = currentMacBean.start;
                macBean.end = currentMacBean.end;
                mMacParList.add(macBean);
            }
        });
        Element startElement = macsElement.getChild("start");
        startElement.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                if (body != null) {
                    currentMacBean.start = body;
                }
            }
        });

        Element endElement = macsElement.getChild("end");
        endElement.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                if (body != null) {
                    currentMacBean.end = body;
                }
            }
        });
        try {
            Xml.parse(is, Xml.Encoding.UTF_8, rootElement.getContentHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clean() {
        mMacList.clear();
        mMacParList.clear();
    }

    public static boolean CheckMacValid(String mac) {
        // The exact match uses String equality, so it is case- and format-sensitive; only the
        // range path parses numbers.
        if (mMacList.contains(mac)) {
            return true;
        } else {
            int len = mMacParList.size();
            try {
                // E.g. "0011223344AA" lies in the range "001122334400".."0011223344FF" and returns
                // true; an input with colons such as "00:11:22:33:44:AA" throws here, is caught,
                // and yields false.
                long current_mac = Long.parseLong(mac, 16);
                for (int i = 0; i < len; i++) {
                    MacBean bean = mMacParList.get(i);
                    long mac_start = Long.parseLong(bean.start, 16);
                    long mac_end = Long.parseLong(bean.end, 16);
                    if (current_mac >= mac_start && current_mac <= mac_end) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
