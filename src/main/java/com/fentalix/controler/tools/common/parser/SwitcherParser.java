/*
 * Turns switch XML into SwitcherParams using an XmlPull parser. parse expects config as the root
 * element. parseBackup scans an apps list for the app element whose id equals DeviceInfo.appId.
 * Both pass the matched element to readParams, which fills fields from its child elements. Both
 * return null on any exception, including malformed XML and non-numeric values.
 */
package com.fentalix.controler.tools.common.parser;

import android.util.Xml;

import com.fentalix.da.wrapper.DeviceInfo;
import com.fentalix.da.wrapper.SwitcherParams;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * da开关数据的解析
 */
public final class SwitcherParser {

    /**
     * 解析服务器返回的开关：&lt;config&gt;&lt;hmd&gt;0&lt;/hmd&gt;...&lt;/config&gt;
     *
     * @return 无法解析时为null
     */
    public static SwitcherParams parse(InputStream in) {
        try {
            XmlPullParser parser = newParser(in);
            // Any other root element gives null without reading further.
            if (parser.nextTag() == XmlPullParser.START_TAG && "config".equals(parser.getName())) {
                return readParams(parser);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析备用方案的开关：&lt;apps&gt;&lt;app id="APPID"&gt;...&lt;/app&gt;&lt;/apps&gt;
     *
     * @return 本应用（DeviceInfo.appId）的开关，没有或无法解析时为null
     */
    public static SwitcherParams parseBackup(InputStream in) {
        try {
            XmlPullParser parser = newParser(in);
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // The first matching app element wins, and later duplicates are never read; when
                // DeviceInfo.appId is null nothing matches and the scan runs to the end.
                if (event == XmlPullParser.START_TAG && "app".equals(parser.getName())
                    && DeviceInfo.appId != null && DeviceInfo.appId.equals(parser.getAttributeValue(null, "id"))) {
                    return readParams(parser);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static XmlPullParser newParser(InputStream in) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        return parser;
    }

    /**
     * 读取当前元素内的开关，直到该元素结束
     */
    private static SwitcherParams readParams(XmlPullParser parser) throws XmlPullParserException, IOException {
        SwitcherParams params = new SwitcherParams();
        // This is the depth of the element being read; the loop stops only at an END_TAG at this
        // depth, which is the element's own closing tag.
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            // A document that ends before the closing tag counts as unparseable; the callers catch
            // this and return null.
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("开关数据不完整");
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // nextText consumes the child's text and its closing tag, so the loop never sees a
            // child's END_TAG; a child that holds nested elements makes it throw.
            String text = parser.nextText().trim();
            // Only the exact text 1 sets the flag. Unlisted tags are skipped, and missing ones
            // leave their fields at false or 0. For example, <jfs>2</jfs> gives spendPointCount 2,
            // while <jfs>x</jfs> makes the whole parse return null.
            if ("hmd".equals(name)) {
                params.isBlacklist = "1".equals(text);
            } else if ("ggt".equals(name)) {
                params.binearSwitcher = Integer.parseInt(text);
            } else if ("jfq".equals(name)) {
                params.offersSwitcher = Integer.parseInt(text);
            } else if ("ts".equals(name)) {
                params.pushSwitcher = Integer.parseInt(text);
            } else if ("jfs".equals(name)) {
                params.spendPointCount = Integer.parseInt(text);
            } else if ("gs".equals(name)) {
                params.levelLimit = Integer.parseInt(text);
            }
        }
        return params;
    }
}
