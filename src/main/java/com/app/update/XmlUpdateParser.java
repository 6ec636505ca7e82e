/*
 * Reads an update description with an XML pull parser and fills one UpdateInfo from known tags,
 * ignoring any others. Simple fields take the text of their tag, while changelog and ad open maps
 * that later item elements fill.
 */
package com.app.update;

import android.util.Xml;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class XmlUpdateParser implements UpdateParser {

    /**
     * 解析更新的xml文档，返回更新信息实体对象
     *
     */
    @Override
    public UpdateInfo parse(InputStream inputStream) throws Exception {
        XmlPullParser parser = Xml.newPullParser(); //获取xml pull解析器
        parser.setInput(inputStream, "UTF-8");
        UpdateInfo updateInfo = null;
        //获得当前事件
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                //开始文档
                case XmlPullParser.START_DOCUMENT:
                    // The pull parser's first event is START_DOCUMENT, so updateInfo exists before
                    // any tag is handled.
                    updateInfo = new UpdateInfo();
                    break;
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    //开始一个新标签
                    if (tag.equals("version")) {
                        // nextText consumes the text and moves to the closing tag, so the loop's
                        // next() continues after this element.
                        updateInfo.version = parser.nextText(); //获得版本
                    } else if (tag.equals("url")) {
                        updateInfo.url = parser.nextText(); //获得url
                    } else if (tag.equals("fullupdate")) {
                        updateInfo.fullUpdate = parser.nextText();
                    } else if (tag.equals("installtype")) {
                        updateInfo.installType = parser.nextText();
                    } else if (tag.equals("changelog")) {
                        updateInfo.changelog = new HashMap<String, String>();
                    } else if (tag.equals("ad")) {
                        updateInfo.ads = new HashMap<String, String>();
                    } else if (tag.equals("item")) {
                        // Items go to ads whenever an ad map exists, even inside a changelog that
                        // comes after it, and the first attribute's value is the key. Example: an
                        // item with attribute lang=en and text Fixes inside changelog, with no
                        // earlier ad, gives changelog {en=Fixes}.
                        if (updateInfo.ads != null) {
                            String key = parser.getAttributeValue(0);
                            String value = parser.nextText();
                            updateInfo.ads.put(key, value);
                        } else if (updateInfo.changelog != null) {

                            String key = parser.getAttributeValue(0);
                            String value = parser.nextText();
                            updateInfo.changelog.put(key, value);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            //继续往下读取标签类型
            event = parser.next();
        }
        return updateInfo;
    }
}
